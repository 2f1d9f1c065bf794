/*
 * Runs RTBSDKMediationAdapter the way AppLovin MAX would, for the ad-view, interstitial, rewarded
 * and native formats, against the exchange. A single dynamic proxy serves as all four MAX listener
 * interfaces. It records each callback's name in calls, adding the MaxError text when the first
 * argument is one, and keeps each first argument in firstArgs. The tests check what a load sends
 * to the exchange and the order of the load, display, reward, click and hide callbacks. They also
 * check which bad parameters fail before any request is made.
 */
package com.melnoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.RTBSDKMediationAdapter;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity;
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RtbMaxAdapterTest extends RtbTestSupport {
    private RTBSDKMediationAdapter adapter;
    /**
     * One proxy that implements all four listener interfaces; each test casts it to the interface
     * its adapter call needs.
     */
    private Object listener;
    /**
     * The first argument of each callback in order, such as the loaded RTBBannerView or
     * MaxNativeAd, or null when there were no arguments.
     */
    private final List<Object> firstArgs = new ArrayList<>();

    /** MAX's parameters: the placement, app_id (null leaves it out) and the custom sellerId and bidFloor. */
    private static class Params implements MaxAdapterResponseParameters {
        private final String placement;
        private final Bundle server = new Bundle();
        private final Bundle custom = new Bundle();

        Params(String placement, String appId) {
            this.placement = placement;
            // Leaving app_id out is one of the Invalid Configuration cases.
            if (appId != null) server.putString("app_id", appId);
            custom.putString("sellerId", "seller-9");
            // Passed as a string; the MREC test expects 0.5 as imp.bidfloor and seller-9 as
            // app.publisher.id in the request.
            custom.putString("bidFloor", "0.5");
        }

        @Override public String getThirdPartyAdPlacementId() { return placement; }
        /**
         * No bid response is given, and the loads in these tests make their own request to the
         * exchange.
         */
        @Override public String getBidResponse() { return null; }
        @Override public long getBidExpirationMillis() { return 0; }
        @Override public String getAdUnitId() { return "unit"; }
        @Override public Map<String, Object> getLocalExtraParameters() { return Map.of(); }
        @Override public Bundle getServerParameters() { return server; }
        @Override public Bundle getCustomParameters() { return custom; }
        @Override public Boolean hasUserConsent() { return true; }
        @Override public Boolean isAgeRestrictedUser() { return null; }
        @Override public Boolean isDoNotSell() { return false; }
        @Override public String getConsentString() { return null; }
        @Override public boolean isTesting() { return true; }
    }

    @Before
    public void newAdapter() {
        // Gives every media source a 1000 ms length with no preparation delay, so that the
        // rewarded video can play to its end under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        adapter = new RTBSDKMediationAdapter(AppLovinSdk.getInstance(activity));
        listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MaxAdViewAdapterListener.class,
                MaxInterstitialAdapterListener.class, MaxRewardedAdapterListener.class, MaxNativeAdAdapterListener.class},
                (proxy, method, args) -> {
                    // Object methods such as toString and hashCode are answered by the test
                    // instance, so they are neither recorded nor counted as callbacks.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    firstArgs.add(args == null ? null : args[0]);
                    // The error is appended only when the first argument's text starts with
                    // MaxError, so a failure records the callback name followed by its reason,
                    // while a success records the bare name.
                    call(method.getName() + (args != null && args[0] != null && args[0].toString().startsWith("MaxError") ? " " + args[0] : ""));
                    return null;
                });
    }

    @Test
    public void adViewLoadsTheSizeOfItsFormatWithTheParameters() throws Exception {
        exchange.demand(61, 1f);
        // MREC maps to the 300x250 banner size, which the assertion below reads from the loaded
        // view.
        adapter.loadAdViewAd(new Params("61", "com.example.app"), MaxAdFormat.MREC, activity, (MaxAdViewAdapterListener) listener);
        awaitCalls(1);
        assertEquals("onAdViewAdLoaded", calls.get(0));
        assertEquals(RTBBannerSize.banner300x250, ((RTBBannerView) firstArgs.get(0)).getBannerSize());
        assertEquals("seller-9", lastRequest().getJSONObject("app").getJSONObject("publisher").getString("id"));
        assertEquals(0.5, lastRequest().getJSONArray("imp").getJSONObject(0).getDouble("bidfloor"), 1e-6);
    }

    @Test
    public void interstitialLoadsShowsAndHides() {
        exchange.demand(62, 1f).closeDelay = 0;
        adapter.loadInterstitialAd(new Params("62", "com.example.app"), activity, (MaxInterstitialAdapterListener) listener);
        awaitCalls(1);
        adapter.showInterstitialAd(new Params("62", "com.example.app"), activity, (MaxInterstitialAdapterListener) listener);
        // The activity is built from the intent that the show queued; the displayed callback comes
        // once it runs.
        Activity shown = Robolectric.buildActivity(RTBFullscreenActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        awaitCalls(2);
        shown.onBackPressed();
        awaitCalls(3);
        assertEquals("[onInterstitialAdLoaded, onInterstitialAdDisplayed, onInterstitialAdHidden]", calls.toString());
    }

    @Test
    public void rewardedLoadsShowsRewardsAndHides() {
        exchange.demand(63, 1f);
        adapter.loadRewardedAd(new Params("63", "com.example.app"), activity, (MaxRewardedAdapterListener) listener);
        awaitCalls(1);
        adapter.showRewardedAd(new Params("63", "com.example.app"), activity, (MaxRewardedAdapterListener) listener);
        VastRewardedActivity video = Robolectric.buildActivity(VastRewardedActivity.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        // Advances the main looper 2.1 s, past the video's 1000 ms length, so that the video has
        // finished before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Back closes the video activity, which gives the hide callback last, after the reward.
        video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        awaitCalls(4);
        assertEquals("[onRewardedAdLoaded, onRewardedAdDisplayed, onUserRewarded, onRewardedAdHidden]", calls.toString());
    }

    @Test
    public void nativeAdCarriesTheAssetsAndReportsClicks() {
        exchange.demand(64, 1f);
        adapter.loadNativeAd(new Params("64", "com.example.app"), activity, (MaxNativeAdAdapterListener) listener);
        awaitCalls(1);
        // For the native format, the loaded callback's first argument is the MaxNativeAd.
        MaxNativeAd ad = (MaxNativeAd) firstArgs.get(0);
        assertEquals("Native ad 64", ad.getTitle());
        assertEquals("Stand-in sponsor", ad.getAdvertiser());
        assertTrue(ad.getIcon() != null && ad.getMediaView() != null);
        FrameLayout container = new FrameLayout(activity);
        View cta = new View(activity);
        container.addView(cta);
        // Only prepareForInteraction and the click come after the load, and they give displayed
        // and then clicked, in that order.
        assertTrue(ad.prepareForInteraction(new ArrayList<>(List.of(cta)), container));
        cta.performClick();
        assertEquals("[onNativeAdLoaded, onNativeAdDisplayed, onNativeAdClicked]", calls.toString());
    }

    @Test
    public void parameterErrorsAndNoFill() {
        // Six requests, each failing in a different way; only the last one is valid enough to
        // reach the exchange.
        MaxAdViewAdapterListener adView = (MaxAdViewAdapterListener) listener;
        // A null activity fails with Missing Activity.
        adapter.loadAdViewAd(new Params("61", "com.example.app"), MaxAdFormat.BANNER, null, adView);
        // "6x1" is not a number, so the placement is rejected.
        adapter.loadAdViewAd(new Params("6x1", "com.example.app"), MaxAdFormat.BANNER, activity, adView);
        adapter.loadAdViewAd(new Params("61", null), MaxAdFormat.BANNER, activity, adView);
        // INTERSTITIAL is not an ad-view format.
        adapter.loadAdViewAd(new Params("61", "com.example.app"), MaxAdFormat.INTERSTITIAL, activity, adView);
        // Showing a rewarded ad that was never loaded fails on the display-failed callback with
        // Invalid Load State.
        adapter.showRewardedAd(new Params("61", "com.example.app"), activity, (MaxRewardedAdapterListener) listener);
        // Placement 69 has no demand set, so this is the one request that reaches the exchange,
        // and it gets No Fill.
        adapter.loadAdViewAd(new Params("69", "com.example.app"), MaxAdFormat.BANNER, activity, adView);
        awaitCalls(6);
        assertTrue(calls.get(0), calls.get(0).contains("Missing Activity"));
        assertTrue(calls.get(1), calls.get(1).contains("Invalid Configuration"));
        assertTrue(calls.get(2), calls.get(2).contains("Invalid Configuration"));
        assertTrue(calls.get(3), calls.get(3).contains("Invalid Configuration"));
        assertTrue(calls.get(4), calls.get(4).startsWith("onRewardedAdDisplayFailed") && calls.get(4).contains("Invalid Load State"));
        assertTrue(calls.get(5), calls.get(5).contains("No Fill"));
        assertEquals("only the no-fill load reached the exchange", 1, exchange.requests().size());
    }
}
