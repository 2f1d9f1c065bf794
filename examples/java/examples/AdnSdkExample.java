/*
 * Exercises the SDK's public calls in the order an app makes them, under Robolectric against a
 * local AdServer. The sequence is a bid token before initialize, then initialize, publisher
 * signals and other settings, a bid token for every placement, and the debug info. It ends with
 * every request the server received. token turns the callback-based getBidToken into a blocking
 * call: the callbacks complete a CompletableFuture while the test thread keeps running the main
 * looper.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import adn.analytics.Analytics;
import io.adn.sdk.internal.domain.management.SdkManager;
import io.adn.sdk.publisher.AdnAdPlacement;
import io.adn.sdk.publisher.AdnBidTokenCallback;
import io.adn.sdk.publisher.AdnInitializationCallback;
import io.adn.sdk.publisher.AdnMediationType;
import io.adn.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The ADN SDK from its start, as an app uses it: a bid token before initialize, initialize, the
 * settings, a bid token for each placement (printed decoded), the debug info, and what reached the
 * stand-in ad server (diagnostics). Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AdnSdkExample {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        System.setProperty("adn.server.url", server.url());
        try {
            // Its default shared preferences file, named after the package plus _preferences,
            // receives the consent value below. apply updates the in-memory preferences at once,
            // before any SDK call reads them.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The app's consent tool has stored the user's TCF purpose consents.
            activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .edit().putString("IABTCF_PurposeConsents", "1111111111").apply();

            System.out.println("getBidToken(INTERSTITIAL) before initialize:");
            // Whichever callback answers is printed, showing how the SDK responds to a token
            // request before initialization.
            System.out.println("  " + token(AdnAdPlacement.INTERSTITIAL));

            SdkManager.INSTANCE.setIsVerbose(true);
            SdkManager.INSTANCE.initialize(activity, new AdnInitializationCallback() {
                @Override public void onInitializationSuccess() {
                    System.out.println("initialize: onInitializationSuccess");
                }
                @Override public void onInitializationFailure(String error) {
                    System.out.println("initialize: onInitializationFailure " + error);
                }
            });
            // Printed straight after initialize returns, before the main looper has run anything
            // that initialize posted.
            System.out.println("isInitialized: " + SdkManager.INSTANCE.isInitialized());

            // Signals are set twice, first as a JSON string and then as a map; the LinkedHashMap
            // keeps the keys in insertion order.
            SdkManager.INSTANCE.setPublisherSignals("{\"unity_version\":\"2022.3.1f1\",\"game_count\":12,\"level\":\"forest-3\"}");
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("van_user_id", "user-42");
            params.put("is_premium", "yes"); // not a number: the converter reports it, a diagnostic is sent
            SdkManager.INSTANCE.setPublisherSignals(params);
            SdkManager.INSTANCE.setTestMode(true);
            SdkManager.INSTANCE.setAdsMuted(true);
            SdkManager.INSTANCE.setMediationType(AdnMediationType.MAX);
            SdkManager.INSTANCE.setSdkParameter("tcf_mode", "enabled");

            for (AdnAdPlacement placement : AdnAdPlacement.values()) {
                System.out.println("getBidToken(" + placement + "):");
                // (?m) makes ^ match at every line start, so each line of the multi-line result is
                // indented by two spaces.
                System.out.println(token(placement).replaceAll("(?m)^", "  "));
            }

            System.out.println("logSdkDebugInfo():");
            System.out.println(SdkManager.INSTANCE.logSdkDebugInfo().replaceAll("(?m)^", "  "));

            System.out.println("stand-in ad server received:");
            // Unlike the ad runs, no /diagnostic filter is applied, so the diagnostics appear in
            // the output.
            for (AdServer.Request request : server.awaitRequests(3, 10_000)) {
                System.out.println("  " + request);
            }
        } finally {
            server.stop();
            System.clearProperty("adn.server.url");
        }
    }

    /** Asks for a token and returns it decoded: the protobuf as text, or an error token's JSON. */
    private static String token(AdnAdPlacement placement) throws Exception {
        // Success decodes the Base64 token as an AnalyticsData protobuf and prints its text form,
        // minus a leading line that starts with "# ". Failure decodes the error token to a string
        // in the platform's default charset.
        CompletableFuture<String> result = new CompletableFuture<>();
        SdkManager.INSTANCE.getBidToken(placement, new AdnBidTokenCallback() {
            @Override public void onBidTokenSuccess(String bidToken) {
                try {
                    result.complete("onBidTokenSuccess, decoded:\n"
                            + Analytics.AnalyticsData.parseFrom(Base64.decode(bidToken, Base64.DEFAULT)).toString()
                            .replaceFirst("^# .*\\n", "").trim());
                } catch (Exception e) {
                    // A token that does not parse fails the future, so get below throws an
                    // ExecutionException carrying the parse error.
                    result.completeExceptionally(e);
                }
            }
            @Override public void onBidTokenFailure(String errorToken) {
                result.complete("onBidTokenFailure: " + new String(Base64.decode(errorToken, Base64.DEFAULT)));
            }
        });
        // The app's main thread runs meanwhile (Play services answer on it).
        long end = System.currentTimeMillis() + 30_000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The poll gives up silently after 30 real seconds. If neither callback came, get waits
        // one more second and then throws TimeoutException.
        return result.get(1, TimeUnit.SECONDS);
    }
}
