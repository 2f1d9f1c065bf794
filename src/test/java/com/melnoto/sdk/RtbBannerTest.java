/*
 * Drives the banner formats end to end against the exchange held by RtbTestSupport. Each test sets
 * the demand for a placement, loads through RTBBannerView or RTBBannerAdProvider, and waits for
 * the delegate callbacks recorded in calls. The checks cover the size in the bid request, the
 * markup loaded into the WebView, the impression and click tracking hits, a bid floor above the
 * demand, and a response body that is not valid JSON.
 */
package com.melnoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melnoto.sdk.banner.AbstractBannerView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RtbBannerTest extends RtbTestSupport {

    /**
     * Loads a 300x250 banner for the placement and returns once the first delegate call has been
     * recorded, success or failure alike, so callers can read calls.get(0).
     */
    private RTBBannerView load(int placement) {
        RTBBannerView banner = new RTBBannerView(activity);
        banner.setBannerSize(RTBBannerSize.banner300x250);
        banner.setDelegate(new RTBBannerViewDelegate() {
            // On the main thread, where the banner's views were built.
            @Override public void bannerViewDidReceiveAd(RTBBannerView v, RTBBidInfo info, String network) {
                // The recorded text changes when this runs off the main looper, so a plain
                // equality check on "received 2.5" also checks the thread.
                call("received " + info.getCpm() + (Looper.getMainLooper().isCurrentThread() ? "" : " off the main thread"));
            }
            @Override public void bannerViewDidFailToReceiveAd(RTBBannerView v, String error, String network) { call("failed " + error); }
            @Override public void bannerViewDidRecordClick(RTBBannerView v, String network) { call("click"); }
            @Override public void bannerViewDidPauseForAd(RTBBannerView v, String network) { call("pause"); }
            @Override public void bannerViewDidResumeAfterAd(RTBBannerView v, String network) { call("resume"); }
            @Override public void bannerViewDidFailToRender(String error, String network) { call("render failed " + error); }
        });
        banner.load(new RTBBannerRequestConfiguration(placement, "com.example.app"));
        awaitCalls(1);
        return banner;
    }

    @Test
    public void bannerViewShowsTheWonMarkupAndReportsAClick() throws Exception {
        exchange.demand(11, 2.5f);
        RTBBannerView banner = load(11);
        assertEquals("received 2.5", calls.get(0));
        // The chosen size reaches the OpenRTB imp as banner.w, which is 300 for banner300x250.
        assertEquals(300, lastRequest().getJSONArray("imp").getJSONObject(0).getJSONObject("banner").getInt("w"));
        // The banner holds the rendered ad view as its first child, and that view holds the
        // WebView.
        AbstractBannerView child = (AbstractBannerView) banner.getChildAt(0);
        WebView web = (WebView) child.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Banner 300x250 at 2.5"));
        // The impression hit can arrive after the load has returned, so the test polls for it
        // before asserting on it.
        waitFor(() -> exchange.hits().contains("/track/imp?p=11&price=2.5"));
        assertTrue(exchange.hits().contains("/track/imp?p=11&price=2.5"));

        // Simulates the creative navigating away: this counts as a click, gives click and then
        // pause in that order, and opens the bid's landing URL rather than the URL that was
        // navigated to.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/elsewhere");
        assertEquals("click", calls.get(1));
        assertEquals("pause", calls.get(2));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(exchange.base() + "/landing?p=11", opened.getDataString());
        waitFor(() -> exchange.hits().contains("/track/click?p=11&price=2.5"));
        assertTrue(exchange.hits().contains("/track/click?p=11&price=2.5"));
    }

    @Test
    public void twoStepBannerKeepsItsSizeForTheView() {
        exchange.demand(12, 1f);
        // A one-element array lets the anonymous delegate hand the bid back to the test.
        RTBBannerBid[] bid = new RTBBannerBid[1];
        // Two-step path: load a bid first, then build the view from it; the 728x90 size given at
        // load time must still reach the view's layout width.
        RTBBannerAdProvider.INSTANCE.loadBannerAd(activity, RTBBannerSize.banner728x90,
                new RTBBannerRequestConfiguration(12, "com.example.app"), new RTBBannerAdLoadDelegate() {
                    @Override public void bannerAdDidReceiveAd(RTBBannerBid b) { bid[0] = b; call("bid"); }
                    @Override public void bannerAdDidFailToReceiveAd(String e) { call("failed " + e); }
                });
        awaitCalls(1);
        assertEquals("bid", calls.get(0));
        View view = RTBBannerAdProvider.INSTANCE.getBannerView(activity, bid[0], null);
        assertEquals(728, view.getLayoutParams().width);
        assertTrue(((ViewGroup) view).getChildAt(0) instanceof WebView);
    }

    @Test
    public void noBidFromTheExchange() {
        exchange.demand(13, 0.5f);
        RTBBannerView banner = new RTBBannerView(activity);
        RTBBannerRequestConfiguration config = new RTBBannerRequestConfiguration(13, "com.example.app");
        // The 0.6 floor is above the 0.5 demand, so no bid comes back and the delegate gets the
        // error text "No bid".
        config.setBidFloor(0.6f);
        banner.setDelegate(new RTBBannerViewDelegate() {
            @Override public void bannerViewDidReceiveAd(RTBBannerView v, RTBBidInfo info, String network) { call("received"); }
            @Override public void bannerViewDidFailToReceiveAd(RTBBannerView v, String error, String network) { call(error); }
            @Override public void bannerViewDidRecordClick(RTBBannerView v, String network) { }
            @Override public void bannerViewDidPauseForAd(RTBBannerView v, String network) { }
            @Override public void bannerViewDidResumeAfterAd(RTBBannerView v, String network) { }
            @Override public void bannerViewDidFailToRender(String error, String network) { }
        });
        banner.load(config);
        awaitCalls(1);
        assertEquals("No bid", calls.get(0));
        // A failed load adds no child view.
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void malformedAnswerFailsTheLoad() throws Exception {
        // A throwaway HTTP server on a free loopback port answers every path with a truncated JSON
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", http -> {
            byte[] body = "{\"seatbid\": [".getBytes(StandardCharsets.UTF_8);
            http.sendResponseHeaders(200, body.length);
            http.getResponseBody().write(body);
            http.close();
        });
        server.start();
        try {
            // Set before load(14) so that the bid request goes to this server instead of the
            // exchange.
            System.setProperty("melnoto.sdk.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/bid");
            load(14);
            assertTrue(calls.get(0), calls.get(0).startsWith("failed Malformed bid response"));
        } finally {
            // Stopped in finally so that a failing assertion doesn't leave the port bound.
            server.stop(0);
        }
    }
}
