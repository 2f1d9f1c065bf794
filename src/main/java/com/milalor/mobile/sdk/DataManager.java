/*
 * Stores recent device samples in fixed rings and turns them into a segment report. Each add
 * method takes the buffer's lock and asks slot for the next place, which is null when the sample
 * rate drops the sample. It then fills that sample under the sample's own lock and advances index.
 * query takes the same two locks in the same order and reads from oldest to newest. Capacities are
 * fixed at construction, while query rereads the max count on each call, and buildReport queries
 * every buffer for one time range.
 */
package com.milalor.mobile.sdk;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Array;
import java.util.LinkedList;

/**
 * Keeps the recent samples of each sensor, of touches, keys, lifecycle changes and screen
 * resolutions in ring buffers, and builds a segment's report from the samples of its time.
 * Each buffer holds as many samples as the settings' query max count; a sensor's samples closer
 * together than its sample rate are dropped; a sensor with full range on reports all it holds.
 */
public final class DataManager {
    /** Lifecycle codes in the lifecycle buffer. */
    public static final int LIFE_RESUME = 1, LIFE_PAUSE = 2, LIFE_STOP = 3;

    public final Logger logger = new Logger("MilalorData");
    public final SensorInfo sensorInfo;
    public final DeviceTable deviceTable;
    public final MilalorSettings settings;

    /**
     * Each ring's capacity comes from the settings at construction; a later max count never
     * resizes it.
     */
    public final RingBuffer accelerometer, magneticField, gyroscope, geomagneticRotationVector;
    public final RingBuffer proximity, light, pressure, ambientTemperature, battery, stepDetector;
    public final RingBuffer motionSamples, keys, lifecycle, resolutions;

    /** A fixed ring of samples, filled in place; index is the slot written last (-1: none yet). */
    public static final class RingBuffer {
        public final String name;
        /**
         * Null for motion, keys, lifecycle and resolution, which then have no sample-rate limit
         * and no full-range mode.
         */
        public final MilalorSettings.SensoryType type;
        public final MilalorSettings.MilalorQueryMaxCount query;
        public final SensorValue[] items;
        public int index = -1;

        public RingBuffer(String name, MilalorSettings.SensoryType type, MilalorSettings.MilalorQueryMaxCount query, int capacity, SensorValue prototype) {
            this.name = name;
            this.type = type;
            this.query = query;
            // The array gets the prototype's runtime class, so it holds only that sample type. A
            // capacity of 0 or less still gives one slot. Every slot is its own copy of the
            // prototype, later overwritten in place.
            items = (SensorValue[]) Array.newInstance(prototype.getClass(), Math.max(1, capacity));
            for (int i = 0; i < items.length; i++) items[i] = prototype.copy();
        }
    }

    public DataManager(SensorInfo sensorInfo, DeviceTable deviceTable, MilalorSettings settings) {
        this.sensorInfo = sensorInfo;
        this.deviceTable = deviceTable;
        this.settings = settings;
        // The sample type must match the add method. addVector and the motion and key methods cast
        // to Vector4Sample and addValue casts to TimedReading, so addValue on stepDetector or a
        // vector buffer throws ClassCastException. addEvent works on any buffer.
        accelerometer = buffer("accelerometer", MilalorSettings.SensoryType.ACCELEROMETER, MilalorSettings.MilalorQueryMaxCount.ACCELEROMETER, new Vector4Sample());
        magneticField = buffer("magneticField", MilalorSettings.SensoryType.MAGNETIC_FIELD, MilalorSettings.MilalorQueryMaxCount.MAGNETIC_FIELD, new Vector4Sample());
        gyroscope = buffer("gyroscope", MilalorSettings.SensoryType.GYROSCOPE, MilalorSettings.MilalorQueryMaxCount.GYROSCOPE, new Vector4Sample());
        geomagneticRotationVector = buffer("geomagneticRotationVector", MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR, MilalorSettings.MilalorQueryMaxCount.GEOMAGNETIC_ROTATION_VECTOR, new Vector4Sample());
        proximity = buffer("proximity", MilalorSettings.SensoryType.PROXIMITY, MilalorSettings.MilalorQueryMaxCount.PROXIMITY, new TimedReading());
        light = buffer("light", MilalorSettings.SensoryType.LIGHT, MilalorSettings.MilalorQueryMaxCount.LIGHT, new TimedReading());
        pressure = buffer("pressure", MilalorSettings.SensoryType.PRESSURE, MilalorSettings.MilalorQueryMaxCount.PRESSURE, new TimedReading());
        ambientTemperature = buffer("ambientTemperature", MilalorSettings.SensoryType.AMBIENT_TEMPERATURE, MilalorSettings.MilalorQueryMaxCount.AMBIENT_TEMPERATURE, new TimedReading());
        battery = buffer("battery", MilalorSettings.SensoryType.BATTERY, MilalorSettings.MilalorQueryMaxCount.BATTERY, new TimedReading());
        stepDetector = buffer("stepDetector", MilalorSettings.SensoryType.STEP_DETECTOR, MilalorSettings.MilalorQueryMaxCount.STEP_DETECTOR, new LongSensorValue());
        motionSamples = buffer("motion", null, MilalorSettings.MilalorQueryMaxCount.MOTION, new Vector4Sample());
        keys = buffer("keys", null, MilalorSettings.MilalorQueryMaxCount.KEYS, new Vector4Sample());
        lifecycle = buffer("lifecycle", null, MilalorSettings.MilalorQueryMaxCount.LIFECYCLE, new TimedReading());
        resolutions = buffer("resolution", null, MilalorSettings.MilalorQueryMaxCount.RESOLUTION, new ScreenResolution());
    }

    private RingBuffer buffer(String name, MilalorSettings.SensoryType type, MilalorSettings.MilalorQueryMaxCount query, SensorValue prototype) {
        return new RingBuffer(name, type, query, settings.getQueryMaxCount(query), prototype);
    }

    /** The slot for a sample taken at time, or null when the sensor's sample rate drops it. */
    private SensorValue slot(RingBuffer buffer, long time) {
        if (buffer.type != null && buffer.index >= 0) {
            // Rates are in microseconds and times in milliseconds. A rate of 20000 drops a sample
            // at 1015 after one kept at 1000, and keeps one at 1020. Rates under 1000 give 0 ms,
            // which drops only samples older than the last; 0 or less turns the check off.
            int rateMicros = settings.getSampleRate(buffer.type);
            if (rateMicros > 0 && time - buffer.items[buffer.index].time < rateMicros / 1000L) return null;
        }
        // Next slot, wrapping: with 4 slots, index 3 gives 0, and index -1 (nothing written yet)
        // also gives 0.
        return buffer.items[(buffer.index + 1) % buffer.items.length];
    }

    public final void addVector(RingBuffer buffer, float x, float y, float z) {
        // Uptime milliseconds, the same base as MotionEvent and KeyEvent event times, so query's
        // start and end must use it too.
        addVectorAt(buffer, SystemClock.uptimeMillis(), x, y, z);
    }

    private void addVectorAt(RingBuffer buffer, long time, float x, float y, float z) {
        // Buffer lock first, then sample lock; query takes them in the same order.
        synchronized (buffer) {
            Vector4Sample sample = (Vector4Sample) slot(buffer, time);
            if (sample == null) return;
            synchronized (sample) {
                sample.time = time;
                sample.valueX = x;
                sample.valueY = y;
                sample.valueZ = z;
                // index moves only after the fields are set, so a reader following index finds the
                // finished sample.
                buffer.index = (buffer.index + 1) % buffer.items.length;
            }
        }
    }

    public final void addValue(RingBuffer buffer, float value) {
        long time = SystemClock.uptimeMillis();
        synchronized (buffer) {
            TimedReading sample = (TimedReading) slot(buffer, time);
            if (sample == null) return;
            synchronized (sample) {
                sample.time = time;
                sample.value = value;
                buffer.index = (buffer.index + 1) % buffer.items.length;
            }
        }
    }

    /**
     * Only the time is written, as for step events.
     */
    public final void addEvent(RingBuffer buffer) {
        long time = SystemClock.uptimeMillis();
        synchronized (buffer) {
            SensorValue sample = slot(buffer, time);
            if (sample == null) return;
            synchronized (sample) {
                sample.time = time;
                buffer.index = (buffer.index + 1) % buffer.items.length;
            }
        }
    }

    /** A touch: its time, position and action. */
    public final void addMotion(MotionEvent event) {
        // The masked action is stored as the z value, as a float.
        addVectorAt(motionSamples, event.getEventTime(), event.getX(), event.getY(), event.getActionMasked());
    }

    /** A key: its time, action, key code and repeat count. */
    public final void addKey(KeyEvent event) {
        // Action, key code and repeat count are stored as the x, y and z floats.
        addVectorAt(keys, event.getEventTime(), event.getAction(), event.getKeyCode(), event.getRepeatCount());
    }

    /**
     * code is one of the LIFE_ values, stored as a float reading.
     */
    public final void addLifecycle(int code) {
        addValue(lifecycle, code);
    }

    /**
     * The samples of the buffer from start to end (uptime milliseconds, both included), or all it
     * holds when its sensor has full range on; oldest first, at most the query max count.
     */
    public final LinkedList<Double[]> query(RingBuffer buffer, long start, long end) {
        // Full range applies only to sensor buffers. The max count is read again here, so it can
        // be below the ring's capacity.
        boolean fullRange = buffer.type != null && settings.getSegmentQueryFullRange(buffer.type);
        int max = settings.getQueryMaxCount(buffer.query);
        LinkedList<Double[]> out = new LinkedList<>();
        synchronized (buffer) {
            int n = buffer.items.length;
            for (int k = 1; k <= n; k++) {
                // k from 1 to n starts one past the last slot written, the oldest, and ends on
                // that slot, the newest: 4 slots with index 1 read 2, 3, 0, 1.
                SensorValue sample = buffer.items[(buffer.index + k + n) % n];
                synchronized (sample) {
                    // A time of 0 marks a slot never written, and it is skipped even in full-range
                    // mode.
                    if (sample.time == 0) continue;
                    if (fullRange || (sample.time >= start && sample.time <= end)) out.add(sample.toDoubleArray());
                }
            }
        }
        while (out.size() > max) out.removeFirst();
        return out;
    }

    /** The report of a segment: its record, meta data and the samples from start to end. */
    public final SessionReport buildReport(SegmentRecord record, long start, long end) {
        SessionReport report = new SessionReport();
        report.segId = record.id;
        report.metaData = record.metaInformation;
        // describeInto fills the same metaInformation object the report already points to, so the
        // report carries what it adds.
        if (deviceTable != null && record.metaInformation != null) deviceTable.describeInto(record.metaInformation);
        ScreenResolution screen = record.resolution;
        // Without a resolution, the four screen fields keep their defaults.
        if (screen != null) {
            report.screenWidth = screen.x;
            report.screenHeight = screen.y;
            report.appWidth = screen.width;
            report.appHeight = screen.height;
        }
        // Each query locks only its own buffer, so samples added between calls can show up in
        // later lists; the lists are not one snapshot.
        report.accSeq = query(accelerometer, start, end);
        report.magSeq = query(magneticField, start, end);
        report.gyroSeq = query(gyroscope, start, end);
        report.geomagSeq = query(geomagneticRotationVector, start, end);
        report.proxSeq = query(proximity, start, end);
        report.lightSeq = query(light, start, end);
        report.pressureSeq = query(pressure, start, end);
        report.tempSeq = query(ambientTemperature, start, end);
        report.stepSeq = query(stepDetector, start, end);
        report.batterySeq = query(battery, start, end);
        report.motionSeq = query(motionSamples, start, end);
        report.keySeq = query(keys, start, end);
        report.lifeSeq = query(lifecycle, start, end);
        report.resolutionSeq = query(resolutions, start, end);
        return report;
    }
}
