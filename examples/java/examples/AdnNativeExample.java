/*
 * Loads two native ads through the SDK, a video and an image, from bid responses built by bid, and
 * puts their media views in a vertical LinearLayout. It then presses controls found by exact
 * content description in each media view's Compose semantics. The ads' listeners and in-app
 * browser callbacks append to the shared calls list, and its size marks progress for every wait.
 * After the presses and a click on the image, the run prints the log, the non-diagnostic requests
 * and the OM sessions. It then loads the video ad again and prints the first session once more.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import com.iab.omid.library.odeeoio.adsession.AdSession;

import io.adn.sdk.internal.domain.management.SdkManager;
import io.adn.sdk.publisher.AdnAdInfo;
import io.adn.sdk.publisher.AdnInitializationCallback;
import io.adn.sdk.publisher.AdnNativeAd;
import io.adn.sdk.publisher.AdnNativeAdListener;
import io.adn.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.jvm.functions.Function0;

/**
 * The ADN SDK's native ads, as an app shows them: a video ad and an image ad loaded from bid
 * responses, their media views put in an Activity's layout; visibility, impression, mute and play,
 * and a click opening the link through the app's in-app browser launcher. Prints the listener calls,
 * the media's Compose semantics, the trackers that reached the stand-in ad server and the ads' OM
 * sessions (stand-in OM SDK), the video's finished by loading that ad again. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AdnNativeExample {

    static {
        System.setProperty("kotlinx.coroutines.main.delay", "true");
    }

    /**
     * Shared by both ads, with each entry prefixed by the ad's name. The waits in load and in the
     * reload watch its size, not its contents.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        System.setProperty("adn.server.url", server.url());
        try {
            ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
            SdkManager.INSTANCE.initialize(activity, new AdnInitializationCallback() {
                @Override public void onInitializationSuccess() { }
                @Override public void onInitializationFailure(String error) { System.out.println("initialize failed: " + error); }
            });
            idleUntil(SdkManager.INSTANCE::isInitialized);
            String base = server.url();
            server.put("/media/video.mp4", new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
            server.put("/media/image.png", PNG);

            // Video creative with mute, unmute, pause and resume trackers and a click-through, but
            // no ClickTracking. The impression tracker and the verification script come from bid.
            String videoBid = bid(base, "<Creative id=\"v\"><Linear><TrackingEvents>"
                    + "<Tracking event=\"mute\">" + base + "/track/mute</Tracking><Tracking event=\"unmute\">" + base + "/track/unmute</Tracking>"
                    + "<Tracking event=\"pause\">" + base + "/track/pause</Tracking><Tracking event=\"resume\">" + base + "/track/resume</Tracking>"
                    + "</TrackingEvents><VideoClicks><ClickThrough>" + base + "/landing/video</ClickThrough></VideoClicks>"
                    + "<MediaFiles><MediaFile delivery=\"progressive\">" + base + "/media/video.mp4</MediaFile></MediaFiles></Linear></Creative>");
            // The loads run one after the other, each waiting for its ad's first listener call, so
            // the log starts with the video's load result.
            AdnNativeAd video = load(activity, "video", videoBid);
            AdnNativeAd image = load(activity, "image", bid(base, "<Creative id=\"i\"><CompanionAds><Companion>"
                    + "<StaticResource>" + base + "/media/image.png</StaticResource>"
                    + "<CompanionClickThrough>" + base + "/landing/image</CompanionClickThrough>"
                    + "<CompanionClickTracking>" + base + "/track/click?el=[CLICKELEMENT]</CompanionClickTracking>"
                    + "</Companion></CompanionAds></Creative>"));

            // Both media views get full width and a 300 px height, video above image. This is also
            // the order that roots, printSemantics and clickMedia see.
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(video.getMediaView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
            layout.addView(image.getMediaView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
            activity.setContentView(layout);
            // Two simulated seconds let the media views lay out and compose before the tree is
            // read.
            idle(2_000);
            System.out.println("on screen:");
            printSemantics(activity);
            // Each control is looked up afresh after the previous press and its 500 ms. The search
            // covers both media views and takes the first exact match, and a control that is not
            // found is skipped without output.
            for (String control : new String[] {"play", "unmute", "pause"}) {
                if (click(activity, control)) System.out.println("clicked " + control);
                idle(500);
            }
            System.out.println("on screen:");
            printSemantics(activity);
            // Index 1 is the second Compose root in layout order, the image's media view.
            if (clickMedia(activity, 1)) System.out.println("clicked the image");
            idle(1_000);
            System.out.println("listener: " + calls);
            // Real time for tracker requests sent over HTTP from other threads.
            Thread.sleep(500);
            System.out.println("stand-in ad server received:");
            // Every request since the server started, both ads together, except /diagnostic ones.
            for (AdServer.Request request : server.awaitRequests(0, 0)) {
                if (!request.path.startsWith("/diagnostic")) System.out.println("  " + request);
            }
            List<AdSession> sessions = AdSession.takeSessions();
            System.out.println("OM sessions:");
            // The loopback host and port are cut out so the printout does not depend on the port
            // the server got.
            for (AdSession session : sessions) System.out.println("  " + session.toString().replaceAll("http://127.0.0.1:\\d+", ""));
            // The reload waits for the log to grow past its current size. sessions.get(0) below
            // throws if no session was taken above.
            int loads = calls.size();
            video.load(videoBid);
            idleUntil(() -> calls.size() > loads);
            System.out.println("the video ad loaded again; its first OM session:");
            // Prints an entry of the list taken before the reload, so this shows that same session
            // object after the second load.
            System.out.println("  " + sessions.get(0).toString().replaceAll("http://127.0.0.1:\\d+", ""));
        } finally {
            server.stop();
            System.clearProperty("adn.server.url");
        }
    }

    /**
     * The browser callback records the URL with host and port removed and returns true. After
     * load, the method waits up to twenty real seconds for any new log entry, whichever ad wrote
     * it.
     */
    private AdnNativeAd load(Activity activity, String name, String bidResponse) throws InterruptedException {
        AdnNativeAd ad = SdkManager.INSTANCE.getNativeAdInstance(activity, new AdnNativeAdListener() {
            @Override public void onAdLoaded() { calls.add(name + ": onAdLoaded"); }
            @Override public void onAdLoadFailed(String error) { calls.add(name + ": onAdLoadFailed(" + error + ")"); }
            @Override public void onAdImpression(AdnAdInfo adInfo) { calls.add(name + ": onAdImpression(" + adInfo + ")"); }
            @Override public void onAdClicked() { calls.add(name + ": onAdClicked"); }
        }, url -> {
            calls.add(name + ": in-app browser opens " + url.replaceAll("http://127.0.0.1:\\d+", ""));
            return true;
        });
        int before = calls.size();
        ad.load(bidResponse);
        idleUntil(() -> calls.size() > before);
        return ad;
    }

    /**
     * Wraps creative in a VAST 4.0 InLine ad with an impression tracker and one verification
     * script, and puts it as adm in a JSON bid. Only double quotes are escaped, which is enough
     * because neither the VAST nor the creatives passed in contain backslashes or newlines.
     */
    private static String bid(String base, String creative) {
        String vast = "<VAST version=\"4.0\"><Ad><InLine><Impression>" + base + "/track/impression</Impression>"
                + "<AdVerifications><Verification vendor=\"example.com-omid\"><JavaScriptResource>" + base + "/omid/verification.js"
                + "</JavaScriptResource><VerificationParameters>campaign=native</VerificationParameters></Verification></AdVerifications><Creatives>"
                + creative + "</Creatives></InLine></Ad></VAST>";
        return "{\"id\":\"native-bid\",\"crid\":\"cr-1\",\"price\":0.8,\"adm\":\"" + vast.replace("\"", "\\\"") + "\"}";
    }

    /**
     * 100 ms of looper clock per step, with a 5 ms real sleep between steps for background
     * threads; the step count rounds up.
     */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Fixed twenty-second real timeout, silent on expiry.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Collects every Compose root in preorder. Unlike a first-match search, it keeps descending
     * inside a root, so nested roots would be listed too.
     */
    private static List<SemanticsNode> roots(View view, List<SemanticsNode> out) {
        if (view instanceof ViewRootForTest) out.add(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) roots(group.getChildAt(i), out);
        }
        return out;
    }

    private static void printSemantics(Activity activity) {
        // The printed number is the same index that clickMedia takes.
        int i = 0;
        for (SemanticsNode root : roots(activity.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  media view " + (i++) + ":");
            print(root, "    ");
        }
    }

    /**
     * No disabled marker here: a disabled clickable node prints as [clickable].
     */
    private static void print(SemanticsNode node, String indent) {
        StringBuilder line = new StringBuilder();
        Object text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        Object desc = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
        if (text != null) line.append(" text=").append(text);
        if (desc != null) line.append(" desc=").append(desc);
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) line.append(" [clickable]");
        if (line.length() > 0) System.out.println(indent + line.toString().trim());
        for (SemanticsNode child : node.getChildren()) print(child, line.length() > 0 ? indent + "  " : indent);
    }

    /**
     * Tries each media view in order and stops at the first one where a press succeeded.
     */
    private static boolean click(Activity activity, String desc) {
        for (SemanticsNode root : roots(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (click(root, desc)) return true;
        }
        return false;
    }

    /**
     * Matches only when the description's text is exactly [desc], the form a single-entry
     * description list prints as, so "play" does not match "play video". The node is checked
     * before its children, and a match is pressed with no disabled check. A match without an
     * action returns false, and the parent's loop goes on to later siblings.
     */
    private static boolean click(SemanticsNode node, String desc) {
        Object d = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
        if (d != null && d.toString().equals("[" + desc + "]")) return invoke(node);
        for (SemanticsNode child : node.getChildren()) if (click(child, desc)) return true;
        return false;
    }

    /** Clicks the first clickable node of media view [index]: the media itself. */
    private static boolean clickMedia(Activity activity, int index) {
        List<SemanticsNode> roots = roots(activity.getWindow().getDecorView(), new ArrayList<>());
        return index < roots.size() && clickFirst(roots.get(index));
    }

    /**
     * Preorder, so the first node with an onClick entry wins. If that node has no action, the
     * search continues with later nodes.
     */
    private static boolean clickFirst(SemanticsNode node) {
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) return invoke(node);
        for (SemanticsNode child : node.getChildren()) if (clickFirst(child)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean invoke(SemanticsNode node) {
        AccessibilityAction<Function0<Boolean>> action = node.getConfig().getOrElseNullable(SemanticsActions.INSTANCE.getOnClick(), () -> null);
        if (action == null || action.getAction() == null) return false;
        action.getAction().invoke();
        return true;
    }

    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR4nGOQqzjxHx9mGBkKAKQrl0FD3zb5AAAAAElFTkSuQmCC");
}
