/*
 * Drives the SDK's fullscreen ad end to end under Robolectric against a local AdServer. run starts
 * the server, initializes the SDK and serves the media, then calls show twice: once with fetchable
 * media and once with media that cannot be fetched. show loads a bid response from bidResponse and
 * builds FullscreenAdActivity itself from the recorded Intent. It then steps the screen through up
 * to four scenes, moving the main looper's clock with idle and pressing controls that click finds
 * in the Compose semantics. The calls field is the shared state: the listener appends to it, and
 * show reads it to tell when loading ended and whether to show.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import io.adn.sdk.internal.domain.management.SdkManager;
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity;
import io.adn.sdk.publisher.AdnAdInfo;
import io.adn.sdk.publisher.AdnAdPlacement;
import io.adn.sdk.publisher.AdnFullscreenAd;
import io.adn.sdk.publisher.AdnFullscreenAdListener;
import io.adn.sdk.publisher.AdnInitializationCallback;
import io.adn.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.jvm.functions.Function0;

/**
 * The ADN SDK's fullscreen ad, as an app shows one: a bid response whose VAST holds a video, an
 * image and an HTML end card, plus a promoted-app card; loaded, shown in the SDK's Activity, played
 * through, skipped, the CTA clicked, closed. Prints the listener calls, the screen's Compose
 * semantics at each scene and the trackers that reached the stand-in ad server; then once more with
 * media that cannot be fetched. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AdnFullscreenExample {

    static {
        // Coroutine delays (close countdowns, store overlay) follow the main looper's clock, which
        // this run advances, instead of the wall clock.
        System.setProperty("kotlinx.coroutines.main.delay", "true");
    }

    /**
     * Listener callbacks in arrival order. show's load wait ends as soon as this list is
     * non-empty, so it must be cleared before each further show, or that wait would end at once on
     * the previous ad's entries.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The server URL is published as a system property before the SDK initializes. The finally
        // block stops the server and clears the property even when a step throws.
        AdServer server = AdServer.start();
        System.setProperty("adn.server.url", server.url());
        try {
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            SdkManager.INSTANCE.initialize(app, new AdnInitializationCallback() {
                @Override public void onInitializationSuccess() { }
                @Override public void onInitializationFailure(String error) { System.out.println("initialize failed: " + error); }
            });
            // Waits up to ten real seconds. On timeout it returns without error, and the run
            // carries on with whatever state the SDK reached.
            idleUntil(SdkManager.INSTANCE::isInitialized, 10_000);
            String base = server.url();
            // The bid responses point their video, image and icon URLs at these paths on the same
            // server.
            server.put("/media/video.mp4", new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
            server.put("/media/image.png", PNG);
            server.put("/media/icon.png", PNG);

            System.out.println("== ad with a video, an image, an HTML end card and a promoted-app card ==");
            show(server, app, bidResponse(base, base + "/media/video.mp4", base + "/media/image.png"));

            System.out.println("== the same ad with media that cannot be fetched ==");
            // Without this clear, the second show's load wait would see the first ad's entries and
            // end immediately.
            calls.clear();
            // Same creatives and trackers, but the video and image URLs leave the server for port
            // 1 on the loopback address. This pass prints what load and the listener report when
            // the media cannot be fetched.
            show(server, app, bidResponse(base, "http://127.0.0.1:1/video.mp4", "http://127.0.0.1:1/image.png"));
        } finally {
            server.stop();
            System.clearProperty("adn.server.url");
        }
    }

    private void show(AdServer server, Activity app, String bidResponse) throws Exception {
        // Count of requests the server already holds, used below as the index where this ad's
        // requests start.
        int before = server.awaitRequests(0, 0).size();
        AdnFullscreenAd ad = SdkManager.INSTANCE.getFullscreenAdInstance(AdnAdPlacement.INTERSTITIAL, app, listener());
        ad.load(bidResponse);
        // Ends on the first listener call, whether onAdLoaded or onAdLoadFailed, or after twenty
        // real seconds.
        idleUntil(() -> !calls.isEmpty(), 20_000);
        System.out.println("load: " + calls);
        // A failed or timed-out load stops here: no screen is opened and no requests are printed.
        if (!calls.contains("onAdLoaded")) return;
        ad.show();
        // show() only asks the host Activity to start the ad screen. Robolectric records that
        // Intent instead of launching it, so the idle lets posted work reach startActivity first.
        // The screen is then built from the Intent and taken through create, start and resume by
        // setup.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<FullscreenAdActivity> screen = Robolectric.buildActivity(FullscreenAdActivity.class, intent).setup();
        // At most four scenes, and the loop stops early once the activity is finishing. Each scene
        // gets 2.5 s to settle, a semantics dump, 15 s for the close or skip delay, then a close
        // press. If close in scene 3 finishes the activity, scene 4 never prints. The CTA is
        // pressed only in scene 2.
        for (int scene = 1; scene <= 4 && !screen.get().isFinishing(); scene++) {
            idle(2_500);
            System.out.println("-- scene " + scene + " on screen:");
            printSemantics(screen.get());
            if (scene == 2 && click(screen.get(), "cta")) System.out.println("   clicked the CTA");
            idle(15_000); // the close (or skip) delay runs out
            if (click(screen.get(), "close")) System.out.println("   clicked close");
        }
        idle(1_000);
        System.out.println("activity finishing: " + screen.get().isFinishing());
        // The lifecycle is taken down by hand through pause, stop and destroy, and the next idle
        // lets anything those steps posted run before the listener log is printed.
        screen.pause().stop().destroy();
        idle(1_000);
        System.out.println("listener: " + calls);
        // Real time, not looper time: tracker requests arrive over HTTP from other threads, so
        // advancing the main looper's clock does not hasten them.
        Thread.sleep(500);
        List<AdServer.Request> requests = server.awaitRequests(0, 0);
        System.out.println("stand-in ad server received:");
        // Starting at before keeps the first pass's requests out of the second pass's list.
        // /diagnostic requests are left out.
        for (AdServer.Request request : requests.subList(before, requests.size())) {
            if (!request.path.startsWith("/diagnostic")) System.out.println("  " + request);
        }
    }

    /**
     * Each callback appends its name, with the error text or the ad info's toString, to calls.
     */
    private AdnFullscreenAdListener listener() {
        return new AdnFullscreenAdListener() {
            @Override public void onAdLoaded() { calls.add("onAdLoaded"); }
            @Override public void onAdLoadFailed(String error) { calls.add("onAdLoadFailed(" + error + ")"); }
            @Override public void onAdImpression(AdnAdInfo adInfo) { calls.add("onAdImpression(" + adInfo + ")"); }
            @Override public void onAdClicked() { calls.add("onAdClicked"); }
            @Override public void onAdDismissed() { calls.add("onAdDismissed"); }
        };
    }

    /**
     * Builds the JSON bid response. adm carries a VAST 4.0 ad with a 5-second linear video, an
     * image companion and an HTML end-card companion, plus impression, start, midpoint, complete
     * and click trackers, all pointing at base. Only videoUrl and imageUrl differ between the two
     * passes.
     */
    private static String bidResponse(String base, String videoUrl, String imageUrl) {
        String vast = "<VAST version=\"4.0\"><Ad id=\"ad-1\"><InLine>"
                + "<Impression>" + base + "/track/impression</Impression>"
                + "<Creatives>"
                + "<Creative id=\"video-1\"><Linear><Duration>00:00:05</Duration><TrackingEvents>"
                + "<Tracking event=\"start\">" + base + "/track/start</Tracking>"
                + "<Tracking event=\"midpoint\">" + base + "/track/midpoint</Tracking>"
                + "<Tracking event=\"complete\">" + base + "/track/complete</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>" + base + "/landing</ClickThrough>"
                + "<ClickTracking>" + base + "/track/click?el=[CLICKELEMENT]</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\">" + videoUrl + "</MediaFile></MediaFiles>"
                + "</Linear></Creative>"
                + "<Creative id=\"image-1\"><CompanionAds><Companion adSlotID=\"banner\">"
                + "<StaticResource creativeType=\"image/png\">" + imageUrl + "</StaticResource>"
                + "<CompanionClickThrough>" + base + "/landing</CompanionClickThrough>"
                + "<CompanionClickTracking>" + base + "/track/click?el=[CLICKELEMENT]</CompanionClickTracking>"
                + "</Companion></CompanionAds></Creative>"
                + "<Creative id=\"html-1\"><CompanionAds><Companion adSlotID=\"end-card\">"
                + "<HTMLResource><![CDATA[<div onclick=\"mraid.open('" + base + "/landing')\">Play now</div>]]></HTMLResource>"
                + "</Companion></CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
        // The other JSON keys, including the adc block and promotedApp, are fixed literals. The
        // promoted app's icon is also served from base, and the whole VAST goes in as one JSON
        // string via quote.
        String json = "{\"id\":\"bid-1\",\"bi\":\"placement-7\",\"price\":1.25,\"crid\":\"cr-9\",\"cid\":\"camp-3\",\"sor\":\"0\","
                + "\"adc\":{\"ece\":\"1\",\"ecdm\":\"1\",\"s\":[{\"cbt\":\"1\",\"cbde\":\"3\"},"
                + "{\"ctabe\":\"1\",\"cbt\":\"2\",\"cbde\":\"2\",\"skbdd\":\"1\"},{\"cbt\":\"0\",\"cbde\":\"1\"}]},"
                + "\"promotedApp\":{\"name\":\"Forest Solitaire\",\"icon\":\"" + base + "/media/icon.png\",\"description\":\"Card game\",\"ctaText\":\"Get it\"},"
                + "\"adm\":" + quote(vast) + "}";
        return json;
    }

    /**
     * Backslashes are escaped before quotes, because the other order would double the backslash
     * just added for each quote. Example: say "hi" becomes "say \"hi\"". Only these two characters
     * are escaped, which is enough for the VAST built here since it holds no newlines or control
     * characters.
     */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- the host's side under Robolectric: time, and the screen's semantics ----

    private static void idle(long millis) {
        // Moves the main looper's clock in 100 ms steps, running what falls due at each step. The
        // 5 ms real sleep between steps lets background threads post their results near the
        // simulated time they belong to. The step count rounds up: 2_500 gives 25 steps, and 150
        // would give 2, that is 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Runs only work already due and never moves the clock, polling every 10 real ms until done
     * holds or timeoutMs passes. A timeout is silent, so callers check the state themselves.
     */
    private static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static SemanticsNode root(Activity activity) {
        // Takes the first Compose root found under the decor view. It returns null when the screen
        // has no Compose content, which printSemantics and click both treat as nothing to do.
        ViewRootForTest compose = find(activity.getWindow().getDecorView());
        // The unmerged tree keeps each node separate, so an icon and the clickable beside it stay
        // distinct nodes, which the sibling rule in click depends on.
        return compose == null ? null : compose.getSemanticsOwner().getUnmergedRootSemanticsNode();
    }

    /**
     * Preorder search: the view itself, then each child in index order, with the first match
     * winning.
     */
    private static ViewRootForTest find(View view) {
        if (view instanceof ViewRootForTest) return (ViewRootForTest) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewRootForTest found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printSemantics(Activity activity) {
        SemanticsNode root = root(activity);
        if (root != null) print(root, "   ");
    }

    /**
     * A node prints only if it has text, a content description or a click action. A node with none
     * of these prints nothing and passes its indent to its children unchanged, so the output nests
     * only under nodes that showed something.
     */
    private static void print(SemanticsNode node, String indent) {
        StringBuilder line = new StringBuilder();
        Object text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        Object desc = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
        if (text != null) line.append(" text=").append(text);
        if (desc != null) line.append(" desc=").append(desc);
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) {
            line.append(node.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled()) ? " [clickable, disabled]" : " [clickable]");
        }
        if (line.length() > 0) System.out.println(indent + line.toString().trim());
        for (SemanticsNode child : node.getChildren()) print(child, line.length() > 0 ? indent + "  " : indent);
    }

    /** Clicks the control described [desc]: the node itself, or for an icon button the clickable after its icon. */
    private static boolean click(Activity activity, String desc) {
        SemanticsNode root = root(activity);
        return root != null && click(root, desc);
    }

    @SuppressWarnings("unchecked")
    private static boolean click(SemanticsNode node, String desc) {
        // Children are walked in order, each searched fully before its next sibling; the node
        // passed in is never matched itself. A child matches when its description's text contains
        // desc, so "close" also matches a longer description. If the match has no click action and
        // a next sibling exists, that sibling is pressed; otherwise the match itself is.
        List<SemanticsNode> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            SemanticsNode child = children.get(i);
            Object d = child.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
            if (d != null && d.toString().contains(desc)) {
                SemanticsNode target = child.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) || i + 1 >= children.size()
                        ? child : children.get(i + 1);
                AccessibilityAction<Function0<Boolean>> action = target.getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getOnClick(), () -> null);
                // A target with no action or marked disabled makes this call return false,
                // skipping this parent's remaining children. The search then goes on with the
                // grandparent's later children.
                if (action == null || action.getAction() == null || target.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled())) return false;
                action.getAction().invoke();
                return true;
            }
            if (click(child, desc)) return true;
        }
        return false;
    }

    /** An 8x8 opaque blue PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR4nGOQqzjxHx9mGBkKAKQrl0FD3zb5AAAAAElFTkSuQmCC");
}
