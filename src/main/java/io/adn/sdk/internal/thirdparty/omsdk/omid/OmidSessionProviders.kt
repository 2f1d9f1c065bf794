/*
 * Builds Open Measurement ad sessions. The stored OM script, a fixed partner name and version, and
 * the ad's verification scripts form a native session context. That context is paired with a
 * configuration for the subclass's creative type and media-events owner. The video provider also
 * carries the player configuration that VideoAdMeasurementController reads its starting volume
 * from. The display provider passes Owner.NONE, so no media events are owned there.
 */
package io.adn.sdk.internal.thirdparty.omsdk.omid

import com.iab.omid.library.odeeoio.adsession.AdSession
import com.iab.omid.library.odeeoio.adsession.AdSessionConfiguration
import com.iab.omid.library.odeeoio.adsession.AdSessionContext
import com.iab.omid.library.odeeoio.adsession.CreativeType
import com.iab.omid.library.odeeoio.adsession.ImpressionType
import com.iab.omid.library.odeeoio.adsession.Owner
import com.iab.omid.library.odeeoio.adsession.Partner
import com.iab.omid.library.odeeoio.adsession.VerificationScriptResource
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementConfiguration
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import java.net.URL

/** Makes an OM session for an ad, or null when the OM SDK's script is not stored. */
internal abstract class OmidSessionProvider(
    private val storageRepository: StorageRepository,
    private val creativeType: CreativeType,
    private val mediaEventsOwner: Owner,
) {
    fun createSession(resources: List<AdMeasurementVerificationResource>): AdSession? {
        // Without a stored OM script no session is made and the caller gets null, so the ad goes
        // unmeasured rather than failing.
        val script = storageRepository.omidJsScript() ?: return null
        val context = AdSessionContext.createNativeAdSessionContext(
            Partner.createPartner(PARTNER, PARTNER_VERSION),
            script,
            resources.map {
                // A resource gets a parameterised script only when it has both a vendor key and
                // parameters; missing either falls back to its URL alone. A malformed url makes
                // URL() throw, which ends the whole call and reaches the controller's runCatching
                // as a failure.
                if (it.vendorKey != null && it.parameters != null) {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendorKey, URL(it.url), it.parameters)
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(it.url))
                }
            },
            null,
            null,
        )
        // Impressions count from the start of rendering and are owned by native code; media events
        // go to the owner this provider was built with.
        val configuration = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, mediaEventsOwner, false,
        )
        return AdSession.createAdSession(configuration, context)
    }

    /**
     * The partner name and version are sent with every session this provider makes.
     */
    private companion object {
        const val PARTNER = "Adn"
        const val PARTNER_VERSION = "1.0"
    }
}

/** Sessions for video media, whose events the SDK reports. */
internal class OmidVideoSessionProvider(
    storageRepository: StorageRepository,
    val adMeasurementConfiguration: AdMeasurementConfiguration,
) : OmidSessionProvider(storageRepository, CreativeType.VIDEO, Owner.NATIVE)

/** Sessions for native display (image) media. */
internal class OmidNativeSessionProvider(storageRepository: StorageRepository) :
    OmidSessionProvider(storageRepository, CreativeType.NATIVE_DISPLAY, Owner.NONE)
