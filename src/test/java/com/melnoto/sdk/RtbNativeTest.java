/*
 * Follows a native ad from load through click and return. RTBNativeAdLoader delivers the ad off
 * the main thread, and the test registers the ad's call-to-action view with trackImpression. It
 * then clicks that view and simulates the window losing and regaining focus. Finally it checks the
 * order of the delegate calls, that the exchange saw exactly one native impression, and that the
 * generic impression and both click hits arrived.
 */
package com.melnoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtbNativeTest extends RtbTestSupport {

    @Test
    public void nativeAdTracksItsImpressionOnceItsClicksAndTheReturn() {
        exchange.demand(21, 0.75f);
        // A one-element array lets the delegate hand the ad back to the test.
        RTBNativeAd[] ad = new RTBNativeAd[1];
        new RTBNativeAdLoader(activity, new RTBNativeAdLoadDelegate() {
            // Off the main thread: the app may fetch the ad's images there (as the MAX adapter does).
            @Override public void nativeAdDidReceiveAd(RTBNativeAd a, RTBBidInfo info, String network) {
                ad[0] = a;
                // The recorded text changes on the main thread, so the equality check on
                // "received" also checks the thread.
                call(Looper.getMainLooper().isCurrentThread() ? "received on the main thread" : "received");
            }
            @Override public void nativeAdDidFailToReceiveAd(String e, String network) { call("failed " + e); }
        }).load(new RTBNativeAdRequestConfiguration(21, "com.example.app"));
        awaitCalls(1);
        assertEquals("received", calls.get(0));
        assertEquals("Native ad 21", ad[0].getTitle());
        assertEquals("Open", ad[0].getCallToAction());

        FrameLayout container = new FrameLayout(activity);
        TextView cta = new TextView(activity);
        container.addView(cta);
        // Attaches the container and the cta view to the activity's window before tracking starts.
        activity.setContentView(container);
        ad[0].setListener(new RTBNativeAdInteractionDelegate() {
            @Override public void nativeAdDidRecordClick(RTBNativeAd a, String network) { call("click"); }
            @Override public void nativeAdDidPauseForAd(RTBNativeAd a, String network) { call("pause"); }
            @Override public void nativeAdDidResumeAfterAd(RTBNativeAd a, String network) { call("resume"); }
        });
        ad[0].trackImpression(container, new ArrayList<>(List.of(cta)));
        // A second trackImpression must not send a second native impression; the count check below
        // expects 1.
        ad[0].trackImpression(container, new ArrayList<>(List.of(cta)));
        cta.performClick();
        // The landing page takes the window's focus; the user comes back.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(List.of("received", "click", "pause", "resume"), calls);
        assertEquals(exchange.base() + "/landing?p=21", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // Four hits are expected (native and generic impression, native and generic click), and
        // they may arrive late, so the test polls for them.
        waitFor(() -> exchange.hits().size() >= 4);
        List<String> hits = exchange.hits();
        assertEquals(1, hits.stream().filter(h -> h.equals("/track/native-imp?p=21&price=0.75")).count());
        assertTrue(hits.toString(), hits.contains("/track/imp?p=21&price=0.75"));
        assertTrue(hits.contains("/track/native-click?p=21&price=0.75"));
        assertTrue(hits.contains("/track/click?p=21&price=0.75"));
    }
}
