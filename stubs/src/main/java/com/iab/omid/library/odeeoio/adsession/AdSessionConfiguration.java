/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession;

/** What the session measures and who reports its events. */
public final class AdSessionConfiguration {
    final CreativeType creativeType;
    final ImpressionType impressionType;
    final Owner impressionOwner;
    final Owner mediaEventsOwner;

    private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
            Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        if (creativeType == null || impressionType == null || impressionOwner == null || impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("creative type, impression type and an impression owner are required");
        }
        if (creativeType == CreativeType.NATIVE_DISPLAY && mediaEventsOwner != Owner.NONE) {
            throw new IllegalArgumentException("A display ad has no media events");
        }
        // isolateVerificationScripts is dropped here; the OM SDK keeps it in the configuration.
        return new AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner);
    }
}
