/*
 * Drives RTBRewardedVideoAd end to end against a local exchange under Robolectric. Each test
 * registers demand for a placement, loads, and then shows by launching VastRewardedActivity from
 * the intent the ad starts. Playback moves along only as the main looper clock is advanced. The
 * delegate set before each test turns every callback into a string in the shared calls list, so
 * tests check callback order and content by comparing that list, and check trackers through the
 * hits the exchange records. A load has to come before show, and each load waits for exactly one
 * more callback.
 */
package com.melnoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnoto.exchange.StandInExchange;
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity;
import com.melnoto.sdk.protocols.RTBBidderExtraInfo;
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoDelegate;
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RtbRewardedTest extends RtbTestSupport {
    /**
     * A fresh ad per test, bound to the support class's activity.
     */
    private RTBRewardedVideoAd ad;

    @Before
    public void newAd() {
        // Every source the shadow media player opens reports a duration of 2000 ms and no
        // preparation delay; videoThatCannotPlayEndsTheAd replaces this provider with one that
        // answers null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ad = new RTBRewardedVideoAd(activity);
        // Each callback appends one string, for example "received 4.0" for a bid with CPM 4, so
        // tests can assert on calls.toString().
        ad.setDelegate(new RTBRewardedVideoDelegate() {
            @Override public void rewardedVideoAdDidReceiveAd(RTBRewardedVideoAd a, RTBBidInfo info, String network) { call("received " + info.getCpm()); }
            @Override public void rewardedVideoAdDidFailToReceiveAd(RTBRewardedVideoAd a, String error, String network) { call("failed " + error); }
            @Override public void rewardedVideoAdDidRecordClick(RTBRewardedVideoAd a, String network) { call("click"); }
            @Override public void rewardedVideoAdDidPauseForAd(RTBRewardedVideoAd a, String network) { call("pause"); }
            @Override public void rewardedVideoAdDidResumeAfterAd(RTBRewardedVideoAd a, String network) { call("resume"); }
            @Override public void rewardedVideoAdDidReceiveReward(RTBRewardedVideoAd a, String network) { call("reward"); }
        });
    }

    /**
     * Asserts the load is accepted, then waits until one more callback than before has arrived,
     * whether received or failed; with two calls already recorded, it waits for a third.
     */
    private void load(int placement) {
        assertTrue(ad.load(new RTBRewardedVideoRequestConfiguration(placement, "com.example.app", false)));
        awaitCalls(calls.size() + 1);
    }

    /**
     * show only starts an intent on the shadow application, so the test takes that intent and
     * builds and sets up VastRewardedActivity itself.
     */
    private ActivityController<VastRewardedActivity> show() {
        assertTrue(ad.show(activity));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(VastRewardedActivity.class, intent).setup();
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then, which is what
     * moves playback forward.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns whether the activity consumed the back key; the tests read true as the ad accepting
     * a close.
     */
    private static boolean back(VastRewardedActivity video) {
        return video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void rewardedVideoPlaysToItsEndRewardsAndCloses() {
        exchange.demand(51, 4f);
        load(51);
        ActivityController<VastRewardedActivity> controller = show();
        VastRewardedActivity video = controller.get();
        // 3100 ms of looper time runs past the 2000 ms video, so the reward has fired by the next
        // assertion.
        play(1000 + 2100);
        assertEquals("[received 4.0, pause, reward]", calls.toString());
        assertTrue(video.getHasEndCard());
        assertTrue(back(video));
        assertEquals("resume", calls.get(3));
        controller.pause().stop().destroy();
        String[] events = {"imp", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "close"};
        // The trackers are fired from background threads: their hits may arrive in any order.
        waitFor(() -> java.util.Arrays.stream(events).allMatch(e -> exchange.hits().contains("/track/vast-" + e + "?p=51&price=4.0")));
        // waitFor gives up silently after 5 seconds, so this loop is what names the missing event
        // when a hit never came.
        for (String event : events) {
            assertTrue(event, exchange.hits().contains("/track/vast-" + event + "?p=51&price=4.0"));
        }
        // The ad is used up: it can be loaded again.
        load(51);
        // The fifth callback: the new load reports the same 4.0 CPM from the demand still
        // registered for placement 51.
        assertEquals("received 4.0", calls.get(4));
    }

    /**
     * Takes the last child of the video layout as the skip button; the tests rely on the player
     * adding it last.
     */
    private static Button skipButton(VastRewardedActivity video) {
        ViewGroup layout = video.getViewController().getVideoPlayer().getVideoLayout();
        return (Button) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Skip follows VastRewardedActivity.skipAllowed: a skippable ad whose end card has text. */
    @Test
    public void skipShowsAfterItsOffsetOnlyWhenTheEndCardHasText() {
        // The same Demand object is changed between the two rounds, so the second load of
        // placement 56 gets a creative without end card text.
        StandInExchange.Demand demand = exchange.demand(56, 1f);
        demand.skipSeconds = 1;
        load(56);
        VastRewardedActivity video = show().get();
        // 2300 ms of looper time, past the one-second skip offset.
        play(1000 + 1300);
        assertTrue(skipButton(video).isShown());
        // Clicking skip goes to the end card, after which back is accepted.
        skipButton(video).performClick();
        assertTrue(video.getHasEndCard());
        assertTrue(back(video));

        demand.endCardText = null;
        load(56);
        video = show().get();
        play(1000 + 1300);
        // Past the same offset, no button shows once the end card text is null.
        assertFalse(skipButton(video).isShown());
    }

    @Test
    public void backPressIsRefusedUntilTheVideoIsCloseable() {
        exchange.demand(52, 1f);
        load(52);
        VastRewardedActivity video = show().get();
        // 1500 ms in, the video is not yet closeable and the key is not consumed.
        play(1500);
        assertFalse(back(video));
        assertFalse(video.isFinishing());
        // 1600 ms more, 3100 ms in total, passes the 2000 ms length.
        play(1600);
        assertTrue(back(video));
        assertTrue(video.isFinishing());
    }

    @Test
    public void expiredAdIsDroppedAtShow() {
        exchange.demand(53, 1f);
        load(53);
        // 31 minutes of looper time elapse between load and show.
        play(31 * 60 * 1000L);
        assertFalse(ad.show(activity));
        // The failure callback is posted to the main looper, so it is drained before calls is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[received 1.0, failed Error: Ad expired]", calls.toString());
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loadErrors() {
        // Placement 59 has no demand registered, and the exchange answers without a bid.
        load(59);
        assertEquals("failed No bid", calls.get(0));
        // Nothing is loaded after a failed load, so show returns false.
        assertFalse(ad.show(activity));
        exchange.demand(54, 1f).mediaMissing = true;
        load(54);
        // The regex leaves open the part of the media URL before /missing, so it matches whatever
        // endpoint the exchange runs on.
        assertTrue(calls.get(1), calls.get(1).matches("failed Error: Cannot fetch .*/missing/ad.mp4: HTTP 404"));
    }

    @Test
    public void videoThatCannotPlayEndsTheAd() {
        // A null MediaInfo for every source makes playback fail in the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        exchange.demand(55, 1f);
        load(55);
        VastRewardedActivity video = show().get();
        play(1100);
        // No reward: the ad pauses and resumes around a video that never played, and the activity
        // finishes by itself.
        assertEquals("[received 1.0, pause, resume]", calls.toString());
        assertTrue(video.isFinishing());
        waitFor(() -> exchange.hits().contains("/track/vast-error?p=55&price=1.0"));
        assertTrue(exchange.hits().contains("/track/vast-error?p=55&price=1.0"));
    }

    /** A DSP with no signals that loads the won markup, or fails to; its ad opens and closes at show. */
    private static class Dsp implements RTBDSPRewardedVideoProtocol {
        /**
         * Chooses whether renderCreative reports success or failure; the test flips it between
         * loads.
         */
        boolean loads;
        private RTBDSPDelegate signals;
        private RTBDSPRewardedVideoDelegate delegate;

        @Override public void setSignalsDelegate(RTBDSPDelegate delegate) { signals = delegate; }
        /**
         * Answers at once with an empty map, so the signal round never waits on this adapter.
         */
        @Override public void loadSignals() { signals.didCollectSignals(this, Map.of()); }
        @Override public String getBidderName() { return "dsp-v"; }
        @Override public RTBDSPRewardedVideoDelegate getAdDelegate() { return delegate; }
        @Override public void setAdDelegate(RTBDSPRewardedVideoDelegate delegate) { this.delegate = delegate; }
        /**
         * Reports the outcome synchronously through the ad delegate, ignoring the markup.
         */
        @Override public void renderCreative(String markup, RTBBidderExtraInfo extraInfo) {
            if (loads) delegate.dspAdViewDidReceiveAd(this, "dsp-v");
            else delegate.dspAdViewDidFailToReceiveAd(this, "cannot render", "dsp-v");
        }
        /**
         * Pauses and resumes straight away, as if the ad were opened and closed, and reports the
         * show as started.
         */
        @Override public boolean show(Activity activity) {
            delegate.dspAdViewDidPauseForAd(this, "dsp-v");
            delegate.dspAdViewDidResumeAfterAd(this, "dsp-v");
            return true;
        }
    }

    @Test
    public void dspAdapterAdIsFreedWhenItFailsOrIsClosed() {
        // Naming the bidder dsp-v sends the won markup to the adapter whose getBidderName matches.
        exchange.demand(57, 1f).bidder = "dsp-v";
        Dsp dsp = new Dsp();
        ad.setDspAdapters(List.of(dsp));
        load(57);
        assertEquals("failed cannot render", calls.get(0));
        dsp.loads = true;
        // load asserts acceptance, so this load and the one after show prove the ad takes a new
        // load both after the failure and after the close.
        load(57);
        assertTrue(ad.show(activity));
        load(57);
        assertEquals("[failed cannot render, received 1.0, pause, resume, received 1.0]", calls.toString());
    }
}
