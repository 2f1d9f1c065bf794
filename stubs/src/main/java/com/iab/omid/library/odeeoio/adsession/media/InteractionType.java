/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession.media;

public enum InteractionType {
    /**
     * Only CLICK here; the real enum also has INVITATION_ACCEPTED.
     */
    CLICK
}
