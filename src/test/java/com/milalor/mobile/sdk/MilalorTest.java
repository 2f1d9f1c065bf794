/*
 * Exercises the Milalor static facade against a local HTTPS record server. Reports arrive either
 * as JSON through a settings callback into reports, or as uploads that the server records. Each
 * test starts the SDK with its own settings and calls segment, tracking and capture methods. It
 * then idles both the main looper and the SDK worker looper, so reports are built before the
 * assertions run. Setup swaps the process-wide default HTTPS socket factory and sets the record
 * URL property, and teardown releases a still-running SDK and restores both.
 */
package com.milalor.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.milalor.recordserver.RecordServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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

/** The SDK through the Milalor facade (segments, capture, uploads, tokens), and the segment rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MilalorTest {
    private RecordServer server;
    private SSLSocketFactory defaultFactory;
    private Activity activity;
    /**
     * Filled from the JSON callback, which may run off the test thread, hence the synchronized
     * list.
     */
    private final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = RecordServer.start();
        System.setProperty("milalor.record.url", server.url());
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The server's client socket factory lets HTTPS uploads reach it; the previous default is
        // saved because it is static for the whole process and must be restored.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Milalor.manager is static and outlives a test unless released.
        if (Milalor.manager != null) Milalor.release();
        // Runs anything release posted to the main looper before the server closes.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("milalor.record.url");
    }

    /** Settings whose reports come to this test as JSON, without touch segments. */
    private MilalorSettings.Builder toJson() {
        return withTouch().disableTouchSegment();
    }

    private MilalorSettings.Builder withTouch() {
        return MilalorSettings.create("token-1", MilalorSettings.MilalorFlavor.PRODUCTION)
                .setJsonCallback((info, json) -> {
                    try {
                        reports.add(new JSONObject(json));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Work the SDK hands to its worker thread runs only when that looper is idled too.
        if (Milalor.manager != null) shadowOf(Milalor.manager.workerThread.getLooper()).idle();
    }

    private List<String> summary() throws Exception {
        List<String> out = new ArrayList<>();
        // One entry per report, as name:count:end_type, for example USERID:0:1.
        for (JSONObject r : reports) out.add(r.getString("seg_name") + ":" + r.getInt("seg_count") + ":" + r.getInt("end_type"));
        return out;
    }

    private static List<String> keys(JSONObject report) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray kv = report.getJSONArray("key_values");
        // key_values is an array of [key, value] pairs; only the keys are kept.
        for (int i = 0; i < kv.length(); i++) out.add(kv.getJSONArray(i).getString(0));
        return out;
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Goes through the window callback, where the SDK's capture sees it, at position (10, 20).
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 20, 0));
    }

    @Test
    public void startUploadsInitSegmentWithDiagnosticsOnTheFirstRunOnly() throws Exception {
        // Without a JSON callback, the INIT report goes to the record server as an upload.
        MilalorSettings settings = MilalorSettings.create("token-1", MilalorSettings.MilalorFlavor.PRODUCTION).disableTouchSegment().build();
        Milalor.start(activity, settings);
        idle();
        RecordServer.Received first = server.await(1, 10000).get(0);
        assertEquals("INIT", first.json().getString("seg_name"));
        // The PRODUCTION flavor is sent as env prod.
        assertEquals("prod", first.json().getString("env"));
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, first.json().getString("app_version"));
        JSONObject report = new JSONObject(first.payload());
        assertEquals("token-1", report.getString("app_token"));
        assertEquals(Build.MODEL, report.getJSONObject("meta_android").getJSONObject("build").getString("model"));
        assertTrue(report.getInt("screen_width") > 0);
        // The first run's INIT report includes an ADB key among its key_values.
        assertTrue(keys(report).contains("ADB"));

        // Release and start again with the same settings; the second INIT omits ADB, so those
        // diagnostics come with the first start only.
        Milalor.release();
        idle();
        Milalor.start(activity, settings);
        idle();
        JSONObject again = new JSONObject(server.await(2, 10000).get(1).payload());
        assertEquals("INIT", again.getString("seg_name"));
        assertFalse(keys(again).contains("ADB"));
    }

    @Test
    public void segmentCallsGiveReports() throws Exception {
        Milalor.start(activity, toJson().disableInitSegment().build());
        Milalor.beginSegment("level");
        Milalor.setKeyValue("score", "7");
        Milalor.setUserId("user-1");
        Milalor.setAdditionalId("extra-1");
        Milalor.endSegment();
        Milalor.beginTracking();
        Milalor.changeAppToken("token-2"); // ignored: a segment is active
        Milalor.endTracking();
        Milalor.changeAppToken("token-2");
        Milalor.beginSegment("after");
        Milalor.endSegment();
        idle();
        // The USERID report from setUserId comes first, with count 0; tracking counts on from
        // level as segment 2, and after counts 1 again once the token has changed.
        assertEquals(List.of("USERID:0:1", "level:1:1", "TRACKING:2:1", "after:1:1"), summary());
        JSONObject level = reports.get(1);
        assertEquals("user-1", level.getString("user_id"));
        assertEquals("extra-1", level.getString("additional_id"));
        assertEquals("[[\"score\",\"7\"]]", level.getJSONArray("key_values").toString());
        // A named segment reports mode 2, and tracking reports mode 1.
        assertEquals(2, level.getInt("mode"));
        assertEquals(1, reports.get(2).getInt("mode"));
        // The token change made during tracking had no effect, so TRACKING still carries token-1.
        assertEquals("token-1", reports.get(2).getString("app_token"));
        assertEquals("token-2", reports.get(3).getString("app_token"));
    }

    @Test
    public void nonAsciiNamesReachTheRecordServerUnchanged() throws Exception {
        Milalor.start(activity, MilalorSettings.create("token-1", MilalorSettings.MilalorFlavor.PRODUCTION)
                .disableTouchSegment().disableInitSegment().build());
        Milalor.beginSegment("niveau-é");
        Milalor.setUserId("joueur-ü");
        Milalor.endSegment();
        idle();
        // The segment is read from the second upload received.
        JSONObject body = server.await(2, 10000).get(1).json();
        // Names containing é and ü come back equal after upload and decoding.
        assertEquals("niveau-é", body.getString("seg_name"));
        assertEquals("joueur-ü", body.getString("user_id"));
    }

    @Test
    public void sensorTouchAndKeyCaptureFeedTheSegmentReport() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow sensor manager so getDefaultSensor finds one;
        // setForceActivateAllSensors has the SDK listen to it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Milalor.start(activity, toJson().disableInitSegment().setForceActivateAllSensors().build());
        Milalor.beginSegment("play");
        // Idling after beginSegment lets the segment start on the worker thread before any sample
        // is sent.
        idle();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{1f, 2f, 3f}).build());
        touch(MotionEvent.ACTION_DOWN);
        // Robolectric's clock stands still until SystemClock.sleep, so the sensor, touch and key
        // samples all share this timestamp.
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        SystemClock.sleep(100);
        Milalor.endSegment();
        idle();
        JSONObject report = reports.get(0);
        // Each row is the timestamp followed by the values: x 1, y 2, z 3; touch x 10, y 20,
        // action 0 (ACTION_DOWN); key action 0 (ACTION_DOWN) with key code 29 (KEYCODE_A).
        assertEquals("[[" + now + ",1,2,3]]", report.getJSONArray("seq_acc").toString());
        assertEquals("[[" + now + ",10,20,0]]", report.getJSONArray("seq_motion").toString());
        assertEquals("[[" + now + ",0,29,0]]", report.getJSONArray("seq_key").toString());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, report.getInt("app_width"));
        // The screen size is recorded once for the segment.
        assertEquals(1, report.getJSONArray("seq_resolution").length());
    }

    @Test
    public void manualTouchDispatcherLeavesTouchesToTheApp() throws Exception {
        Milalor.start(activity, toJson().disableInitSegment().enableManualTouchDispatcher().build());
        Milalor.beginSegment("play");
        idle();
        // The manual dispatcher installs ManualMotionCallback on the window, and touches sent
        // through it are not recorded.
        assertTrue(activity.getWindow().getCallback() instanceof ManualMotionCallback);
        touch(MotionEvent.ACTION_DOWN);
        long now = SystemClock.uptimeMillis();
        Milalor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
        Milalor.endSegment();
        idle();
        // Only the event passed to Milalor.dispatchTouchEvent appears, at (30, 40) with action 1
        // (ACTION_UP); the ACTION_DOWN sent through the window does not.
        assertEquals("[[" + now + ",30,40,1]]", reports.get(0).getJSONArray("seq_motion").toString());
    }

    @Test
    public void sampleRateAndQueryMaxCountBoundTheSamples() throws Exception {
        Milalor.start(activity, toJson().disableInitSegment()
                .setQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.MOTION, 2).build());
        // data.light is fed by hand through addValue, so no light sensor is needed.
        DataManager data = Milalor.manager.sensorDataProcessor;
        Milalor.beginSegment("play");
        idle();
        data.addValue(data.light, 1f);
        SystemClock.sleep(100); // light: 500 ms sample rate, this one is dropped
        data.addValue(data.light, 2f);
        // Three moves 10 ms apart; with the MOTION limit of 2, only two reach the report.
        for (int i = 0; i < 3; i++) {
            touch(MotionEvent.ACTION_MOVE);
            SystemClock.sleep(10);
        }
        Milalor.endSegment();
        idle();
        assertEquals(1, reports.get(0).getJSONArray("seq_light").length());
        assertEquals(2, reports.get(0).getJSONArray("seq_motion").length());
    }

    @Test
    public void touchSegmentStartsAtTheFirstTouch() throws Exception {
        Milalor.start(activity, withTouch().disableInitSegment().build());
        idle();
        // 300 ms pass before the touch, so the segment start differs from the SDK start.
        SystemClock.sleep(300);
        long touched = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN);
        // The TOUCH report exists after 1000 ms, without any end call.
        SystemClock.sleep(1000);
        idle();
        JSONObject times = reports.get(0).getJSONObject("times");
        assertEquals("TOUCH", reports.get(0).getString("seg_name"));
        // uptime_start is counted from the SDK's start, so it equals the touch time minus
        // startUptimeMillis; ts_start is wall-clock time and is only checked to within a minute.
        assertEquals(touched - Milalor.manager.startUptimeMillis, times.getLong("uptime_start"));
        assertTrue(Math.abs(times.getLong("ts_start") - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void segmentLimitEndsTheLastSegmentAndRefusesMore() throws Exception {
        // With a limit of 2, beginning c and d is refused; a is closed without an endSegment of
        // its own, and b, the last allowed segment, ends with end_type 2.
        Milalor.start(activity, toJson().disableInitSegment().setMaxSegments(2).build());
        Milalor.beginSegment("a");
        Milalor.beginSegment("b");
        Milalor.beginSegment("c");
        Milalor.beginSegment("d");
        Milalor.endSegment();
        idle();
        assertEquals(List.of("a:1:1", "b:2:2"), summary());
    }

    @Test
    public void trackingSegmentIsSplitWhenTheMotionAmountIsReached() throws Exception {
        // Splits a tracking segment after 2 motion events, with a tracking interval of 1000 ms.
        Milalor.start(activity, toJson().disableInitSegment().setTrackingMotionAmount(2).setTrackingInterval(1000).build());
        Milalor.beginTracking();
        idle();
        touch(MotionEvent.ACTION_DOWN);
        SystemClock.sleep(1000);
        idle();
        // One touch is below the amount of 2, so no report exists yet after a full interval.
        assertTrue(reports.isEmpty());
        touch(MotionEvent.ACTION_UP);
        SystemClock.sleep(1000);
        idle();
        Milalor.endTracking();
        idle();
        // The split part reports end_type 3; the remainder, ended by endTracking, is segment 2
        // with end_type 1.
        assertEquals(List.of("TRACKING:1:3", "TRACKING:2:1"), summary());
    }

    @Test
    public void onlyTheInitSegmentAsksForATokenWhenATokenCallbackIsSet() throws Exception {
        List<String> tokens = Collections.synchronizedList(new ArrayList<>());
        // The DEVELOPMENT flavor shows up as env stage in the upload.
        Milalor.start(activity, MilalorSettings.create("token-1", MilalorSettings.MilalorFlavor.DEVELOPMENT).disableTouchSegment()
                .setTokenCallback((token, userId, dataSubjectId, sessionId, statusCode) -> tokens.add(token + "|" + sessionId + "|" + statusCode))
                .build());
        Milalor.beginSegment("a");
        Milalor.setUserId("user-1");
        Milalor.endSegment();
        idle();
        List<RecordServer.Received> received = server.await(3, 10000);
        assertEquals(3, received.size());
        assertEquals("stage", received.get(0).json().getString("env"));
        long end = System.currentTimeMillis() + 5000;
        // The callback runs on another thread: wait up to 5 s for it, then 200 ms more so a
        // second, unexpected callback would also be caught.
        while (tokens.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // Exactly one callback arrives, carrying the first upload's token, the manager's
        // instanceId as session id, and status 200.
        assertEquals(List.of(received.get(0).token + "|" + Milalor.manager.instanceId + "|200"), tokens);
    }
}
