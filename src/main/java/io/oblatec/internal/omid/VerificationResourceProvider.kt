package io.oblatec.internal.omid

import com.iab.omid.library.odeeoio.adsession.VerificationScriptResource
import io.oblatec.internal.verification.VerificationResource
import java.net.URL

/** Turns an ad's verification resources into the OM SDK's script resources. */
internal class VerificationResourceProvider {

    /**
     * A malformed url makes URL throw, which fails the whole list, not just one entry.
     */
    fun prepareVerificationResources(verifications: List<VerificationResource>): List<VerificationScriptResource> =
        verifications.map {
            // Needs both; with only one of them the entry falls back and vendorKey is dropped.
            if (it.vendorKey != null && it.parameters != null) {
                VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendorKey, URL(it.url), it.parameters)
            } else {
                VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(it.url))
            }
        }
}
