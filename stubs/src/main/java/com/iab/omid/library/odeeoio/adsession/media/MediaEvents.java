/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession.media;

import com.iab.omid.library.odeeoio.adsession.AdSession;

/** The media events of a video session: kept in the session's events, in the order they come. */
public final class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("session is required");
        }
        if (session.isStarted()) {
            throw new IllegalStateException("MediaEvents must be created before the AdSession starts");
        }
        return new MediaEvents(session);
    }

    /**
     * Unchecked here; the real one rejects duration 0 or less and volume outside 0 to 1.
     */
    public void start(float duration, float mediaPlayerVolume) {
        send("start(" + duration + "s, volume " + mediaPlayerVolume + ")");
    }

    public void firstQuartile() {
        send("firstQuartile");
    }

    public void midpoint() {
        send("midpoint");
    }

    public void thirdQuartile() {
        send("thirdQuartile");
    }

    public void complete() {
        send("complete");
    }

    public void pause() {
        send("pause");
    }

    public void resume() {
        send("resume");
    }

    public void volumeChange(float mediaPlayerVolume) {
        send("volumeChange(" + mediaPlayerVolume + ")");
    }

    public void adUserInteraction(InteractionType interactionType) {
        send("adUserInteraction(" + interactionType + ")");
    }

    private void send(String event) {
        session.receive(event);
    }
}
