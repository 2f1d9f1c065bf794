/*
 * Checks how DSP adapter signals are gathered and placed in bid requests, and how SDK-wide
 * settings and per-request targeting appear in the request JSON the exchange records. A small
 * banner adapter either answers with a map, fails, or stays silent. Tests either load an ad and
 * read the last recorded request, or call RTBDSPSignalCollector directly and record its single
 * result as a string in calls. RTBSDKManager.INSTANCE is a singleton, so the settings a test
 * changes are set back after each test.
 */
package com.melnoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.melnoto.sdk.dsp.DspLoadDelegate;
import com.melnoto.sdk.protocols.RTBBidderExtraInfo;
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RtbSignalsAndSettingsTest extends RtbTestSupport {

    /** A DSP that answers its signals at once, fails, or never answers (answer == null). */
    private static class Dsp implements RTBDSPBannerProtocol {
        private final String name;
        /**
         * A null answer with fails false means loadSignals calls no delegate method, which is how
         * the silent adapter is built.
         */
        private final Map<String, String> answer;
        private final boolean fails;
        private RTBDSPDelegate delegate;

        Dsp(String name, Map<String, String> answer, boolean fails) {
            this.name = name;
            this.answer = answer;
            this.fails = fails;
        }

        @Override public void setSignalsDelegate(RTBDSPDelegate delegate) { this.delegate = delegate; }
        @Override public void loadSignals() {
            if (fails) delegate.didFailToCollectSignals(this, name + " has no signals");
            else if (answer != null) delegate.didCollectSignals(this, answer);
        }
        @Override public String getBidderName() { return name; }
        /**
         * Ad loading is not exercised here, so the ad delegate is dropped and no view is rendered.
         */
        @Override public void setAdDelegate(DspLoadDelegate delegate) { }
        @Override public View renderCreative(String markup, RTBBidderExtraInfo extraInfo) { return null; }
    }

    @After
    public void resetSettings() {
        // Returns the singleton's settings to these values after every test, since
        // settingsAndTargetingReachTheBidRequest changes all four.
        RTBSDKManager.INSTANCE.setChildDirected(null);
        RTBSDKManager.INSTANCE.setTestModeEnabled(false);
        RTBSDKManager.INSTANCE.setPaid(null);
        RTBSDKManager.INSTANCE.setGDPRApplies(true);
    }

    private void collect(RTBDSPSignalCollector collector, Dsp... dsps) {
        // The collector's callback is a Kotlin function, hence the explicit Unit return; it
        // records the signal map and error list in their toString forms, such as {a=1} [dsp-b has
        // no signals].
        collector.collectSignal(Arrays.asList(dsps), (signals, errors) -> {
            call(signals + " " + errors);
            return kotlin.Unit.INSTANCE;
        });
    }

    @Test
    public void bannerBidRequestCarriesTheDspSignals() throws Exception {
        exchange.demand(31, 1f);
        RTBBannerView banner = new RTBBannerView(activity);
        // Two adapters with different keys, so both maps must end up side by side in the merged
        // signals object.
        banner.setDspAdapters(Arrays.asList(new Dsp("dsp-a", Map.of("a", "1"), false), new Dsp("dsp-b", Map.of("b", "2"), false)));
        banner.load(new RTBBannerRequestConfiguration(31, "com.example.app"));
        // Waits only until the exchange has recorded a request; the ad's own outcome does not
        // matter here.
        waitFor(() -> !exchange.requests().isEmpty());
        JSONObject signals = lastRequest().getJSONArray("imp").getJSONObject(0).getJSONObject("ext").getJSONObject("signals");
        assertEquals("1", signals.getString("a"));
        assertEquals("2", signals.getString("b"));
    }

    @Test
    public void failingDspIsReportedAndTheRoundStillEnds() {
        RTBDSPSignalCollector collector = new RTBDSPSignalCollector();
        // One adapter answers and one fails synchronously, so the round ends without any timeout.
        collect(collector, new Dsp("dsp-a", Map.of("a", "1"), false), new Dsp("dsp-b", null, true));
        awaitCalls(1);
        assertEquals("{a=1} [dsp-b has no signals]", calls.get(0));
        // A second round on the same collector starts from empty results.
        collect(collector, new Dsp("dsp-c", Map.of("c", "3"), false));
        awaitCalls(2);
        assertEquals("{c=3} []", calls.get(1));
    }

    @Test
    public void silentDspTimesOut() {
        RTBDSPSignalCollector collector = new RTBDSPSignalCollector();
        // dsp-silent never calls back, so the round has to end on a timer.
        collect(collector, new Dsp("dsp-a", Map.of("a", "1"), false), new Dsp("dsp-silent", null, false));
        // No result after 2900 ms of looper time, but one after 3100 ms: the timeout falls in
        // between, and the map that did arrive is still delivered along with the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("{a=1} [Remaining tasks timed out.]", calls.get(0));
    }

    @Test
    public void settingsAndTargetingReachTheBidRequest() throws Exception {
        // Each setting maps to a field checked below: child-directed to regs.coppa 1, GDPR not
        // applying to regs.ext.gdpr 0, test mode to test 1, and not paid to app.paid 0.
        RTBSDKManager.INSTANCE.setChildDirected(true);
        RTBSDKManager.INSTANCE.setGDPRApplies(false);
        RTBSDKManager.INSTANCE.setTestModeEnabled(true);
        RTBSDKManager.INSTANCE.setPaid(false);
        RTBNativeAdRequestConfiguration config = new RTBNativeAdRequestConfiguration(32, "com.example.app");
        config.setSellerId("seller-1");
        config.setBidFloor(0.25f);
        // The last argument, 85, is the year value whose absence is checked at the end.
        config.setUserTargeting(new RTBUserTargeting("u-1", "utiq-1", RTBGender.MALE, Arrays.asList("a", "b"), 85));
        // Placement 32 has no demand, so the loader fails with No bid, but the request it sent is
        // still on record.
        new RTBNativeAdLoader(activity, new RTBNativeAdLoadDelegate() {
            @Override public void nativeAdDidReceiveAd(RTBNativeAd a, RTBBidInfo info, String network) { call("received"); }
            @Override public void nativeAdDidFailToReceiveAd(String e, String network) { call(e); }
        }).load(config);
        awaitCalls(1);
        assertEquals("No bid", calls.get(0));
        JSONObject request = lastRequest();
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        // tagid carries the placement number as a string.
        assertEquals("32", imp.getString("tagid"));
        assertEquals(0.25, imp.getDouble("bidfloor"), 1e-6);
        assertEquals("1.2", imp.getJSONObject("native").getString("ver"));
        assertEquals("com.example.app", request.getJSONObject("app").getString("bundle"));
        assertEquals("seller-1", request.getJSONObject("app").getJSONObject("publisher").getString("id"));
        assertEquals(0, request.getJSONObject("app").getInt("paid"));
        assertEquals(1, request.getJSONObject("regs").getInt("coppa"));
        assertEquals(0, request.getJSONObject("regs").getJSONObject("ext").getInt("gdpr"));
        assertEquals(1, request.getInt("test"));
        assertEquals("1.8.3", request.getJSONObject("ext").getString("sdk_version"));
        JSONObject user = request.getJSONObject("user");
        assertEquals("u-1", user.getString("id"));
        // RTBGender.MALE goes out as M, and the keyword list is joined with commas.
        assertEquals("M", user.getString("gender"));
        assertEquals("a,b", user.getString("keywords"));
        assertEquals("utiq-1", user.getJSONObject("ext").getString("utiq_adtechpass"));
        assertFalse("a two-digit year is not sent", user.has("yob"));
    }
}
