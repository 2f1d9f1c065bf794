/*
 * Calls the GaidGetter and ContentReader entry points on a Robolectric activity and checks the
 * UnitySendMessage calls each one causes, compared as a list string such as
 * "[Receiver.SubmitGaidError(null)]". setUp sets the store.cr.value property, builds the activity
 * and drains any queued messages, so each test starts from an empty queue. installProvider
 * registers PreferencesProvider and inserts one key row. received runs the main looper and polls
 * for messages until at least one arrives or the timeout passes.
 */
package com.quanelix.gaidgetterplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.justplay.app.PreferencesProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The plug-in's calls as Unity makes them, read back as the UnitySendMessage calls they cause. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The property holds "test-key" in Base64 without line wraps. valueErrorsAreSentAsErrors
        // later sets it to "" to reach the provider's apiKey refusal.
        System.setProperty("store.cr.value", Base64.encodeToString("test-key".getBytes(), Base64.NO_WRAP));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Draining here stops messages left over from an earlier test from showing up in this
        // test's first received call.
        UnityPlayer.takeMessages();
    }

    private void installProvider(String key, String value) {
        Robolectric.setupContentProvider(PreferencesProvider.class, PreferencesProvider.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put("value", value);
        activity.getContentResolver().insert(Uri.parse("content://" + PreferencesProvider.AUTHORITY + "/keys/" + key), row);
    }

    /**
     * Each pass idles the main looper and then waits up to 20 ms for one message. Because this is
     * a do-while, a timeout of 0 still makes exactly one pass, which is enough for senders that
     * answer synchronously. When nothing arrives the result is "none".
     */
    private static String received(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<UnityPlayer.Message> messages;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            messages = UnityPlayer.awaitMessages(1, 20);
        } while (messages.isEmpty() && System.currentTimeMillis() < deadline);
        return messages.isEmpty() ? "none" : messages.toString();
    }

    @Test
    public void gaidWithoutPlayServicesIsSentAsError() throws Exception {
        GaidGetter.GetGaid(activity, "Receiver");
        assertEquals("[Receiver.SubmitGaidError(null)]", received(5000));
    }

    @Test
    public void appSetIdIsSent() throws Exception {
        GaidGetter.GetAppSetId(activity, "Receiver");
        String message = received(5000);
        // Thirty-six hex digits and hyphens is the shape of a UUID string.
        assertTrue(message, message.matches("\\[Receiver\\.SubmitAppSetId\\([0-9a-f-]{36}\\)]"));
    }

    @Test
    public void userIdIsReadFromTheProvider() throws Exception {
        installProvider("key.userId", "user-7");
        ContentReader.ReadUserId(activity, "Receiver");
        assertEquals("[Receiver.SubmitJustplayData(user-7)]", received(0));
    }

    @Test
    public void valueErrorsAreSentAsErrors() throws Exception {
        ContentReader.GetValue(activity, "Receiver", "key.a");
        // No provider has been registered yet in this test, so the lookup fails before any key is
        // checked.
        assertEquals("[Receiver.SubmitJustplayError(Cannot find content provider)]", received(0));

        installProvider("key.empty", "");
        ContentReader.GetValue(activity, "Receiver", "key.missing");
        assertEquals("[Receiver.SubmitJustplayError(Cannot find key: key.missing)]", received(0));
        ContentReader.GetValue(activity, "Receiver", "key.empty");
        assertEquals("[Receiver.SubmitJustplayError(Failed to get data from key: key.empty)]", received(0));

        // The provider refuses a query without the native library's apiKey.
        System.setProperty("store.cr.value", "");
        ContentReader.GetValue(activity, "Receiver", "key.empty");
        assertEquals("[Receiver.SubmitJustplayError(apiKey required)]", received(0));
    }

    @Test
    public void nothingIsSentWithoutAGameObjectName() throws Exception {
        installProvider("key.userId", "user-7");
        ContentReader.GetValue(activity, "", "key.userId");
        GaidGetter.GetGaid(activity, null);
        // Neither the empty name nor the null name may produce a message within the whole 1000 ms.
        assertEquals("none", received(1000));
    }
}
