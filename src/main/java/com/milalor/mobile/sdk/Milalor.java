package com.milalor.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * The SDK's entry for the app. {@link #start} builds the manager from the settings and registers
 * the lifecycle tracker; the segment calls go to the manager's worker thread as its messages
 * (5 begin segment, 6 end, 7 begin tracking, 9 end tracking, 10 key/value, 11 release, 12 user
 * id, 13 additional id, 15 app token).
 */
public final class Milalor {
    /**
     * Held weakly so the SDK doesn't keep the Activity alive.
     */
    public static volatile WeakReference<Activity> currActivityRef;
    public static volatile MilalorManager manager;
    /**
     * Written in start and read in release, both of which hold the class lock.
     */
    public static LifecycleTracker lifecycleTracker;

    private Milalor() {
    }

    /** Starts the SDK from the app's first Activity; later calls do nothing. */
    public static synchronized void start(Activity activity, MilalorSettings settings) {
        if (manager != null) return;
        // Set before initialize, so the manager's own setup already logs at the chosen level.
        LogConfig.level = settings.logLevel.priority;
        Application application = activity.getApplication();
        MilalorManager m = new MilalorManager();
        m.initialize(activity, application, settings);
        // Published only after initialize returns, so readers of the volatile field never see a
        // half-built manager.
        manager = m;
        currActivityRef = new WeakReference<>(activity);
        lifecycleTracker = new LifecycleTracker(settings);
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
        // The calling Activity may be started already: its window is wrapped now.
        lifecycleTracker.wrapWindowCallback(activity);
    }

    /** Starts the SDK with settings built from the app token and flavor (refused when the token is empty). */
    public static void start(Activity activity, String appToken, MilalorSettings.MilalorFlavor flavor) {
        start(activity, MilalorSettings.create(appToken, flavor).build());
    }

    private static MilalorManager ready(String method) {
        MilalorManager m = manager;
        // A manager that exists but isn't initialized is refused as well.
        if (m == null || !m.initialized) {
            MilalorManager.logger.e(method, "Method called before SDK initialized!");
            return null;
        }
        return m;
    }

    private static void post(String method, int what, Object obj) {
        MilalorManager m = ready(method);
        // Returns at once. The worker handles the messages later, in the order they were posted.
        if (m != null) m.workerHandler.sendMessage(Message.obtain(m.workerHandler, what, obj));
    }

    private static SegmentRecord record(MilalorManager m, String name, String userId) {
        // Built on the caller's thread, so the ID and a copy of the last resolution are taken at
        // call time. Later resolution changes don't reach this record.
        return new SegmentRecord(name, userId, m.idGenerator.nextString(), m.metaInformation, new ScreenResolution(m.lastResolution));
    }

    public static void beginSegment(String name) {
        MilalorManager m = ready("beginSegment");
        if (m != null) post("beginSegment", 5, record(m, name, null));
    }

    public static void endSegment() {
        post("endSegment", 6, null);
    }

    public static void beginTracking() {
        beginTracking(null);
    }

    /** Starts tracking segments, which end by themselves after the tracking duration or motion amount. */
    public static void beginTracking(String userId) {
        MilalorManager m = ready("beginTracking");
        if (m != null) post("beginTracking", 7, record(m, "TRACKING", userId));
    }

    public static void endTracking() {
        post("endTracking", 9, null);
    }

    public static void setKeyValue(String key, String value) {
        post("setKeyValue", 10, new String[]{key, value});
    }

    public static void setUserId(String userId) {
        post("setUserId", 12, userId);
    }

    public static void setAdditionalId(String additionalId) {
        post("setAdditionalId", 13, additionalId);
    }

    public static void changeAppToken(String newAppToken) {
        post("changeAppToken", 15, newAppToken);
    }

    /**
     * Stops the SDK: later messages and events are dropped, the sensors and the lifecycle tracker
     * are let go, and the worker ends once its pending messages are done; start may be called again.
     */
    public static synchronized void release() {
        MilalorManager m = ready("release");
        if (m == null) return;
        // Posted before quitSafely, which lets queued messages run but drops any sent after it. In
        // the other order this message would be lost.
        post("release", 11, null);
        m.workerThread.quitSafely();
        m.sensoryManager.release();
        Application application = m.applicationRef.get();
        if (application != null) application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
        // Cleared last, so later calls are logged and dropped, and start can build a new manager.
        manager = null;
    }

    /** Records a touch; the window callbacks call it, and the app does under the manual dispatcher. */
    public static void dispatchTouchEvent(MotionEvent event) {
        MilalorManager m = manager;
        if (m == null || !m.initialized || event == null) return;
        m.sensorDataProcessor.addMotion(event);
        // lastEventTime is the wall-clock time of receipt; lastEventUptime is the event's own
        // uptime timestamp.
        m.lastEventTime = System.currentTimeMillis();
        m.lastEventUptime = event.getEventTime();
    }

    /** Records a key; the window callbacks call it, and the app does under the manual dispatcher. */
    public static void dispatchKeyEvent(KeyEvent event) {
        MilalorManager m = manager;
        if (m == null || !m.initialized || event == null) return;
        m.sensorDataProcessor.addKey(event);
        m.lastEventTime = System.currentTimeMillis();
        m.lastEventUptime = event.getEventTime();
    }

    public static void onResume() {
        MilalorManager m = manager;
        if (m == null || !m.initialized) return;
        m.sensorDataProcessor.addLifecycle(DataManager.LIFE_RESUME);
        WeakReference<Activity> ref = currActivityRef;
        // The Activity may have been collected, in which case updateResolution is passed null.
        m.updateResolution(ref == null ? null : ref.get());
    }

    public static void onPause() {
        MilalorManager m = manager;
        if (m != null && m.initialized) m.sensorDataProcessor.addLifecycle(DataManager.LIFE_PAUSE);
    }

    public static void onStop() {
        MilalorManager m = manager;
        if (m != null && m.initialized) m.sensorDataProcessor.addLifecycle(DataManager.LIFE_STOP);
    }
}
