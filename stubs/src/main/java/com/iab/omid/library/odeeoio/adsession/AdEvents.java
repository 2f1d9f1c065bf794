/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession;

/** The events of one session: loaded and impression, each sent once. */
public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("session is required");
        }
        if (session.adEvents != null) {
            throw new IllegalStateException("AdEvents already exists for AdSession");
        }
        session.adEvents = new AdEvents(session);
        return session.adEvents;
    }

    public void impressionOccurred() {
        send("impression");
    }

    public void loaded() {
        send("loaded");
    }

    private void send(String event) {
        session.checkStarted();
        if (session.events.contains(event)) {
            throw new IllegalStateException(event + " event can only be sent once");
        }
        session.events.add(event);
    }
}
