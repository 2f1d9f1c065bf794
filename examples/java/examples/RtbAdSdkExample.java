/*
 * Exercises an ad SDK's banner, native, interstitial and rewarded formats and its MAX mediation
 * adapter in Robolectric, against a local exchange that is told which placements have demand. Each
 * section opens with step, which prints a heading and clears the shared calls list, and every
 * delegate or listener method funnels into call, which appends and prints. await then polls
 * through waitFor, idling the main looper every 20 ms until the step has the wanted number of
 * calls or 5 s pass. Fullscreen and rewarded activities are built by hand from the intents the SDK
 * started. The exchange's recorded hits are printed last, and the endpoint property and test mode
 * are reset in finally.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.RTBSDKMediationAdapter;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.melnoto.exchange.StandInExchange;
import com.melnoto.sdk.RTBBannerAdInteractionDelegate;
import com.melnoto.sdk.RTBBannerAdLoadDelegate;
import com.melnoto.sdk.RTBBannerAdProvider;
import com.melnoto.sdk.RTBBannerBid;
import com.melnoto.sdk.RTBBannerRequestConfiguration;
import com.melnoto.sdk.RTBBannerSize;
import com.melnoto.sdk.RTBBannerView;
import com.melnoto.sdk.RTBBannerViewDelegate;
import com.melnoto.sdk.RTBBidInfo;
import com.melnoto.sdk.RTBDSPDelegate;
import com.melnoto.sdk.RTBFullscreenAd;
import com.melnoto.sdk.RTBFullscreenDelegate;
import com.melnoto.sdk.RTBFullscreenRequestConfiguration;
import com.melnoto.sdk.RTBGender;
import com.melnoto.sdk.RTBNativeAd;
import com.melnoto.sdk.RTBNativeAdInteractionDelegate;
import com.melnoto.sdk.RTBNativeAdLoadDelegate;
import com.melnoto.sdk.RTBNativeAdLoader;
import com.melnoto.sdk.RTBNativeAdRequestConfiguration;
import com.melnoto.sdk.RTBRewardedVideoAd;
import com.melnoto.sdk.RTBRewardedVideoDelegate;
import com.melnoto.sdk.RTBRewardedVideoRequestConfiguration;
import com.melnoto.sdk.RTBSDKManager;
import com.melnoto.sdk.RTBUserTargeting;
import com.melnoto.sdk.dsp.DspLoadDelegate;
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity;
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity;
import com.melnoto.sdk.protocols.RTBBidderExtraInfo;
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol;
import com.melnoto.sdk.util.SdkInitializer;
import com.telralix.solitaireverse.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The RTB ad SDK as an app uses it, against the stand-in exchange on loopback: banners through
 * RTBBannerView (with a DSP's signals), a two-step banner through RTBBannerAdProvider, a native ad, a placement with no
 * bid, interstitials through RTBFullscreenAd, rewarded videos through RTBRewardedVideoAd; then
 * its AppLovin MAX adapter as MAX calls it. Prints each delegate call and the hits the exchange recorded. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class RtbAdSdkExample {
    /**
     * Holds the calls seen since the last step; step clears it and call appends, both synchronized
     * on this example, and await reads its size under the same lock.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The exchange is closed when the try block is left, before finally clears the property
        // and test mode.
        try (StandInExchange exchange = new StandInExchange().start()) {
            // Placement 1001 gets demand at 1.5 and 2001 at 0.8; 9999 never gets any, and the
            // no-buyer steps rely on that.
            exchange.demand(1001, 1.5f);
            exchange.demand(2001, 0.8f);
            // The endpoint property is set before the first SDK object below is built, and it is
            // cleared in finally.
            System.setProperty(SdkInitializer.ENDPOINT_PROPERTY, exchange.endpoint());
            ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            Activity activity = host.get();
            // Test mode stays on for the whole run; the request printout below shows the bid
            // request's test field.
            RTBSDKManager.INSTANCE.setTestModeEnabled(true);

            RTBBannerView banner = new RTBBannerView(activity);
            banner.setBannerSize(RTBBannerSize.banner320x50);
            banner.setDelegate(bannerDelegate());
            // A list with one DSP, whose loadSignals answers at once; see ExampleDsp.
            banner.setDspAdapters(List.of(new ExampleDsp()));
            RTBBannerRequestConfiguration config = new RTBBannerRequestConfiguration(1001, "com.telralix.solitaireverse");
            config.setSellerId("seller-7");
            config.setUserTargeting(new RTBUserTargeting("user-42", null, RTBGender.FEMALE, Arrays.asList("cards", "puzzle"), 1990));
            step("RTBBannerView 320x50, placement 1001");
            banner.load(config);
            // await(1) returns once one call has arrived or 5 s have passed; requests().get(0) is
            // the first request the exchange recorded in this run.
            await(1);
            JSONObject request = new JSONObject(exchange.requests().get(0));
            System.out.println("  exchange saw imp " + request.getJSONArray("imp").get(0) + " user " + request.get("user")
                    + " test " + request.get("test"));
            // Prints ext.signals of the first impression; the path imp[0].ext must exist or
            // getJSONObject throws.
            System.out.println("  DSP signals in the bid request: " + request.getJSONArray("imp").getJSONObject(0).getJSONObject("ext").get("signals"));
            describe(banner);
            step("tap on the banner's link");
            // The banner's first child is a ViewGroup whose first child is the WebView; calling
            // its WebViewClient's shouldOverrideUrlLoading with a landing URL on the exchange acts
            // as a tap on a link.
            WebView web = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, exchange.base() + "/landing?p=1001");
            // A new step was opened for the tap, so await(2) waits for two calls made after it;
            // printStarted then takes the next started intent, if there is one.
            await(2);
            printStarted(activity);

            step("RTBBannerView 300x250, placement 1001");
            // The same view is reloaded at a new size, with a config that has no seller or user
            // targeting.
            banner.setBannerSize(RTBBannerSize.banner300x250);
            banner.load(new RTBBannerRequestConfiguration(1001, "com.telralix.solitaireverse"));
            await(1);
            describe(banner);

            step("RTBBannerAdProvider.loadBannerAd 320x50, placement 1001, then getBannerView");
            // One-element arrays hold results because the anonymous delegates can capture only
            // effectively final locals; bid[0] is written on the delegate's thread and read after
            // await.
            RTBBannerBid[] bid = new RTBBannerBid[1];
            RTBBannerAdProvider.INSTANCE.loadBannerAd(activity, RTBBannerSize.banner320x50,
                    new RTBBannerRequestConfiguration(1001, "com.telralix.solitaireverse"), new RTBBannerAdLoadDelegate() {
                        @Override public void bannerAdDidReceiveAd(RTBBannerBid b) { bid[0] = b; call("bannerAdDidReceiveAd " + b); }
                        @Override public void bannerAdDidFailToReceiveAd(String e) { call("bannerAdDidFailToReceiveAd " + e); }
                    });
            await(1);
            // If no bid arrived within await's 5 s, bid[0] is still null when getBannerView runs.
            View view = RTBBannerAdProvider.INSTANCE.getBannerView(activity, bid[0], new RTBBannerAdInteractionDelegate() {
                @Override public void bannerAdDidRecordClick() { call("bannerAdDidRecordClick"); }
                @Override public void bannerAdDidFailToRender(String e) { call("bannerAdDidFailToRender " + e); }
                @Override public void bannerAdDidPauseForAd() { call("bannerAdDidPauseForAd"); }
                @Override public void bannerAdDidResumeAfterAd() { call("bannerAdDidResumeAfterAd"); }
            });
            System.out.println("  getBannerView: " + view.getClass().getSimpleName() + " " + view.getLayoutParams().width + "x"
                    + view.getLayoutParams().height + "px, showing " + ((ViewGroup) view).getChildAt(0).getClass().getSimpleName());

            step("RTBNativeAdLoader.load, placement 2001, then trackImpression and a click");
            RTBNativeAd[] ad = new RTBNativeAd[1];
            new RTBNativeAdLoader(activity, new RTBNativeAdLoadDelegate() {
                @Override public void nativeAdDidReceiveAd(RTBNativeAd a, RTBBidInfo info, String network) {
                    ad[0] = a;
                    call("nativeAdDidReceiveAd " + a + " " + info + " " + network);
                }
                @Override public void nativeAdDidFailToReceiveAd(String e, String network) { call("nativeAdDidFailToReceiveAd " + e + " " + network); }
            }).load(new RTBNativeAdRequestConfiguration(2001, "com.telralix.solitaireverse"));
            await(1);
            // A container with one TextView showing the ad's title becomes the activity's content
            // before the impression is tracked.
            FrameLayout container = new FrameLayout(activity);
            TextView title = new TextView(activity);
            title.setText(ad[0].getTitle());
            container.addView(title);
            activity.setContentView(container);
            ad[0].setListener(new RTBNativeAdInteractionDelegate() {
                @Override public void nativeAdDidRecordClick(RTBNativeAd a, String network) { call("nativeAdDidRecordClick " + network); }
                @Override public void nativeAdDidPauseForAd(RTBNativeAd a, String network) { call("nativeAdDidPauseForAd " + network); }
                @Override public void nativeAdDidResumeAfterAd(RTBNativeAd a, String network) { call("nativeAdDidResumeAfterAd " + network); }
            });
            // trackImpression gets the container and a list holding the title as the clickable
            // view; the click on the title below is the only interaction.
            ad[0].trackImpression(container, new ArrayList<>(List.of(title)));
            title.performClick();
            // The step already holds nativeAdDidReceiveAd, so await(2) waits for one more call
            // after the click.
            await(2);
            printStarted(activity);
            step("the user comes back from the landing page");
            // Focus is taken from the host window and given back on the same controller; await(1)
            // waits for one call in this new step.
            host.windowFocusChanged(false).windowFocusChanged(true);
            await(1);

            step("RTBBannerView 320x50, placement 9999 (no buyer)");
            banner.setBannerSize(RTBBannerSize.banner320x50);
            // Placement 9999 has no demand at the exchange; whichever banner delegate method runs
            // is printed by call.
            banner.load(new RTBBannerRequestConfiguration(9999, "com.telralix.solitaireverse"));
            await(1);

            interstitial(activity, exchange);
            rewarded(activity, exchange);
            maxAdapter(activity, exchange);

            // Waits until the exchange has recorded at least 51 hits or 5 s have passed, then
            // prints all it holds; waitFor does not throw on timeout, so fewer may print.
            waitFor(() -> exchange.hits().size() >= 51);
            System.out.println("Hits recorded by the stand-in exchange:");
            for (String hit : exchange.hits()) System.out.println("  " + hit);
        } finally {
            // Runs after the exchange is closed and also on failure, so neither the property nor
            // test mode carries into later tests in the same JVM.
            System.clearProperty(SdkInitializer.ENDPOINT_PROPERTY);
            RTBSDKManager.INSTANCE.setTestModeEnabled(false);
        }
    }

    /** Load, show, the close button after its delay, a click, close; then a forced close button; then no bid. */
    private void interstitial(Activity activity, StandInExchange exchange) throws Exception {
        // Placement 3001 gets a close delay of 1, and 3002 also sets customClose; both are set on
        // the Demand objects that demand returns, before any load.
        exchange.demand(3001, 2f).closeDelay = 1;
        StandInExchange.Demand custom = exchange.demand(3002, 2f);
        custom.customClose = true;
        custom.closeDelay = 1;
        RTBFullscreenAd ad = new RTBFullscreenAd(activity);
        ad.setDelegate(new RTBFullscreenDelegate() {
            @Override public void fullscreenAdDidReceiveAd(RTBFullscreenAd a, RTBBidInfo info, String network) { call("fullscreenAdDidReceiveAd " + info + " " + network); }
            @Override public void fullscreenAdDidFailToReceiveAd(RTBFullscreenAd a, String error, String network) { call("fullscreenAdDidFailToReceiveAd " + error + " " + network); }
            @Override public void fullscreenAdDidRecordClick(RTBFullscreenAd a, String network) { call("fullscreenAdDidRecordClick " + network); }
            @Override public void fullscreenAdDidPauseForAd(RTBFullscreenAd a, String network) { call("fullscreenAdDidPauseForAd " + network); }
            @Override public void fullscreenAdDidResumeAfterAd(RTBFullscreenAd a, String network) { call("fullscreenAdDidResumeAfterAd " + network); }
        });

        step("RTBFullscreenAd.load, placement 3001 (close button after 1 s), then show");
        // load's return value is printed as it is, and await(1) waits for the first delegate call
        // of the step.
        System.out.println("  load: " + ad.load(new RTBFullscreenRequestConfiguration(3001, "com.telralix.solitaireverse", false)));
        await(1);
        System.out.println("  show: " + ad.show(activity));
        // show only asks for an activity; startFullscreen builds RTBFullscreenActivity from the
        // next started intent, so show must come first.
        Activity fullscreen = startFullscreen(activity);
        // fullscreenAdDidReceiveAd is already counted, so await(2) waits for one more call after
        // show.
        await(2);
        View close = fullscreen.findViewById(R.id.closeButton);
        // Read right after setup, before any looper time has passed for the delay; waitFor then
        // idles the main looper until the button shows or 5 s pass.
        System.out.println("  close button visible at once: " + (close.getVisibility() == View.VISIBLE));
        waitFor(() -> close.getVisibility() == View.VISIBLE);
        System.out.println("  close button visible after its delay: " + (close.getVisibility() == View.VISIBLE));
        step("tap on the interstitial's link, then on the close button");
        // The WebView is the first child of the bannerFrame view in the fullscreen layout.
        WebView web = (WebView) ((ViewGroup) fullscreen.findViewById(R.id.bannerFrame)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, exchange.base() + "/landing?p=3001");
        await(1);
        printStarted(activity);
        // The link tap in this step needed one call, so await(2) waits for one more after the
        // close click.
        close.performClick();
        await(2);
        System.out.println("  fullscreen activity finishing: " + fullscreen.isFinishing());

        step("load, placement 3002 (the creative closes itself) with forceCloseButtonForMraid, then show");
        // The third argument is true here, which the step's heading calls
        // forceCloseButtonForMraid.
        System.out.println("  load: " + ad.load(new RTBFullscreenRequestConfiguration(3002, "com.telralix.solitaireverse", true)));
        await(1);
        System.out.println("  show: " + ad.show(activity));
        Activity forced = startFullscreen(activity);
        View forcedClose = forced.findViewById(R.id.closeButton);
        // No await follows startFullscreen here; the poll for the close button alone drives the
        // looper.
        waitFor(() -> forcedClose.getVisibility() == View.VISIBLE);
        System.out.println("  native close button visible after its delay: " + (forcedClose.getVisibility() == View.VISIBLE));
        step("the creative calls mraid.close()");
        WebView forcedWeb = (WebView) ((ViewGroup) forced.findViewById(R.id.bannerFrame)).getChildAt(0);
        shadowOf(forcedWeb).getWebViewClient().shouldOverrideUrlLoading(forcedWeb, "mraid://close");
        await(1);

        step("load, placement 9999 (no buyer), then show");
        // The same ad object is reused for a placement with no demand; show is still called and
        // its result printed.
        System.out.println("  load: " + ad.load(new RTBFullscreenRequestConfiguration(9999, "com.telralix.solitaireverse", false)));
        await(1);
        System.out.println("  show: " + ad.show(activity));
    }

    /** Load, show, the video to its end, the reward, close; muteOnStart; no bid; media that cannot be fetched. */
    private void rewarded(Activity activity, StandInExchange exchange) throws Exception {
        // The device's decoder: every cached video plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // 4001 has demand at 3, and 4002 has demand with mediaMissing set, which the last loop
        // uses.
        exchange.demand(4001, 3f);
        exchange.demand(4002, 3f).mediaMissing = true;
        RTBRewardedVideoAd ad = new RTBRewardedVideoAd(activity);
        ad.setDelegate(new RTBRewardedVideoDelegate() {
            @Override public void rewardedVideoAdDidReceiveAd(RTBRewardedVideoAd a, RTBBidInfo info, String network) { call("rewardedVideoAdDidReceiveAd " + info + " " + network); }
            @Override public void rewardedVideoAdDidFailToReceiveAd(RTBRewardedVideoAd a, String error, String network) { call("rewardedVideoAdDidFailToReceiveAd " + error + " " + network); }
            @Override public void rewardedVideoAdDidRecordClick(RTBRewardedVideoAd a, String network) { call("rewardedVideoAdDidRecordClick " + network); }
            @Override public void rewardedVideoAdDidPauseForAd(RTBRewardedVideoAd a, String network) { call("rewardedVideoAdDidPauseForAd " + network); }
            @Override public void rewardedVideoAdDidResumeAfterAd(RTBRewardedVideoAd a, String network) { call("rewardedVideoAdDidResumeAfterAd " + network); }
            @Override public void rewardedVideoAdDidReceiveReward(RTBRewardedVideoAd a, String network) { call("rewardedVideoAdDidReceiveReward " + network); }
        });
        // Two rounds run on one ad object, first with muteOnStart false and then true; the volume
        // print shows the flag's effect.
        for (boolean mute : new boolean[] {false, true}) {
            step("RTBRewardedVideoAd.load, placement 4001, muteOnStart " + mute + ", then show");
            System.out.println("  load: " + ad.load(new RTBRewardedVideoRequestConfiguration(4001, "com.telralix.solitaireverse", mute)));
            await(1);
            System.out.println("  show: " + ad.show(activity));
            // getNextStartedActivity takes the intent that show started, and the activity is built
            // from it and set up by hand.
            Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            ActivityController<VastRewardedActivity> controller = Robolectric.buildActivity(VastRewardedActivity.class, intent).setup();
            VastRewardedActivity video = controller.get();
            await(2);
            // 1500 ms of main-looper time is half of the 3000 ms each video reports, so the back
            // press that follows comes mid-video, and its return value is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            MediaPlayer player = video.getViewController().getVideoPlayer().getMediaPlayer();
            System.out.println("  playing " + player.isPlaying() + ", volume " + shadowOf(player).getLeftVolume()
                    + ", back pressed before the end closes: " + video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            // Only the unmuted round taps the video surface; the step then needs three calls in
            // all, and printStarted takes any intent the tap started.
            if (!mute) {
                video.getViewController().getVideoPlayer().getVideoLayout().getSurface().performClick();
                await(3);
                printStarted(activity);
            }
            // The two idleFor calls add up to 4100 ms, past the 3000 ms video; 3100 ms more, 7200
            // in all, covers the end card's countdown before the close button is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            System.out.println("  video ended; end card shown: " + video.getHasEndCard());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            System.out.println("  close button after the end card's countdown: "
                    + (video.getViewController().getVideoPlayer().getVideoLayout().getTopProgress().getCloseButton().getVisibility() == View.VISIBLE));
            System.out.println("  back pressed: " + video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            System.out.println("  activity finishing: " + video.isFinishing());
            // The activity is paused, stopped and destroyed before the next round builds a new
            // one.
            controller.pause().stop().destroy();
        }
        // Two failure cases on the same ad: 9999 has no demand, and 4002's media is marked
        // missing; each waits for one call and prints what show returns.
        for (int placement : new int[] {9999, 4002}) {
            step("RTBRewardedVideoAd.load, placement " + placement + (placement == 9999 ? " (no buyer)" : " (its media cannot be fetched)"));
            ad.load(new RTBRewardedVideoRequestConfiguration(placement, "com.telralix.solitaireverse", false));
            await(1);
            System.out.println("  show: " + ad.show(activity));
        }
    }

    /** MAX's part: the adapter built with an AppLovinSdk, and MAX's calls with its parameters. */
    private void maxAdapter(Activity activity, StandInExchange exchange) throws Exception {
        // The adapter is built from the AppLovinSdk instance for this activity.
        RTBSDKMediationAdapter adapter = new RTBSDKMediationAdapter(AppLovinSdk.getInstance(activity));
        // One dynamic proxy serves as all five listener types and is cast to whichever one each
        // call needs.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                MaxAdViewAdapterListener.class, MaxInterstitialAdapterListener.class, MaxRewardedAdapterListener.class,
                MaxNativeAdAdapterListener.class, MaxAdapter.OnCompletionListener.class}, (proxy, method, args) -> {
                    // Object methods such as toString, equals and hashCode are answered by this
                    // example object; other methods keep a MaxNativeAd or View first argument in
                    // nativeAd or adView, log the call and return null.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    if (args != null && args.length > 0 && args[0] instanceof MaxNativeAd) nativeAd = (MaxNativeAd) args[0];
                    if (args != null && args.length > 0 && args[0] instanceof View) adView = (View) args[0];
                    call("MAX listener " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    return null;
                });
        step("MAX: initialize, versions");
        // initialize gets placement 0 with the age-restricted flag true; the print that follows
        // reads the child-directed flag the SDK manager reports afterwards.
        adapter.initialize(new MaxParams("0", true), activity, (MaxAdapter.OnCompletionListener) listener);
        System.out.println("  sdk " + adapter.getSdkVersion() + ", adapter " + adapter.getAdapterVersion() + ", child-directed "
                + RTBSDKManager.INSTANCE.isChildDirected());
        // Each ad-view format loads placement 1001; adView holds the last View a listener call
        // received, and its layout size is printed.
        for (MaxAdFormat format : new MaxAdFormat[] {MaxAdFormat.BANNER, MaxAdFormat.MREC, MaxAdFormat.LEADER}) {
            step("MAX: loadAdViewAd " + format.getLabel() + ", placement 1001");
            adapter.loadAdViewAd(new MaxParams("1001", false), format, activity, (MaxAdViewAdapterListener) listener);
            await(1);
            System.out.println("  ad view " + adView.getLayoutParams().width + "x" + adView.getLayoutParams().height + " px");
        }
        step("MAX: loadInterstitialAd, placement 3001, then showInterstitialAd");
        adapter.loadInterstitialAd(new MaxParams("3001", false), activity, (MaxInterstitialAdapterListener) listener);
        await(1);
        adapter.showInterstitialAd(new MaxParams("3001", false), activity, (MaxInterstitialAdapterListener) listener);
        // As in interstitial, startFullscreen builds the activity that show started, which
        // onBackPressed then closes; await(3) waits for three calls in the step.
        Activity fullscreen = startFullscreen(activity);
        await(2);
        fullscreen.onBackPressed();
        await(3);
        step("MAX: loadRewardedAd, placement 4001, then showRewardedAd");
        adapter.loadRewardedAd(new MaxParams("4001", false), activity, (MaxRewardedAdapterListener) listener);
        await(1);
        adapter.showRewardedAd(new MaxParams("4001", false), activity, (MaxRewardedAdapterListener) listener);
        // The rewarded activity is built from the next started intent; the media info set in
        // rewarded still applies, so 4100 ms on the main looper runs the 3000 ms video past its
        // end before back is pressed.
        VastRewardedActivity video = Robolectric.buildActivity(VastRewardedActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(4);
        step("MAX: loadNativeAd, placement 2001, then MAX binds its views");
        adapter.loadNativeAd(new MaxParams("2001", false), activity, (MaxNativeAdAdapterListener) listener);
        await(1);
        // nativeAd is the MaxNativeAd the proxy kept from the load's listener call.
        FrameLayout container = new FrameLayout(activity);
        TextView title = new TextView(activity);
        container.addView(title);
        System.out.println("  title " + nativeAd.getTitle() + ", body " + nativeAd.getBody() + ", call to action " + nativeAd.getCallToAction()
                + ", icon " + (nativeAd.getIcon() != null) + ", media view " + (nativeAd.getMediaView() != null));
        // prepareForInteraction gets the title as the only clickable view, and the click on it is
        // awaited as part of three calls in this step.
        nativeAd.prepareForInteraction(new ArrayList<>(List.of(title)), container);
        title.performClick();
        await(3);
        step("MAX: loadAdViewAd BANNER with a bad placement id, then one with no fill");
        // 12ab is not a number, and 9999 has no demand; both loads are sent before waiting, so
        // await(2) waits for two calls in whatever order they arrive.
        adapter.loadAdViewAd(new MaxParams("12ab", false), MaxAdFormat.BANNER, activity, (MaxAdViewAdapterListener) listener);
        adapter.loadAdViewAd(new MaxParams("9999", false), MaxAdFormat.BANNER, activity, (MaxAdViewAdapterListener) listener);
        await(2);
    }

    /**
     * Set only by the proxy listener in maxAdapter, and read there after await.
     */
    private MaxNativeAd nativeAd;
    private View adView;

    /** MAX's parameters for one call: the placement, app_id, sellerId and bidFloor. */
    private static class MaxParams implements MaxAdapterResponseParameters, MaxAdapterInitializationParameters {
        private final String placement;
        private final Boolean ageRestricted;
        private final Bundle server = new Bundle();
        private final Bundle custom = new Bundle();

        /**
         * Every instance carries the same app_id in its server bundle and the same sellerId and
         * bidFloor 0.5 in its custom bundle; only the placement and the age flag vary.
         */
        MaxParams(String placement, Boolean ageRestricted) {
            this.placement = placement;
            this.ageRestricted = ageRestricted;
            server.putString("app_id", "com.telralix.solitaireverse");
            custom.putString("sellerId", "seller-7");
            custom.putFloat("bidFloor", 0.5f);
        }

        @Override public String getThirdPartyAdPlacementId() { return placement; }
        @Override public String getBidResponse() { return null; }
        @Override public long getBidExpirationMillis() { return 0; }
        @Override public String getAdUnitId() { return "max-ad-unit"; }
        @Override public Map<String, Object> getLocalExtraParameters() { return Map.of(); }
        @Override public Bundle getServerParameters() { return server; }
        @Override public Bundle getCustomParameters() { return custom; }
        /**
         * Consent is always true, do-not-sell always false and testing always true; the age flag
         * is the only one taken from the constructor.
         */
        @Override public Boolean hasUserConsent() { return true; }
        @Override public Boolean isAgeRestrictedUser() { return ageRestricted; }
        @Override public Boolean isDoNotSell() { return false; }
        @Override public String getConsentString() { return null; }
        @Override public boolean isTesting() { return true; }
    }

    /** Starts the activity that show() asked for, as Android would. */
    private static Activity startFullscreen(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each show yields one intent to
        // read; the close delay prints -1 and the forced flag prints false when those extras are
        // absent.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("  started " + intent.getComponent().getShortClassName() + " with close delay "
                + intent.getIntExtra("Close_button_delay", -1) + " s, forced close button "
                + intent.getBooleanExtra("Force_native_close_button", false));
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(RTBFullscreenActivity.class, intent).setup().get();
    }

    /**
     * Every banner view delegate method only forwards its name and arguments to call.
     */
    private RTBBannerViewDelegate bannerDelegate() {
        return new RTBBannerViewDelegate() {
            @Override public void bannerViewDidReceiveAd(RTBBannerView v, RTBBidInfo info, String network) { call("bannerViewDidReceiveAd " + info + " " + network); }
            @Override public void bannerViewDidFailToReceiveAd(RTBBannerView v, String error, String network) { call("bannerViewDidFailToReceiveAd " + error + " " + network); }
            @Override public void bannerViewDidRecordClick(RTBBannerView v, String network) { call("bannerViewDidRecordClick " + network); }
            @Override public void bannerViewDidPauseForAd(RTBBannerView v, String network) { call("bannerViewDidPauseForAd " + network); }
            @Override public void bannerViewDidResumeAfterAd(RTBBannerView v, String network) { call("bannerViewDidResumeAfterAd " + network); }
            @Override public void bannerViewDidFailToRender(String error, String network) { call("bannerViewDidFailToRender " + error + " " + network); }
        };
    }

    /** A small DSP handed to the banner: it answers its signal at once; its bidder does not bid here. */
    private static class ExampleDsp implements RTBDSPBannerProtocol {
        /**
         * Set by setSignalsDelegate, which must run before loadSignals.
         */
        private RTBDSPDelegate delegate;

        @Override public void setSignalsDelegate(RTBDSPDelegate delegate) { this.delegate = delegate; }
        /**
         * Answers synchronously, inside the loadSignals call, with one signal entry.
         */
        @Override public void loadSignals() { delegate.didCollectSignals(this, Map.of("example_dsp_token", "edsp-7f3a")); }
        @Override public String getBidderName() { return "example-dsp"; }
        /**
         * Ad delegates are ignored and renderCreative returns null, so this DSP renders nothing
         * and only its signals take part.
         */
        @Override public void setAdDelegate(DspLoadDelegate delegate) { }
        @Override public View renderCreative(String markup, RTBBidderExtraInfo extraInfo) { return null; }
    }

    /**
     * Opens a step: the calls list is emptied, so await counts only the calls made after this
     * point.
     */
    private synchronized void step(String text) {
        calls.clear();
        System.out.println(text);
    }

    /** A delegate or listener call; load callbacks come from the SDK's own threads. */
    private synchronized void call(String text) {
        calls.add(text);
        System.out.println("  " + text);
    }

    private void describe(RTBBannerView banner) {
        // The banner's first child must be a ViewGroup; the print shows its class and that of its
        // own first child, next to the banner's layout size in px.
        View child = banner.getChildAt(0);
        System.out.println("  banner view " + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height
                + "px holds " + child.getClass().getSimpleName() + " with " + ((ViewGroup) child).getChildAt(0).getClass().getSimpleName());
    }

    private static void printStarted(Activity activity) {
        // Consumes the next started intent and prints nothing when none has been started since the
        // last read.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("  opened: " + (intent == null ? "nothing" : intent.getAction() + " " + intent.getData()));
    }

    /** Runs the main looper until count delegate calls came in this step. */
    private void await(int count) throws InterruptedException {
        // The count is cumulative since the last step: after step, load and await(1), a later
        // await(2) in the same step waits for just one more call.
        waitFor(() -> {
            synchronized (this) {
                return calls.size() >= count;
            }
        });
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 5 s deadline is wall time; when it passes the loop just ends, so callers go on
        // whether or not done became true.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each round runs every main-looper task that is due now, then sleeps 20 ms so the
            // SDK's other threads can deliver.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
