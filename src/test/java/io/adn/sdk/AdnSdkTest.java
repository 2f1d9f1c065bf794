/*
 * Tests SdkManager.INSTANCE, a singleton whose state carries over between tests. The first test
 * checks that settings made before and after initialize appear in logSdkDebugInfo. The second
 * reads Base64 bid tokens through AnalyticsData.parseFrom to check signals and per-placement
 * counters, and checks the diagnostic request sent to a local AdServer. The third uses a
 * BidTokenHandler with a fresh SdkInitializer to get an error token. Verbose mode is switched off
 * again at the end of each test that turns it on.
 */
package io.adn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import adn.analytics.Analytics.AnalyticsData;
import io.adn.sdk.internal.domain.handler.BidTokenHandler;
import io.adn.sdk.internal.domain.management.SdkInitializer;
import io.adn.sdk.internal.domain.management.SdkManager;
import io.adn.sdk.publisher.AdnAdPlacement;
import io.adn.sdk.publisher.AdnBidTokenCallback;
import io.adn.sdk.publisher.AdnInitializationCallback;
import io.adn.sdk.publisher.AdnMediationType;
import io.adn.stub.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The SDK from SdkManager: initialize with the settings, and bid tokens. */
@RunWith(RobolectricTestRunner.class)
public class AdnSdkTest {

    @Test
    public void initializeKeepsSettingsSetBeforeAndAfter() {
        // Test mode is set before initialize and the other settings after it, and all of them must
        // appear in the debug info.
        SdkManager.INSTANCE.setTestMode(true);
        StringBuilder calls = new StringBuilder();
        SdkManager.INSTANCE.initialize(RuntimeEnvironment.getApplication(), new AdnInitializationCallback() {
            @Override public void onInitializationSuccess() { calls.append("success"); }
            @Override public void onInitializationFailure(String error) { calls.append("failure ").append(error); }
        });
        SdkManager.INSTANCE.setAdsMuted(true);
        SdkManager.INSTANCE.setMediationType(AdnMediationType.LEVELPLAY);
        SdkManager.INSTANCE.setSdkParameter("tcf_mode", "disabled_with_consent");
        SdkManager.INSTANCE.setIsVerbose(true);

        // No looper is run here, so the success callback must already have been called by the time
        // initialize returned.
        assertEquals("success", calls.toString());
        String info = SdkManager.INSTANCE.logSdkDebugInfo();
        assertTrue(info, info.contains("initialized: true"));
        assertTrue(info, info.contains("test_mode: true"));
        assertTrue(info, info.contains("ads_muted: true"));
        assertTrue(info, info.contains("mediation_type: levelplay"));
        assertTrue(info, info.contains("tcf_mode: disabled_with_consent"));
        assertTrue(info, info.contains("verbose: true"));
        SdkManager.INSTANCE.setIsVerbose(false);
    }

    @Test
    public void bidTokenCarriesSignalsAndCountsPerPlacement() throws Exception {
        AdServer server = AdServer.start();
        // This property points the SDK at the local AdServer, and the finally block clears it
        // again.
        System.setProperty("adn.server.url", server.url());
        try {
            SdkManager.INSTANCE.setIsVerbose(true); // diagnostics on for this session
            SdkManager.INSTANCE.initialize(RuntimeEnvironment.getApplication(), new AdnInitializationCallback() {
                @Override public void onInitializationSuccess() { }
                @Override public void onInitializationFailure(String error) { }
            });
            SdkManager.INSTANCE.setSdkParameter("tcf_mode", "disabled_with_consent");
            SdkManager.INSTANCE.setTestMode(true);
            // The JSON string supplies unity_version, game_count 3 and level. The map calls that
            // follow replace only the map signals.
            SdkManager.INSTANCE.setPublisherSignals("{\"unity_version\":\"6000.0\",\"game_count\":3,\"level\":\"a\"}");
            SdkManager.INSTANCE.setPublisherSignals(Collections.singletonMap("stale", "x"));
            Map<String, Object> params = new HashMap<>(); // replaces the map before; a null value is dropped
            params.put("game_count", "many");
            params.put("note", null);
            SdkManager.INSTANCE.setPublisherSignals(params);

            // Three tokens are requested in order: two rewarded and then one native.
            AnalyticsData first = AnalyticsData.parseFrom(Base64.decode(token(AdnAdPlacement.REWARDED), Base64.DEFAULT));
            AnalyticsData second = AnalyticsData.parseFrom(Base64.decode(token(AdnAdPlacement.REWARDED), Base64.DEFAULT));
            AnalyticsData other = AnalyticsData.parseFrom(Base64.decode(token(AdnAdPlacement.NATIVE), Base64.DEFAULT));

            // The placement index rises by one for each token of the same placement, while the
            // global index counts every token. So the native token is two above the first, and its
            // own index is 1.
            assertEquals(first.getTokenIndex() + 1, second.getTokenIndex());
            assertEquals(first.getGlobalTokenIndex() + 2, other.getGlobalTokenIndex());
            assertEquals(1, other.getTokenIndex());
            // Test mode turned on after initialize still shows in the token as 1.
            assertEquals(1, first.getTestMode());
            assertEquals("4.27.0", first.getSdkVersion());
            assertEquals("6000.0", first.getUnityVersion());
            assertEquals(0, first.getGameCount()); // the map's "many" replaced 3, and is no number
            // Only level ends up in extra signals: unity_version has its own field, "stale" was
            // replaced and the null "note" was dropped.
            assertEquals("{\"level\":\"a\"}", first.getExtraSignals());
            // A tcf_mode of disabled_with_consent shows in the token as ads consent 1.
            assertEquals(1, first.getAdsConsentGiven());
            assertTrue(first.getNativeSessionCountSinceInstallV2() >= 1);
            assertTrue(!first.getNativeAppOpenDateV2().isEmpty());

            // The non-numeric game_count sends one report to /diagnostic, within 10 s, while the
            // token itself still succeeds.
            List<AdServer.Request> sent = server.awaitRequests(1, 10_000);
            assertEquals("/diagnostic", sent.get(0).path);
            JSONObject body = new JSONObject(sent.get(0).body);
            assertEquals("token_generation_failure", body.getString("event_name"));
            assertEquals("ProtoFieldConversionError", body.getJSONObject("bid_events").getString("error_name"));
        } finally {
            SdkManager.INSTANCE.setIsVerbose(false);
            server.stop();
            System.clearProperty("adn.server.url");
        }
    }

    @Test
    public void tokenBeforeInitializeIsAnErrorToken() throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The SdkInitializer here was never initialized, so the failure callback returns an error
        // token that is Base64 of JSON, not of AnalyticsData.
        new BidTokenHandler(AdnAdPlacement.INTERSTITIAL, callback(result), new SdkInitializer()).fetch();
        JSONObject error = new JSONObject(new String(Base64.decode(result.get(1, TimeUnit.SECONDS), Base64.DEFAULT)));
        assertEquals("failure", lastKind);
        assertEquals("SdkNotInitialized", error.getString("token_error"));
        assertEquals("4.27.0", error.getString("sdk_version"));
    }

    /**
     * Records which callback ran last. It is read only after the future has completed.
     */
    private String lastKind;

    private AdnBidTokenCallback callback(CompletableFuture<String> result) {
        return new AdnBidTokenCallback() {
            @Override public void onBidTokenSuccess(String bidToken) { lastKind = "success"; result.complete(bidToken); }
            @Override public void onBidTokenFailure(String errorToken) { lastKind = "failure"; result.complete(errorToken); }
        };
    }

    /** A token for the placement; the main thread runs meanwhile, as Play services answer on it. */
    private String token(AdnAdPlacement placement) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        SdkManager.INSTANCE.getBidToken(placement, callback(result));
        // The main looper runs every 10 ms for up to 30 s. The get afterwards waits at most one
        // more second and throws a TimeoutException if there is still no token.
        long end = System.currentTimeMillis() + 30_000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String token = result.get(1, TimeUnit.SECONDS);
        assertEquals("success", lastKind);
        return token;
    }
}
