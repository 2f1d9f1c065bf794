/*
 * Sets up the SDK's shared state once: it picks which sensors to activate, reads the app's
 * version, builds the sensor, input-device, network and data components, starts a background
 * worker thread and queues the first messages to it. After that, onSensorEvent routes each reading
 * by sensor type into the DataManager's per-sensor stores, and updateResolution records display
 * changes into the DataManager's resolution ring buffer. Both methods do nothing until initialize
 * has set initialized. initialize must build sensorDataProcessor before it calls updateResolution.
 * The fields are public and are shared by the worker handler, the listeners and callers, and only
 * initialize is synchronized.
 */
package com.milalor.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

public final class MilalorManager {
    public static final Logger logger = new Logger("MilalorManager");
    // Meta Data
    public long startUptimeMillis;
    public long startTimeMillis;
    public SegmentRecord currentSegment;
    public SegmentRecord trackingSegment;
    // Managers
    public InputManager inputManager;
    public DeviceTable inputDeviceTracker;
    public SensorInfo sensoryManager;
    public NetworkModule recordSender;
    public DataManager sensorDataProcessor;
    public MilalorMetaInformation metaInformation = null;
    public ContextHolder contextHolder;
    public MilalorSettings settings;

    // State properties
    public boolean initialized = false;
    public long lastEventUptime = 0;
    public long lastEventTime = 0;

    // General
    public final JsonEncoder jsonEncoder = new JsonEncoder();
    public final RandomStringGenerator idGenerator = new RandomStringGenerator();
    /**
     * Generated once when the manager is built, so it stays the same for this instance whatever
     * initialize does.
     */
    public final String instanceId = idGenerator.nextString();
    // Threading
    public HandlerThread workerThread;
    public SegmentHandler workerHandler;
    // Sample properties
    public MilalorSettings.SensoryType[] activeSensors;
    public int segmentCount = 0;
    public int manualUserSegmentCount = 0;
    public int trackingUserSegmentCount = 0;
    public ScreenResolution lastResolution;

    /**
     * Held weakly, so the manager does not keep the application alive; updateResolution stops
     * early once it has been collected.
     */
    public WeakReference<Application> applicationRef = null;
    public String packageName = null;
    public String versionName = null;
    public long versionCode;
    public boolean trackingLimitReached;
    public boolean isNew;
    public boolean segmentLimitReached;
    public String lastUserId;

    /**
     * Only the first call does the setup; later calls return at once while initialized is true. A
     * null settings throws before any state is changed.
     */
    public final synchronized void initialize(final Activity activity, final Application application, final MilalorSettings settings) {
        if (initialized) return;
        if (settings == null) throw new NullPointerException("settings is null");
        // Start timer
        startUptimeMillis = SystemClock.uptimeMillis();
        startTimeMillis = System.currentTimeMillis();
        this.settings = settings;
        // Weak reference to the application
        applicationRef = new WeakReference<>(application);
        // Check if all the sensor need to be created
        if (settings.isForceActivateAllSensors()) {
            logger.log("MilalorManager", "isForceActivateAllSensors = true");
            // Activate all sensors
            activeSensors = new MilalorSettings.SensoryType[]{
                    MilalorSettings.SensoryType.ACCELEROMETER,
                    MilalorSettings.SensoryType.MAGNETIC_FIELD,
                    MilalorSettings.SensoryType.GYROSCOPE,
                    MilalorSettings.SensoryType.LIGHT,
                    MilalorSettings.SensoryType.BATTERY,
                    MilalorSettings.SensoryType.PRESSURE,
                    MilalorSettings.SensoryType.PROXIMITY,
                    MilalorSettings.SensoryType.STEP_DETECTOR,
                    MilalorSettings.SensoryType.AMBIENT_TEMPERATURE,
                    MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR
            };
        } else {
            // Generate a random number between 1 and 100.
            // If the number is greater than 90, run full version
            // Else get Acceleratometer and Battery
            int value = (new SecureRandom().nextInt(100)) + 1;
            logger.logFormat("MilalorManager", "Value = %s", value);
            // value is uniform over 1..100, so only 91..100 pass. About 10 runs in 100 activate
            // all ten sensors, and the rest activate only the accelerometer and battery.
            if (value > 90) { // Send Full
                // Activate all sensors
                activeSensors = new MilalorSettings.SensoryType[]{
                        MilalorSettings.SensoryType.ACCELEROMETER,
                        MilalorSettings.SensoryType.MAGNETIC_FIELD,
                        MilalorSettings.SensoryType.GYROSCOPE,
                        MilalorSettings.SensoryType.LIGHT,
                        MilalorSettings.SensoryType.BATTERY,
                        MilalorSettings.SensoryType.PRESSURE,
                        MilalorSettings.SensoryType.PROXIMITY,
                        MilalorSettings.SensoryType.STEP_DETECTOR,
                        MilalorSettings.SensoryType.AMBIENT_TEMPERATURE,
                        MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR
                };
            } else { // Send only Accelerometer and Battery
                activeSensors = new MilalorSettings.SensoryType[]{
                        MilalorSettings.SensoryType.ACCELEROMETER,
                        MilalorSettings.SensoryType.BATTERY
                };
            }
        }
        try {
            packageName = application.getPackageName();
            PackageInfo info = application.getPackageManager().getPackageInfo(packageName, 0);
            // Below API 28 only the int versionCode exists; from API 28 getLongVersionCode returns
            // the full long code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                versionName = info.versionName;
                versionCode = info.versionCode;
            } else {
                versionName = info.versionName;
                versionCode = info.getLongVersionCode();
            }
        } catch (Exception e) {
            // packageName is assigned before the lookup that can throw, so this branch tells the
            // two failures apart: still null means getPackageName failed, and set means
            // getPackageInfo failed.
            if (packageName == null) {
                if (LogConfig.isLoggable(Log.ERROR)) {
                    logger.logAt(Log.ERROR, "initialize", "Application name can't be obtained.", e);
                }
            } else {
                if (LogConfig.isLoggable(Log.ERROR)) {
                    logger.logAt(Log.ERROR, "initialize", "Application version can't be obtained.", e);
                }
            }
            // Leave the version name as null
            versionName = null;
        }

        try {
            int flags = application.getApplicationInfo().flags;
        } catch (Exception e) {
            if (LogConfig.isLoggable(Log.ERROR)) {
                logger.logAt(Log.ERROR, "initialize", "Application name can't be obtained.", e);
            }
        }

        metaInformation = new MilalorMetaInformation(application);
        sensoryManager = new SensorInfo();

        // The nested tries log the two failures separately. Either way sensoryManager exists but
        // may be uninitialized, and setup continues.
        try {
            SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            try {
                sensoryManager.initialize(application, sensorManager, this);
            } catch (Exception e) {
                if (LogConfig.isLoggable(Log.ERROR)) {
                    logger.logAt(Log.ERROR, "initialize", "Failed to Initialize BiometricSensoryManager.", e);
                }
            }
        } catch (Exception e) {
            if (LogConfig.isLoggable(Log.ERROR)) {
                logger.logAt(Log.ERROR, "initialize", "Failed to get Sensor Service from System.", e);
            }
        }

        // Create Thread and Handler
        final HandlerThread oldThread = workerThread;
        final SegmentHandler oldHandler = workerHandler;
        //Create the newly requested thread
        workerThread = new HandlerThread("MilalorManager",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // An exception that escapes a message handled on the worker goes to
        // UncaughtExceptionLogger.
        workerThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        workerThread.start();
        // getLooper blocks until the started thread has prepared its looper, which is why start
        // must come first.
        Looper looper = workerThread.getLooper();
        workerHandler = new SegmentHandler(looper, this);
        // Clean up any queued events
        if (oldHandler != null) {
            // The old handler's queued work is dropped and its thread quit only after the new
            // handler exists, so nothing left for the old thread runs after the switch.
            oldHandler.removeCallbacksAndMessages(null);
        }
        // Finish up old Thread
        if (oldThread != null) {
            oldThread.quit();
        }

        // Register the input device listener on the worker handler
        try {
            // Any earlier tracker is unregistered and emptied before a new one replaces it, so the
            // old listener stops getting device changes.
            if (inputDeviceTracker != null) {
                if (inputManager != null) {
                    inputManager.unregisterInputDeviceListener(inputDeviceTracker);
                }
                inputDeviceTracker.devices.clear();
            }
            inputManager = (InputManager) application.getSystemService(Context.INPUT_SERVICE);
            inputDeviceTracker = new DeviceTable(inputManager);
            // Passing workerHandler makes the listener's callbacks run on the worker thread, so
            // this registration has to follow the handler's creation.
            inputManager.registerInputDeviceListener(inputDeviceTracker, workerHandler);
        } catch (Exception e) {
            // On failure both fields are nulled, so the DataManager below is built with a null
            // tracker.
            inputManager = null;
            inputDeviceTracker = null;
            logger.logException("init", e);
        }


        RecordRequest recordRequest = new RecordRequest();
        // The setting milalor.record.url points the upload elsewhere (runs and tests: the loopback stand-in).
        recordRequest.url = System.getProperty("milalor.record.url", "https://api.sdk-backend.example/v1/record");
        MilalorSettings.MilalorTokenCallback tokenCallback = settings.getTokenCallback();
        // Without a callback from settings, the request keeps its own tokenCallback value.
        if (tokenCallback != null) {
            recordRequest.tokenCallback = tokenCallback;
        }
        RecordApiClient recordClient = new RecordApiClient(recordRequest);
        recordSender = new NetworkModule(recordClient);
        // Built after sensoryManager and inputDeviceTracker so that it gets their final instances;
        // onSensorEvent and updateResolution both read from it.
        sensorDataProcessor = new DataManager(sensoryManager, inputDeviceTracker, settings);
        final Context context = application.getApplicationContext();
        this.contextHolder = new ContextHolder(context);

        currentSegment = null;
        // Set before updateResolution, which returns at once unless initialized is true.
        // sensorDataProcessor has to exist by now because updateResolution writes into its ring
        // buffer.
        initialized = true;
        updateResolution(activity);
        if (activeSensors != null) {
            sensoryManager.activateSensors(applicationRef.get(), activeSensors);
        }
        // Queued before the INIT segment. The worker handles messages due at the same time in the
        // order they were sent, so message 1 is handled first.
        workerHandler.sendEmptyMessage(1);
        if (!settings.isInitSegmentDisabled()) {
            // Begin the INIT segment
            if (!initialized) {
                logger.e("beginInitSegment", "Method called before SDK initialized!");
            } else {
                String segmentId = idGenerator.nextString();
                // The segment gets its own ScreenResolution built from the last resolution rather than
                // sharing lastResolution. Later updates to lastResolution then do not change the
                // queued segment.
                ScreenResolution resolution = new ScreenResolution(lastResolution);
                SegmentRecord segment = new SegmentRecord("INIT", null, segmentId, metaInformation, resolution);
                segment.urgent = true;
                // Message 14 starts the segment on the worker thread
                workerHandler.sendMessage(Message.obtain(workerHandler, 14, segment));
            }
        }
    }

    /**
     * Ignored until initialize completes, and for null events or events with no sensor or values.
     * The processor is read into a local once, so one event is stored through a single instance.
     */
    public final void onSensorEvent(final SensorEvent event) {
        if (initialized) {
            if (event != null) {
                Sensor sensor = event.sensor;
                if (sensor != null && event.values != null) {
                    DataManager processor = this.sensorDataProcessor;
                    int type = sensor.getType();
                    float[] values = event.values;
                    try {
                        // Vector sensors store values[0..2], scalar sensors store values[0], and
                        // the step detector records only that an event happened. Any other sensor
                        // type returns without storing anything.
                        switch (type) {
                            case Sensor.TYPE_ACCELEROMETER:
                                processor.addVector(processor.accelerometer, values[0], values[1], values[2]);
                                break;
                            case Sensor.TYPE_MAGNETIC_FIELD:
                                processor.addVector(processor.magneticField, values[0], values[1], values[2]);
                                break;
                            case Sensor.TYPE_PROXIMITY:
                                processor.addValue(processor.proximity, values[0]);
                                break;
                            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                                processor.addValue(processor.ambientTemperature, values[0]);
                                break;
                            case Sensor.TYPE_STEP_DETECTOR:
                                processor.addEvent(processor.stepDetector);
                                break;
                            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                                processor.addVector(processor.geomagneticRotationVector, values[0], values[1], values[2]);
                                break;
                            case Sensor.TYPE_GYROSCOPE:
                                processor.addVector(processor.gyroscope, values[0], values[1], values[2]);
                                break;
                            case Sensor.TYPE_LIGHT:
                                processor.addValue(processor.light, values[0]);
                                break;
                            case Sensor.TYPE_PRESSURE:
                                processor.addValue(processor.pressure, values[0]);
                                break;
                            default:
                                return;
                        }
                    } catch (Exception e) {
                        // A values array shorter than the case reads throws
                        // ArrayIndexOutOfBoundsException, which is logged here and not passed back
                        // to the caller.
                        processor.logger.logException("onSensorChanged", e);
                    }
                }
            }
        }
    }

    // Processors
    public final void updateResolution(final Activity activity) {
        // Does nothing before initialize completes or for a null activity.
        if (initialized && activity != null) {
            long timestamp = SystemClock.uptimeMillis();
            // The -1 defaults are recorded for every field not reached when a lookup throws. For
            // example, if getRealSize fails, width and height hold real values but x and y stay
            // -1.
            int x = -1, y = -1;
            int width = -1, height = -1;
            float xdpi = -1.0f;
            float ydpi = -1.0f;
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                // width and height come from the activity's display metrics. The same
                // DisplayMetrics object is then refilled from the application's display for xdpi
                // and ydpi, so width and height are copied out first.
                width = displayMetrics.widthPixels;
                height = displayMetrics.heightPixels;
                final Application application = applicationRef.get();
                if (application == null) {
                    logger.warn("checkResolutionChange", "application is null!");
                    // When the application has been collected, nothing is recorded. A thrown
                    // exception, by contrast, still records the -1 defaults.
                    return;
                }
                final Point screenSize = new Point(0, 0);
                Display display = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                display.getMetrics(displayMetrics); // get xdpi
                xdpi = displayMetrics.xdpi;
                ydpi = displayMetrics.ydpi;
                // getRealSize gives the full display size, while widthPixels and heightPixels can
                // leave out system decorations.
                display.getRealSize(screenSize);
                x = screenSize.x;
                y = screenSize.y;
            } catch (Exception e) {
                logger.logException("checkResolutionChange", e);
            }
            // Create the resolution Point
            final ScreenResolution resolution = new ScreenResolution(timestamp, x, y, width, height, xdpi, ydpi);
            logger.log("checkResolutionChange", resolution.toString());
            // return if equals
            if (resolution.isCompatibleWith(lastResolution)) return;
            // Assign and store in the DataProcessor's ring buffer
            lastResolution = resolution;
            DataManager processor = this.sensorDataProcessor;
            // Moves one slot past the current index and wraps around. With four slots and index 3,
            // next is 4 and the index becomes 0. The new values are copied into the existing slot
            // object instead of replacing it.
            int next = processor.resolutions.index + 1;
            ScreenResolution[] items = (ScreenResolution[]) processor.resolutions.items;
            int index = next % items.length;
            // The slot is locked while it is overwritten and the index moved, so code that locks
            // the same slot sees either all old values or all new ones.
            synchronized (items[index]) {
                resolution.copyInto(processor.resolutions.items[index]);
                processor.resolutions.index = index;
                if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                    processor.logger.d("onResolutionChange", "%s%s(%s)",
                            processor.resolutions.name,
                            processor.resolutions.items[index].toString(),
                            processor.resolutions.index
                    );
                }
            }
        }
    }
}
