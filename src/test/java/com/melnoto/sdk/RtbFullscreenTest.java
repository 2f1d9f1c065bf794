package com.melnoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melnoto.exchange.StandInExchange;
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity;
import com.melnoto.sdk.protocols.RTBBidderExtraInfo;
import com.melnoto.sdk.protocols.RTBDSPInterstitialDelegate;
import com.melnoto.sdk.protocols.RTBDSPInterstitialProtocol;
import com.telralix.solitaireverse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RtbFullscreenTest extends RtbTestSupport {

    /**
     * Builds an ad whose delegate records each callback as text in calls, with the CPM added on
     * receipt.
     */
    private RTBFullscreenAd newAd() {
        RTBFullscreenAd ad = new RTBFullscreenAd(activity);
        ad.setDelegate(new RTBFullscreenDelegate() {
            @Override public void fullscreenAdDidReceiveAd(RTBFullscreenAd a, RTBBidInfo info, String network) { call("received " + info.getCpm()); }
            @Override public void fullscreenAdDidFailToReceiveAd(RTBFullscreenAd a, String error, String network) { call("failed " + error); }
            @Override public void fullscreenAdDidRecordClick(RTBFullscreenAd a, String network) { call("click"); }
            @Override public void fullscreenAdDidPauseForAd(RTBFullscreenAd a, String network) { call("pause"); }
            @Override public void fullscreenAdDidResumeAfterAd(RTBFullscreenAd a, String network) { call("resume"); }
        });
        return ad;
    }

    /** Loads placement, shows it and starts the activity that show() asked for. */
    private Activity loadAndShow(RTBFullscreenAd ad, int placement, boolean forceClose) {
        // Counts earlier receipts first, so the wait below ends on this load's receipt and not an
        // older one; the customClose test calls this twice on one ad.
        long received = calls.stream().filter(c -> c.startsWith("received")).count();
        assertTrue(ad.load(new RTBFullscreenRequestConfiguration(placement, "com.example.app", forceClose)));
        waitFor(() -> calls.stream().filter(c -> c.startsWith("received")).count() > received);
        assertTrue(ad.show(activity));
        // Under Robolectric, starting an activity only queues its intent; the test takes that
        // intent and uses setup() to bring the activity to the resumed state.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RTBFullscreenActivity.class, intent).setup().get();
    }

    private static WebView mraidView(Activity fullscreen) {
        // The MRAID WebView is the first child of the bannerFrame container in the activity's
        // layout.
        return (WebView) ((ViewGroup) fullscreen.findViewById(R.id.bannerFrame)).getChildAt(0);
    }

    @Test
    public void interstitialShowsItsMarkupReportsAClickAndCloses() {
        exchange.demand(41, 3f).closeDelay = 0;
        RTBFullscreenAd ad = newAd();
        Activity fullscreen = loadAndShow(ad, 41, false);
        assertEquals("received 3.0", calls.get(0));
        WebView web = mraidView(fullscreen);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Interstitial for placement 41"));
        // The second call is pause, which comes from showing the activity, before any click.
        awaitCalls(2);
        // Navigating to the landing URL counts as the click.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, exchange.base() + "/landing?p=41");
        awaitCalls(3);
        // The back press finishes the activity and gives resume as the fourth call.
        fullscreen.onBackPressed();
        awaitCalls(4);
        assertEquals("[received 3.0, pause, click, resume]", calls.toString());
        assertTrue(fullscreen.isFinishing());
        // show() returns false once the ad has been shown.
        assertFalse("the ad is used up", ad.show(activity));
    }

    @Test
    public void showBeforeLoadShowsNothing() {
        // Without a load, show() returns false and starts no activity.
        assertFalse(newAd().show(activity));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void secondLoadIsRefusedWhileAnAdIsHeld() {
        exchange.demand(42, 1f);
        RTBFullscreenAd ad = newAd();
        assertTrue(ad.load(new RTBFullscreenRequestConfiguration(42, "com.example.app", false)));
        awaitCalls(1);
        // While the first ad is held, load returns false and sends no second request.
        assertFalse(ad.load(new RTBFullscreenRequestConfiguration(42, "com.example.app", false)));
        assertEquals(1, exchange.requests().size());
    }

    @Test
    public void closeButtonShowsAfterItsDelay() {
        exchange.demand(43, 1f).closeDelay = 1;
        Activity fullscreen = loadAndShow(newAd(), 43, false);
        View close = fullscreen.findViewById(R.id.closeButton);
        // With closeDelay 1 the button starts GONE and only becomes visible later, so the test
        // polls for it.
        assertEquals(View.GONE, close.getVisibility());
        waitFor(() -> close.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(fullscreen.isFinishing());
    }

    @Test
    public void customCloseCreativeGetsTheNativeButtonOnlyWhenForced() throws Exception {
        StandInExchange.Demand demand = exchange.demand(44, 1f);
        demand.customClose = true;
        demand.closeDelay = 1;
        RTBFullscreenAd ad = newAd();
        // With customClose set and forceClose false, the native button is expected to stay GONE
        // even after the delay, so only the creative can close the ad.
        Activity plain = loadAndShow(ad, 44, false);
        // Waits 1500 ms of wall time, past the one-second delay, so that a GONE button can't be
        // put down to the delay not having run yet.
        long afterDelay = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > afterDelay);
        assertEquals(View.GONE, plain.findViewById(R.id.closeButton).getVisibility());
        shadowOf(mraidView(plain)).getWebViewClient().shouldOverrideUrlLoading(mraidView(plain), "mraid://close");
        assertTrue(plain.isFinishing());

        // The same ad loads again after being shown; with forceClose true, the native button
        // appears despite customClose.
        Activity forced = loadAndShow(ad, 44, true);
        View close = forced.findViewById(R.id.closeButton);
        waitFor(() -> close.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    /** A DSP with no signals that loads the won markup, or fails to, and shows it when asked. */
    private static class Dsp implements RTBDSPInterstitialProtocol {
        /**
         * The test sets this to choose whether renderCreative reports success or failure.
         */
        boolean loads;
        /**
         * Counts show() calls, so the test can prove that the adapter showed the ad only once.
         */
        int shown;
        private RTBDSPDelegate signals;
        private RTBDSPInterstitialDelegate delegate;

        @Override public void setSignalsDelegate(RTBDSPDelegate delegate) { signals = delegate; }
        /**
         * Reports an empty signal map at once, on the calling thread.
         */
        @Override public void loadSignals() { signals.didCollectSignals(this, Map.of()); }
        @Override public String getBidderName() { return "dsp-x"; }
        @Override public void setAdDelegate(RTBDSPInterstitialDelegate delegate) { this.delegate = delegate; }
        @Override public void renderCreative(String markup, RTBBidderExtraInfo extraInfo) {
            if (loads) delegate.dspAdViewDidReceiveAd(this, "dsp-x");
            else delegate.dspAdViewDidFailToReceiveAd(this, "cannot render", "dsp-x");
        }
        @Override public boolean show(Activity activity) { shown++; return true; }
    }

    @Test
    public void dspAdapterAdIsFreedWhenItFailsAndUsedUpWhenShown() {
        // A bidder name equal to getBidderName sends the won markup to this adapter's
        // renderCreative.
        exchange.demand(45, 1f).bidder = "dsp-x";
        RTBFullscreenAd ad = newAd();
        Dsp dsp = new Dsp();
        ad.setDspAdapters(List.of(dsp));
        RTBFullscreenRequestConfiguration config = new RTBFullscreenRequestConfiguration(45, "com.example.app", false);
        assertTrue(ad.load(config));
        awaitCalls(1);
        assertEquals("failed cannot render", calls.get(0));
        dsp.loads = true;
        // After the adapter fails, the ad holds nothing, so the next load is accepted.
        assertTrue("a failed DSP ad does not block the next load", ad.load(config));
        awaitCalls(2);
        assertTrue(ad.show(activity));
        // A shown DSP ad is used up just as a WebView ad is, after which a new load is accepted.
        assertFalse("the DSP ad is used up", ad.show(activity));
        assertTrue(ad.load(config));
        awaitCalls(3);
        assertEquals("[failed cannot render, received 1.0, received 1.0]", calls.toString());
        // The refused second show never reached the adapter.
        assertEquals(1, dsp.shown);
    }
}
