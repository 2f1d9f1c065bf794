/*
 * Drives the plug-in's static entry points the way a Unity host would, with a Robolectric Activity
 * as the host and one row seeded into a registered content provider. Each plug-in call is made in
 * turn and followed by print. print runs the main looper and polls UnityPlayer.awaitMessages, so
 * each call's UnitySendMessage replies print under that call's own heading. The calls run one
 * after another because print returns only after replies arrive or its deadline passes.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.justplay.app.PreferencesProvider;
import com.quanelix.gaidgetterplugin.ContentReader;
import com.quanelix.gaidgetterplugin.GaidGetter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The Unity plug-in from its start: plays Unity's part (an Activity, the static calls by name) and
 * prints every UnitySendMessage that comes back. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

    @Test
    public void run() throws Exception {
        // The run's setting for the native library stand-in, and the other app's provider, installed.
        System.setProperty("store.cr.value", Base64.encodeToString("example-run-key".getBytes(), Base64.NO_WRAP));
        Robolectric.setupContentProvider(PreferencesProvider.class, PreferencesProvider.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues row = new ContentValues();
        row.put("value", "user-42");
        // The row is stored at path keys/key.userId in column value, which gives the later
        // ReadUserId and GetValue calls a stored value to find.
        activity.getContentResolver().insert(Uri.parse("content://" + PreferencesProvider.AUTHORITY + "/keys/key.userId"), row);

        System.out.println("GaidGetter.GetGaid(activity, \"GaidReceiver\")");
        GaidGetter.GetGaid(activity, "GaidReceiver");
        print(1);

        System.out.println("GaidGetter.GetAppSetId(activity, \"AppSetReceiver\")");
        GaidGetter.GetAppSetId(activity, "AppSetReceiver");
        print(1);

        System.out.println("ContentReader.ReadUserId(activity, \"JustplayReceiver\")");
        ContentReader.ReadUserId(activity, "JustplayReceiver");
        print(1);

        System.out.println("ContentReader.GetValue(activity, \"JustplayReceiver\", \"key.missing\")");
        ContentReader.GetValue(activity, "JustplayReceiver", "key.missing");
        print(1);

        System.out.println("ContentReader.GetValue(activity, \"\", \"key.userId\")");
        ContentReader.GetValue(activity, "", "key.userId");
        print(1);
    }

    /** Runs the main looper until count messages came, or 5 seconds passed, and prints them. */
    private static void print(int count) throws InterruptedException {
        // The 5-second wall-clock deadline bounds the loop when a call never replies.
        long deadline = System.currentTimeMillis() + 5000;
        List<UnityPlayer.Message> messages;
        do {
            // idle runs the work queued on the main looper first, so replies the plug-in posts
            // there are delivered before each poll.
            shadowOf(Looper.getMainLooper()).idle();
            messages = UnityPlayer.awaitMessages(count, 50);
        } while (messages.isEmpty() && System.currentTimeMillis() < deadline);
        if (messages.isEmpty()) {
            System.out.println("  (no UnitySendMessage)");
        }
        for (UnityPlayer.Message message : messages) {
            System.out.println("  UnitySendMessage " + message);
        }
    }
}
