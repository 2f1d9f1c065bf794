/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession;

import java.util.ArrayList;
import java.util.List;

/** The partner, the OM SDK script and the verification scripts of a native session. */
public final class AdSessionContext {
    final Partner partner;
    final List<VerificationScriptResource> verificationScriptResources;

    private AdSessionContext(Partner partner, List<VerificationScriptResource> verificationScriptResources) {
        this.partner = partner;
        this.verificationScriptResources = verificationScriptResources;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
        if (partner == null || omidJsScriptContent == null || omidJsScriptContent.isEmpty() || verificationScriptResources == null) {
            throw new IllegalArgumentException("partner, OM SDK script and verification resources are required");
        }
        // contentUrl and customReferenceData are dropped here; the real context keeps both.
        return new AdSessionContext(partner, new ArrayList<>(verificationScriptResources));
    }
}
