/*
 * Stand-in for the OM SDK (Open Measurement) partner build that the measurement code imports; it is
 * not served by any registry. Only the members the code calls. The session keeps its state
 * (registered view, friendly obstructions, started, events, finished) so a run can print it.
 */
package com.iab.omid.library.odeeoio.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** One measured ad: its view, friendly obstructions, state and the events (media events too) it received. */
public final class AdSession {
    private static final List<AdSession> sessions = new ArrayList<>();
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<String> obstructions = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    private View adView;
    private boolean started;
    private boolean finished;
    AdEvents adEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("configuration and context are required");
        }
        AdSession session = new AdSession(configuration, context);
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    /** The sessions made so far, and forgets them: for the run to read (no OM SDK member). */
    public static List<AdSession> takeSessions() {
        synchronized (sessions) {
            List<AdSession> taken = new ArrayList<>(sessions);
            sessions.clear();
            return taken;
        }
    }

    public void registerAdView(View view) {
        if (!finished) {
            adView = view;
        }
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (view == null || purpose == null) {
            throw new IllegalArgumentException("view and purpose are required");
        }
        if (!finished) {
            obstructions.add(view.getClass().getSimpleName() + "#" + view.getId() + ":" + purpose);
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    /**
     * This stub only sets flags and drops the view; the OM SDK's finish also ends the session in
     * its measurement scripts.
     */
    public void finish() {
        finished = true;
        adView = null;
    }

    void checkStarted() {
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    /** Keeps a media event of a started session (no OM SDK member: the media package's way in). */
    public void receive(String event) {
        checkStarted();
        events.add(event);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public View getAdView() {
        return adView;
    }

    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    @Override
    public String toString() {
        return "AdSession{" + configuration.creativeType + ", partner=" + context.partner
                + ", verifications=" + context.verificationScriptResources
                + ", adView=" + (adView == null ? null : adView.getClass().getSimpleName() + "#" + adView.getId())
                + ", obstructions=" + obstructions + ", started=" + started + ", events=" + events
                + ", finished=" + finished + "}";
    }
}
