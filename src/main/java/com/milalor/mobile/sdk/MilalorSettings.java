package com.milalor.mobile.sdk;

import android.util.Log;

import com.milalor.mobile.sdk.utils.IMilalorLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class used for configuring Milalor.
 * <br>
 * Instances are created through {@link Builder}.
 */
public class MilalorSettings {

    /**
     * Shared by the settings instance and its Builder, so the Builder's "ignoring" warnings go
     * through this logger.
     */
    protected static Logger LOG;

    static {
        // This local is assigned and never read; reading the constant still makes the class
        // holding it initialize first.
        Locale locale = Constants.DEFAULT_LOCALE;
        LOG = new Logger("MilalorSettings");
    }

    /**
     * Defines the flavors of Milalor processing data.
     */
    public enum MilalorFlavor {
        /**
         * The int values are the lookup keys for valueOf(int) and must stay unique, or the map
         * keeps only the last entry for a key.
         */
        AUTHENTIC(0),
        UNAUTHENTIC(1),
        PRODUCTION(2),
        DEVELOPMENT(3);

        public final int value;
        /**
         * Built once in the static block after every constant exists, then wrapped as unmodifiable
         * so lookups need no locking.
         */
        private static final Map<Integer, MilalorFlavor> ENUMS_MAP;
        static {
            Map<Integer, MilalorFlavor> map = new HashMap<>();
            for(MilalorFlavor milalorFlavor : MilalorFlavor.values()) {
                map.put(milalorFlavor.value, milalorFlavor);
            }
            ENUMS_MAP = Collections.unmodifiableMap(map);
        }

        MilalorFlavor(int val) {
            this.value = val;
        }

        /**
         * Finds a flavor entry by a known {@link MilalorFlavor#value}.
         *
         * @param val the value of the desired {@link MilalorFlavor} entry
         * @return the found entry - may be null for invalid values
         */
        public static MilalorFlavor valueOf(int val) {
            // Returns null for any value without an entry, for example 7; callers have to check
            // the result.
            return ENUMS_MAP.get(val);
        }
    }

    /**
     * Defines the level of logging used by Milalor.
     */
    public enum LogLevel {
        /**
         * Priorities match the android.util.Log constants, so a level compares directly with Log
         * priorities; DISABLED uses 10, above Log.ERROR, so no message reaches it.
         */
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR), DISABLED(10);

        public final int priority;
        private static final Map<Integer, LogLevel> ENUMS_MAP;
        static {
            Map<Integer, LogLevel> map = new HashMap<>();
            for(LogLevel l : LogLevel.values()) {
                map.put(l.priority, l);
            }
            ENUMS_MAP = Collections.unmodifiableMap(map);
        }

        LogLevel(int priority) {
            this.priority = priority;
        }

        /**
         * Finds a log level entry by a known {@link LogLevel#priority}.
         *
         * @param priority the priority of the desired {@link LogLevel} entry
         * @return the found entry - may be null for invalid values
         */
        public static LogLevel getByPriority(int priority) {
            // Returns null for priorities without an entry, for example 1 or 8.
            return ENUMS_MAP.get(priority);
        }

    }

    /**
     * Defines the different sensory types available in Milalor.
     */
    public enum SensoryType {
        /**
         * Codes are not in order and skip numbers; each must stay unique or getByType-style
         * lookups in valueOf(int) would return the wrong entry.
         */
        BATTERY(0), ACCELEROMETER(1), MAGNETIC_FIELD(2), GYROSCOPE(4), PROXIMITY(8), LIGHT(5),
        PRESSURE(6), AMBIENT_TEMPERATURE(13), STEP_DETECTOR(18),
        GEOMAGNETIC_ROTATION_VECTOR(20);

        public final int type;
        private static final Map<Integer, SensoryType> ENUMS_MAP;
        static {
            Map<Integer, SensoryType> map = new HashMap<>();
            for(SensoryType s : SensoryType.values()) {
                map.put(s.type, s);
            }
            ENUMS_MAP = Collections.unmodifiableMap(map);
        }

        SensoryType(int type) {
            this.type = type;
        }

        /**
         * Finds a sensory type entry by a known {@link SensoryType#type}.
         *
         * @param type the value of the desired {@link SensoryType} entry
         * @return the found entry - may be null for invalid values
         */
        public static SensoryType valueOf(int type) {
            // Returns null for a code that no entry uses, such as 3.
            return ENUMS_MAP.get(type);
        }

    }

    /**
     * Defines different query max count limits for internal queries.
     */
    public enum MilalorQueryMaxCount {
        /** limit of motion queue */
        MOTION,
        /** limit of key queue */
        KEYS,
        /** limit of battery values */
        BATTERY,
        /** limit of accelerometer values */
        ACCELEROMETER,
        /** limit of magnetic field values */
        MAGNETIC_FIELD,
        /** limit of gyroscope values */
        GYROSCOPE,
        /** limit of proximity values */
        PROXIMITY,
        /** limit of light values */
        LIGHT,
        /** limit of pressure values */
        PRESSURE,
        /** limit of ambient temperature values */
        AMBIENT_TEMPERATURE,
        /** limit of step-detector values */
        STEP_DETECTOR,
        /** limit of geomagnetic rotation values */
        GEOMAGNETIC_ROTATION_VECTOR,
        /** limit of screen resolution values */
        RESOLUTION,
        /** limit of lifecycle values */
        LIFECYCLE,
    }

    /**
     * Callback to catch each generated json string.
     */
    public interface MilalorCallback {
        /**
         * Called for every json segment generated by Milalor.
         *
         * @param segmentInfo the segment's name, counts and ids as a json string
         * @param jsonString the complete json string
         */
        void onJsonSegment(String segmentInfo, String jsonString);
    }

    /**
     * Callback to catch token information.
     */
    public interface MilalorTokenCallback {
        /**
         * Called with the information of a token.
         *
         * @param token  token blob
         * @param userId user id
         * @param dataSubjectId data subject id
         * @param sessionId session id
         * @param statusCode  the record server's HTTP status (0 when the request failed)
         */
        void onToken(String token, String userId, String dataSubjectId, String sessionId, int statusCode);
    }


    /**
     * Every flag below starts false, and each Builder method only sets one to true; nothing sets
     * it back.
     */
    protected boolean enableManualMotionDispatcher;
    protected boolean enableManualKeysDispatcher;
    protected String appToken;
    protected MilalorFlavor flavor;
    protected String defaultAdditionalId;
    protected LogLevel logLevel = LogLevel.INFO;
    protected IMilalorLog loggerCallback;
    protected MilalorCallback callback;
    /**
     * Stays null unless the Builder receives a non-null callback.
     */
    protected MilalorTokenCallback tokenCallback = null;
    protected Map<MilalorQueryMaxCount, Integer> maxCountMap;
    protected boolean disableInitSegment;
    protected boolean disableTouchSegment;
    protected long touchSegmentDurationMillis;
    protected boolean forceActivateAllSensors;
    protected Map<SensoryType, Integer> sampleRateMap;
    protected Map<SensoryType, Boolean> segmentQueryFullRangeMap;
    /**
     * Defaults: one tracking round every 15 000 ms, for at most 300 000 ms, with 50 motion events.
     */
    protected long autoMotionIntervalMillis = TimeUnit.SECONDS.toMillis(15);
    protected long autoMaxDurationMillis = TimeUnit.MINUTES.toMillis(5);
    protected int autoMotionAmount = 50;
    /**
     * -1 is the default and marks that no segment limit has been set.
     */
    protected int maxSegments = -1;

    /**
     * 0 means no wrapper, as documented on setWrapperInfo.
     */
    protected int wrapper = 0; // used internal
    protected String wrapperVersion = "0";

    protected MilalorSettings(String appToken, MilalorFlavor flavor) {
        this.appToken = appToken;
        this.flavor = flavor;
        // The touch segment lasts 1000 ms unless the Builder changes it.
        touchSegmentDurationMillis = TimeUnit.SECONDS.toMillis(1);

        // Every MilalorQueryMaxCount entry gets a default here, so getQueryMaxCount only returns 0
        // for a key the Builder could not remove anyway.
        maxCountMap = new HashMap<>();
        maxCountMap.put(MilalorQueryMaxCount.MOTION, 2000);
        maxCountMap.put(MilalorQueryMaxCount.KEYS, 250);
        maxCountMap.put(MilalorQueryMaxCount.ACCELEROMETER, 1000);
        maxCountMap.put(MilalorQueryMaxCount.BATTERY, 250);
        maxCountMap.put(MilalorQueryMaxCount.MAGNETIC_FIELD, 250);
        maxCountMap.put(MilalorQueryMaxCount.GYROSCOPE, 250);
        maxCountMap.put(MilalorQueryMaxCount.PROXIMITY, 250);
        maxCountMap.put(MilalorQueryMaxCount.LIGHT, 250);
        maxCountMap.put(MilalorQueryMaxCount.PRESSURE, 250);
        maxCountMap.put(MilalorQueryMaxCount.AMBIENT_TEMPERATURE, 250);
        maxCountMap.put(MilalorQueryMaxCount.STEP_DETECTOR, 250);
        maxCountMap.put(MilalorQueryMaxCount.GEOMAGNETIC_ROTATION_VECTOR, 250);
        maxCountMap.put(MilalorQueryMaxCount.RESOLUTION, 50);
        maxCountMap.put(MilalorQueryMaxCount.LIFECYCLE, 100);

        // Every SensoryType starts with full range off; the Builder can only switch entries on.
        segmentQueryFullRangeMap = new HashMap<>();
        segmentQueryFullRangeMap.put(SensoryType.BATTERY, false);
        segmentQueryFullRangeMap.put(SensoryType.ACCELEROMETER, false);
        segmentQueryFullRangeMap.put(SensoryType.MAGNETIC_FIELD, false);
        segmentQueryFullRangeMap.put(SensoryType.GYROSCOPE, false);
        segmentQueryFullRangeMap.put(SensoryType.PROXIMITY, false);
        segmentQueryFullRangeMap.put(SensoryType.LIGHT, false);
        segmentQueryFullRangeMap.put(SensoryType.PRESSURE, false);
        segmentQueryFullRangeMap.put(SensoryType.AMBIENT_TEMPERATURE, false);
        segmentQueryFullRangeMap.put(SensoryType.STEP_DETECTOR, false);
        segmentQueryFullRangeMap.put(SensoryType.GEOMAGNETIC_ROTATION_VECTOR, false);

        // 250 ms becomes 250 000 microseconds; the cast to int holds up to about 2 147 seconds.
        int sampleRateBatteryMicros = (int)TimeUnit.MILLISECONDS.toMicros(250);
        // rate in micro seconds
        int sampleRateAccelerometerMicros = (int) TimeUnit.MILLISECONDS.toMicros(50);
        int sampleRateProximityMicros = (int) TimeUnit.MILLISECONDS.toMicros(50);
        int sampleRatePressureMicros = (int) TimeUnit.MILLISECONDS.toMicros(500);
        int sampleRateMagneticMicros = (int) TimeUnit.MILLISECONDS.toMicros(500);
        int sampleRateLightMicros = (int) TimeUnit.MILLISECONDS.toMicros(500);

        sampleRateMap = new HashMap<>();
        sampleRateMap.put(SensoryType.ACCELEROMETER, sampleRateAccelerometerMicros);
        sampleRateMap.put(SensoryType.MAGNETIC_FIELD, sampleRateMagneticMicros);
        // Gyroscope and ambient temperature reuse the battery interval of 250 000 microseconds.
        sampleRateMap.put(SensoryType.GYROSCOPE, sampleRateBatteryMicros);
        // These two types get 0, which is different from the -1 getSampleRate returns for a type
        // without an entry.
        sampleRateMap.put(SensoryType.GEOMAGNETIC_ROTATION_VECTOR, 0);
        sampleRateMap.put(SensoryType.PROXIMITY, sampleRateProximityMicros);
        sampleRateMap.put(SensoryType.LIGHT, sampleRateLightMicros);
        sampleRateMap.put(SensoryType.PRESSURE, sampleRatePressureMicros);
        sampleRateMap.put(SensoryType.AMBIENT_TEMPERATURE, sampleRateBatteryMicros);
        sampleRateMap.put(SensoryType.BATTERY, sampleRateBatteryMicros);
        sampleRateMap.put(SensoryType.STEP_DETECTOR, 0);
    }

    /**
     * Creates a {@link Builder} with the given app token and initial flavor.
     *
     * @param appToken the given app-token.
     * @param flavor   the initial flavor
     * @return the created {@link Builder}.
     * @see com.milalor.mobile.sdk.MilalorSettings.Builder
     */
    public static Builder create(String appToken, MilalorFlavor flavor) {
        return new Builder(appToken, flavor);
    }

    /**
     * @return the (initially assigned) app-token
     */
    public String getAppToken() {
        return this.appToken;
    }

    /**
     * Sets a new app-token; null or empty values are ignored.
     */
    public void setAppToken(String newAppToken) {
        // Keeps the non-empty token that the Builder checked on creation.
        if (newAppToken == null || newAppToken.isEmpty()) {
            LOG.warn("setAppToken", "newAppToken is null or empty - ignoring!");
            return;
        }
        appToken = newAppToken;
    }

    /**
     * @return maximum tracking duration in milli-seconds.
     */
    public long getAutoMaxDurationMillis() {
        return autoMaxDurationMillis;
    }

    /**
     * @return amount of motion events for tracking.
     */
    public int getAutoMotionAmount() {
        return autoMotionAmount;
    }

    /**
     * @return tracking interval in milli-seconds.
     */
    public long getAutoMotionIntervalMillis() {
        return autoMotionIntervalMillis;
    }

    /**
     * Returns the set callback processing every json segment string.
     *
     * @return the set {@link MilalorCallback}.
     */
    public MilalorCallback getCallback() {
        return callback;
    }

    /**
     * @return the default additionalId (default: null)
     */
    public String getDefaultAdditionalId() {
        return defaultAdditionalId;
    }

    /**
     * Returns the initial flavor of this Milalor session.
     *
     * @return the {@link MilalorFlavor} used by this session.
     */
    public MilalorFlavor getFlavor() {
        return this.flavor;
    }

    /**
     * @return the maximum number of segments (default: -1)
     */
    public int getMaxSegments() {
        return maxSegments;
    }

    /**
     * Requests the maximum count of {@link MilalorQueryMaxCount} hits.<br>
     *
     * @param q which element 'hit' count to query
     * @return the count limit for the given queue, or 0 if none is set
     */
    public int getQueryMaxCount(MilalorQueryMaxCount q) {
        // 0 is returned both when no map exists and when the key is missing or maps to null.
        if(maxCountMap == null || !maxCountMap.containsKey(q)) {
            return 0;
        } else {
            final Integer i = maxCountMap.get(q);
            return i == null ? 0 : i;
        }
    }

    /**
     * @return sensory sample rate in microseconds, or -1 if none is set (see {@link Builder#setSampleRate(MilalorSettings.SensoryType, long)})
     */
    public int getSampleRate(SensoryType type) {
        // -1 means no rate is set, so it stays distinct from an actual rate of 0.
        if(sampleRateMap == null || !sampleRateMap.containsKey(type)) {
            return -1;
        } else {
            final Integer i = sampleRateMap.get(type);
            return i == null ? -1 : i;
        }
    }

    /**
     * @param type the type
     * @return true when full range query is enabled for the provided sensory type
     */
    public boolean getSegmentQueryFullRange(SensoryType type) {
        // Anything missing or null is treated as disabled.
        if(segmentQueryFullRangeMap == null || !segmentQueryFullRangeMap.containsKey(type)) {
            return false;
        } else {
            final Boolean b = segmentQueryFullRangeMap.get(type);
            return b == null ? false : b;
        }
    }

    /**
     * Returns a {@link MilalorTokenCallback} which is set.
     *
     * @return the token callback, can be null
     */
    public MilalorTokenCallback getTokenCallback() {
        return tokenCallback;
    }

    /**
     * @return the touch segment duration in milli-seconds.
     */
    public long getTouchSegmentDurationMillis() {
        return touchSegmentDurationMillis;
    }

    /**
     * Used internal.
     *
     * @return the wrapper id
     */
    public int getWrapper() {
        return wrapper;
    }

    /**
     * Returns the wrapper version (see getWrapper()).
     *
     * @return the wrapper version or "0"
     */
    public String getWrapperVersion() {
        return wrapperVersion;
    }

    /**
     * @return true if all sensors are forced to be considered active
     */
    public boolean isForceActivateAllSensors() {
        return forceActivateAllSensors;
    }

    /**
     * @return true if auto init segment is disabled
     */
    public boolean isInitSegmentDisabled() {
        return disableInitSegment;
    }

    /**
     * @return true if keys have to be dispatched manually
     */
    public boolean isManualKeysDispatcherEnabled() {
        return enableManualKeysDispatcher;
    }

    /**
     * @return true if motion events have to be dispatched manually
     */
    public boolean isManualMotionDispatcherEnabled() {
        return enableManualMotionDispatcher;
    }

    /**
     * @return true if the single touch segment is disabled
     */
    public boolean isTouchSegmentDisabled() {
        return disableTouchSegment;
    }

    /**
     * Builder for {@link MilalorSettings}
     */
    public static class Builder {
        protected MilalorSettings settings;

        protected Builder(String appToken, MilalorFlavor flavor) {
            // Fails early, so every built instance always has a non-empty token and a non-null
            // flavor.
            if(appToken == null || appToken.isEmpty())
                throw new IllegalArgumentException("appToken can't be null or empty!");
            if(flavor == null)
                throw new IllegalArgumentException("flavor can't be null!");

            settings = new MilalorSettings(appToken, flavor);
        }

        /**
         *
         * @return returns the created {@link MilalorSettings}
         */
        public MilalorSettings build() {

            // Returns the same object each time, not a copy; calls made on the Builder after
            // build() still change the settings that were returned.
            return settings;
        }

        /**
         * Disables the init segment.
         * @return this builder for further building
         */
        public Builder disableInitSegment() {
            settings.disableInitSegment = true;
            return this;
        }

        /**
         * Disables the touch segment.
         * @return this builder for further building
         */
        public Builder disableTouchSegment() {
            settings.disableTouchSegment = true;
            return this;
        }

        /**
         * Enables manual key dispatching.
         * @return this builder for further building
         */
        public Builder enableManualKeysDispatcher() {
            settings.enableManualKeysDispatcher = true;
            return this;
        }

        /**
         * Enables manual motion dispatching.
         *
         * @return this builder for further building
         */
        public Builder enableManualTouchDispatcher() {
            // The method name says touch, but it sets the motion dispatcher flag that
            // isManualMotionDispatcherEnabled reads.
            settings.enableManualMotionDispatcher = true;
            return this;
        }

        /**
         * Override the internal log processing with a {@link IMilalorLog} implementation.
         * @param logger the logger to use
         * @return this builder for further building
         */
        public Builder overrideLogger(IMilalorLog logger) {
            settings.loggerCallback = logger;
            return this;
        }

        /**
         * Sets a default additionalId; null or empty values are ignored.
         *
         * @param additionalId the default additionalId
         * @return this builder for further building
         */
        public Builder setDefaultAdditionId(String additionalId) {
            // A null or empty id leaves any earlier value as it was.
            if(additionalId != null && !additionalId.isEmpty())
                settings.defaultAdditionalId = additionalId;
            return this;
        }

        /**
         * Instructs Milalor to consider that all sensors are active.
         * Default is false.
         *
         * @return this builder for further building
         */
        public Builder setForceActivateAllSensors() {
            settings.forceActivateAllSensors = true;
            return this;
        }

        /**
         * Sets the callback to receive each generated json string.
         * A null callback is ignored.
         * @param callback the {@link MilalorCallback} to be set
         *
         * @return this builder for further building
         */
        public Builder setJsonCallback(MilalorCallback callback) {
            if(callback == null) {
                LOG.warn("setJsonCallback", "callback is null - ignoring");
                return this;
            }
            settings.callback = callback;
            return this;
        }

        /**
         * Sets the internal log level.
         *
         * @param logLevel the log-level processed by Milalor
         * @return this builder for further building
         */
        public Builder setLogLevel(LogLevel logLevel) {
            if(logLevel == null) {
                LOG.warn("setLogLevel", "logLevel is null - ignoring");
                return this;
            }
            settings.logLevel = logLevel;
            return this;
        }

        /**
         * Sets the "max segments" limit.
         * @param max the max value (default is: -1)
         * @return this builder for further building
         */
        public Builder setMaxSegments(int max) {
            // Any int is stored, including negative values and zero.
            settings.maxSegments = max;
            return this;
        }

        /**
         * Limit the number of elements for the given query; negative counts are ignored.
         *
         * @param queue which MilalorQueryMaxCount property to set
         * @param count limit of count
         * @return this builder for further building
         */
        public Builder setQueryMaxCount(MilalorQueryMaxCount queue, int count) {
            if (queue == null) {
                return this;
            }
            // Negative counts leave the existing limit in place; 0 is accepted and stored.
            if (count >= 0) {
                settings.maxCountMap.put(queue, count);
            }
            return this;
        }

        /**
         * Set sensory sample rate based on time intervals.
         *
         * @param type the SensoryType to set the value for
         * @param timeInterval time between scans in milli-seconds
         * @return this builder for further building
         */
        public Builder setSampleRate(SensoryType type, long timeInterval) {
            if (type == null) {
                return this;
            }
            // Milliseconds become microseconds, for example 20 ms becomes 20 000; above about 2
            // 147 483 ms the int cast overflows and changes sign, and negative intervals are
            // stored as given.
            int rate = (int) TimeUnit.MILLISECONDS.toMicros(timeInterval);
            settings.sampleRateMap.put(type, rate);
            return this;
        }

        /**
         * Sets a callback receiving token information.
         *
         * @param tokenCallback the callback called for every token
         * @return this builder for further building
         */
        public Builder setTokenCallback(MilalorTokenCallback tokenCallback) {
            if(tokenCallback == null) {
                LOG.warn("setTokenCallback", "callback is null - ignoring");
                return this;
            }
            settings.tokenCallback = tokenCallback;
            return this;
        }

        /**
         * Enables the full range query for the given sensory type.
         *
         * @param sensoryType the sensory type which will be changed
         * @return this builder for further building
         */
        public Builder setSegmentQueryFullRange(SensoryType sensoryType) {
            if (sensoryType == null) {
                return this;
            }
            settings.segmentQueryFullRangeMap.put(sensoryType, true);
            return this;
        }

        /**
         * Sets the touch segment duration (default is 1000).
         *
         * @param millis the duration in milli-seconds.
         * @return this builder for further building
         */
        public Builder setTouchSegmentDurationMillis(long millis) {
            settings.touchSegmentDurationMillis = millis;
            return this;
        }

        /**
         * Sets the tracking interval.
         *
         * @param trackingInterval the new tracking interval in milli-seconds
         * @return this builder for further building
         */
        public Builder setTrackingInterval(long trackingInterval) {
            settings.autoMotionIntervalMillis = trackingInterval;
            return this;
        }

        /**
         * Sets the maximum tracking duration.
         *
         * @param maxDuration the new maximum tracking duration in milli-seconds
         * @return this builder for further building
         */
        public Builder setTrackingMaxDuration(long maxDuration) {
            settings.autoMaxDurationMillis = maxDuration;
            return this;
        }

        /**
         * Sets the amount of motion events for tracking.
         *
         * @param motionAmount the motion amount
         * @return this builder for further building
         */
        public Builder setTrackingMotionAmount(int motionAmount) {
            settings.autoMotionAmount = motionAmount;
            return this;
        }

        /**
         * Informs Milalor on which wrapper it runs.
         *
         * @param wrapper The wrapper Id (0 -> none)
         * @param wrapperVersion The wrapper Version
         * @return this builder for further building
         */
        public Builder setWrapperInfo(int wrapper, String wrapperVersion) {
            settings.wrapper = wrapper;
            // The version is stored as given, including null.
            settings.wrapperVersion = wrapperVersion;
            return this;
        }
    }
}
