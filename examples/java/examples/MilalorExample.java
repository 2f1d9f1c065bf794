/*
 * Drives the device-signal SDK inside Robolectric through one test method, run, which plays the
 * app's side and prints what comes back. A local record server is started first and wired in
 * through a system property and the JVM-wide HTTPS socket factory, and both are put back in the
 * finally block. Sensor events, touches and a key press go through the shadow sensor manager and
 * the activity's window callback. After each SDK call, idle drains the main looper and then the
 * SDK's worker looper, so queued work runs before the next step. The received requests and the
 * token callback lines are printed at the end, and then two shorter runs follow after the server
 * is closed.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.milalor.mobile.sdk.Milalor;
import com.milalor.mobile.sdk.MilalorSettings;
import com.milalor.recordserver.RecordServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The device-signal SDK from its start, the app's part played: settings built, Milalor.start,
 * sensor events, a segment with key/values and touches, a tracking segment, a user id change;
 * then what the record server stand-in received (payloads decoded) and the token callback. Once
 * more with a JSON callback (nothing uploaded), and once with an empty token. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class MilalorExample {

    @Test
    public void run() throws Exception {
        // The default HTTPS socket factory is static and shared by the whole JVM, so the old one
        // is kept here and restored in finally, even when the run throws.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (RecordServer server = RecordServer.start()) {
            // The run's settings: the record URL points at the stand-in, whose certificate the run trusts.
            System.setProperty("milalor.record.url", server.url());
            // From here on, every HttpsURLConnection without a factory of its own uses the local
            // server's client factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A fixed ANDROID_ID is written into the shadow secure settings before start, so reads
            // during the run get this one value.
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e77d04b61");
            SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            // Both sensors are registered with the shadow manager; without them getDefaultSensor
            // in sensor() returns null and no event could be built.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
            // A sticky broadcast stays stored after sending, so a receiver registered later for
            // ACTION_BATTERY_CHANGED still gets it; level 81 over scale 100 is 81 percent.
            activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 81).putExtra(BatteryManager.EXTRA_SCALE, 100));

            // Synchronized because the callback and the final printing loop need not run on the
            // same thread; each callback call adds one formatted line.
            List<String> tokens = Collections.synchronizedList(new ArrayList<>());
            MilalorSettings settings = MilalorSettings.create("app-token-1", MilalorSettings.MilalorFlavor.PRODUCTION)
                    .setForceActivateAllSensors()
                    .setTokenCallback((token, userId, dataSubjectId, sessionId, statusCode) ->
                            tokens.add("token=" + token + " userId=" + userId + " device=" + dataSubjectId
                                    + " session=" + sessionId + " status=" + statusCode))
                    .build();
            System.out.println("Milalor.start(activity, create(\"app-token-1\", PRODUCTION).setTokenCallback(..))");
            // start gets the settings built above; idle then runs what it queued on the main
            // looper and, once the manager exists, on the worker thread.
            Milalor.start(activity, settings);
            idle();

            System.out.println("beginSegment(\"level-1\"), setKeyValue(\"score\", \"120\"),");
            System.out.println("  accelerometer x3 and light x3, 60 ms apart (rates: 50 ms, 500 ms), 2 touches, 1 key, endSegment()");
            Milalor.beginSegment("level-1");
            Milalor.setKeyValue("score", "120");
            // The segment's start and its key/value are drained before the first sensor event is
            // sent.
            idle();
            // Each pass sends one accelerometer event and then one light event 30 ms later, so
            // each type repeats every 60 ms: x goes 0, 0.5, 1.0 with y 9.8 and z 0.25, and light
            // goes 120, 121, 122.
            for (int i = 0; i < 3; i++) {
                sensor(sensors, Sensor.TYPE_ACCELEROMETER, 0.5f * i, 9.8f, 0.25f);
                SystemClock.sleep(30);
                sensor(sensors, Sensor.TYPE_LIGHT, 120f + i);
                SystemClock.sleep(30);
            }
            // Down at (100, 200), then up 40 ms later at (110, 210), each as its own event.
            touch(activity, MotionEvent.ACTION_DOWN, 100, 200);
            SystemClock.sleep(40);
            touch(activity, MotionEvent.ACTION_UP, 110, 210);
            // One ENTER key-down, with down time and event time both set to the current uptime and
            // a repeat count of 0.
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            // The 500 ms wait lies between the last input and endSegment, so the segment lasts at
            // least that long on the clock that SystemClock reports.
            SystemClock.sleep(500);
            Milalor.endSegment();
            idle();

            System.out.println("beginTracking(), 1 touch, endTracking()");
            Milalor.beginTracking();
            idle();
            // The tracking segment gets a single ACTION_DOWN with no matching up; 1500 ms pass and
            // both loopers are drained before endTracking.
            touch(activity, MotionEvent.ACTION_DOWN, 50, 60);
            SystemClock.sleep(1500);
            idle();
            Milalor.endTracking();
            idle();

            System.out.println("beginSegment(\"niveau-é\"), setUserId(\"joueur-ü\"), endSegment()");
            Milalor.beginSegment("niveau-é");
            // setUserId is called while the segment niveau-é is open; both strings carry non-ASCII
            // letters, which the print loop shows back as seg_name and user_id.
            Milalor.setUserId("joueur-ü");
            Milalor.endSegment();
            idle();

            // await is handed six and 20000; the loop below prints every entry of the list it
            // returns, whatever its size.
            List<RecordServer.Received> received = server.await(6, 20000);
            System.out.println("record server stand-in received " + received.size() + " requests:");
            for (RecordServer.Received r : received) {
                // The body and the decoded payload are read with get, which throws JSONException
                // when a key is absent, while user_id uses opt and prints null when a request has
                // none.
                JSONObject body = r.json();
                JSONObject report = new JSONObject(r.payload());
                System.out.println("  " + r.method + " " + r.path + " -> " + r.status + " seg_name=" + body.get("seg_name")
                        + " seg_count=" + body.get("seg_count") + " user_id=" + body.opt("user_id") + " env=" + body.get("env")
                        + " cnt_motion=" + body.get("cnt_motion"));
                System.out.println("    payload: mode=" + report.get("mode") + " end_type=" + report.get("end_type")
                        + " key_values=" + keys(report) + " seq_acc=" + report.getJSONArray("seq_acc")
                        + " seq_light=" + report.getJSONArray("seq_light") + " seq_motion=" + report.getJSONArray("seq_motion")
                        + " seq_key=" + report.getJSONArray("seq_key")
                        + " seq_battery=" + report.getJSONArray("seq_battery") + " screen=" + report.get("screen_width")
                        + "x" + report.get("screen_height"));
            }
            System.out.println("token callback:");
            for (String line : tokens) System.out.println("  " + line);
            // release is followed by idleMain alone, which runs what release left on the main
            // looper.
            Milalor.release();
            idleMain();
        } finally {
            // Runs after try-with-resources has closed the server, and also when the run throws,
            // so later code in the JVM sees the old factory and no record URL property.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            System.clearProperty("milalor.record.url");
        }

        System.out.println("Milalor.start(activity, create(\"app-token-2\", DEVELOPMENT).setJsonCallback(..)), beginSegment(\"menu\"),");
        System.out.println("  setAdditionalId(\"campaign-3\"), endSegment(), changeAppToken(\"app-token-3\")");
        // The second run has no server and no record URL set; each JSON callback line keeps the
        // first 110 characters of the report plus "...", so a 300-character report is cut to 110
        // and a 50-character one prints whole.
        List<String> jsons = Collections.synchronizedList(new ArrayList<>());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        Milalor.start(second, MilalorSettings.create("app-token-2", MilalorSettings.MilalorFlavor.DEVELOPMENT)
                .setJsonCallback((info, json) -> jsons.add(info + "\n    report: " + json.substring(0, Math.min(110, json.length())) + "..."))
                .disableTouchSegment().build());
        Milalor.beginSegment("menu");
        Milalor.setAdditionalId("campaign-3");
        Milalor.endSegment();
        // changeAppToken comes after the segment has ended; the single idle then drains both
        // loopers before the collected lines are printed.
        Milalor.changeAppToken("app-token-3");
        idle();
        for (String json : jsons) System.out.println("  onJsonSegment " + json);
        Milalor.release();

        System.out.println("Milalor.start(activity, \"\", PRODUCTION)");
        try {
            // The three-argument start with an empty token; only IllegalArgumentException is
            // caught and its message printed, so if start accepts the token nothing is printed
            // here.
            Milalor.start(second, "", MilalorSettings.MilalorFlavor.PRODUCTION);
        } catch (IllegalArgumentException e) {
            System.out.println("  refused: " + e.getMessage());
        }
    }

    /**
     * Builds an event for the default sensor of the type and sends it to the listeners the shadow
     * manager holds for that sensor; the values pass through as given, three for the accelerometer
     * and one for light.
     */
    private static void sensor(SensorManager sensors, int type, float... values) {
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build();
        shadowOf(sensors).sendSensorEventToListeners(event, event.sensor);
    }

    private static void touch(Activity activity, int action, float x, float y) {
        // Down time and event time are both the current uptime and meta state is 0, so each action
        // needs a separate call.
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Each entry of key_values is an array holding the key and then the value; only score is shown
     * with its value, so [["score","120"],["k","v"]] prints [score=120, k].
     */
    private static String keys(JSONObject report) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < report.getJSONArray("key_values").length(); i++) {
            String key = report.getJSONArray("key_values").getJSONArray(i).getString(0);
            out.add(key.equals("score") ? key + "=" + report.getJSONArray("key_values").getJSONArray(i).getString(1) : key);
        }
        return out.toString();
    }

    /** Lets the SDK's worker thread finish what was posted to it. */
    private static void idle() {
        // The main looper is drained first and the worker second; when Milalor.manager is null the
        // worker step is skipped, so idle can also be called when no manager exists.
        idleMain();
        if (Milalor.manager != null) shadowOf(Milalor.manager.workerThread.getLooper()).idle();
    }

    private static void idleMain() {
        // Runs every task due on the main looper now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
