package com.milalor.mobile.sdk;

import java.util.HashMap;

/**
 * Simple Holder class for a segment record
 */
public final class SegmentRecord {
    public boolean finished = false;
    public final String name;
    public final MilalorMetaInformation metaInformation;
    public final HashMap<String, String> keyValues;
    public final ScreenResolution resolution;
    public long startTimeMillis;
    public long endTimeMillis;
    public long startUptimeMillis;
    public long endUptimeMillis;
    public final String id;
    public String userId;
    public String additionalId;
    public int segmentType;
    public int segmentCount;
    public int userSegmentCount;
    /** INIT and USERID records: their upload is not dropped while the server asks to skip (x-qsd). */
    public boolean urgent;
    public String value;
    public int priority;
    public int retryCount;

    public SegmentRecord(String id, MilalorMetaInformation metaInformation, ScreenResolution resolution) {
        // A record made with this constructor is named "INIT" and has no user id.
        this("INIT", null, id, metaInformation, resolution);
    }

    public SegmentRecord(String name, String userId, String id, MilalorMetaInformation metaInformation, ScreenResolution resolution) {
        this.name = name;
        this.userId = userId;
        this.id = id;
        this.metaInformation = metaInformation;
        // Map that holds the String pairs added through putKeyValue; a repeated key replaces
        // the earlier value.
        this.keyValues = new HashMap<>();
        this.resolution = resolution;
    }

    public final void putKeyValue(String key, String value) {
        this.keyValues.put(key, value);
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The wall-clock start and the uptime start are set together, so the two stay paired; the
     * second parameter is the uptime in milliseconds.
     */
    public final void setStart(long start, long uptimeMillis) {
        this.startTimeMillis = start;
        this.startUptimeMillis = uptimeMillis;
    }

    @Override
    public final String toString() {
        // Leaves out id, userId, value, priority, retryCount and finished.
        return "MilalorSegment{name='" + this.name + "', mapKeyValues=" + this.keyValues + ", startTime=" + this.startTimeMillis
                + ", endTime=" + this.endTimeMillis + ", uptimeStart=" + this.startUptimeMillis + ", uptimeEnd=" + this.endUptimeMillis + "}";
    }
}
