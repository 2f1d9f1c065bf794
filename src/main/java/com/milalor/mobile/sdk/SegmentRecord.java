package com.milalor.mobile.sdk;

import java.util.HashMap;

/**
 * Simple Holder class for a segment record
 */
public final class SegmentRecord {
    public boolean finished = false;
    public final String name;
    public final MilalorMetaInformation tracker;
    public final HashMap keyValues;
    public final GeoLocation config;
    public long startTime;
    public long endTime;
    public long uptimeStart;
    public long uptimeEnd;
    public final String id;
    public String group;
    public String value;
    public int priority;
    public int retryCount;

    public SegmentRecord(String id, MilalorMetaInformation tracker, GeoLocation config) {
        // A record made with this constructor is named "INIT" and has no group.
        this("INIT", null, id, tracker, config);
    }

    public SegmentRecord(String name, String group, String id, MilalorMetaInformation tracker, GeoLocation config) {
        this.name = name;
        this.group = group;
        this.id = id;
        this.tracker = tracker;
        // Raw map that holds the String pairs added through putKeyValue; a repeated key replaces
        // the earlier value.
        this.keyValues = new HashMap();
        this.config = config;
    }

    public final void putKeyValue(String key, String value) {
        this.keyValues.put(key, value);
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The wall-clock start and the uptime start are set together, so the two stay paired; the
     * parameter name gives the uptime in nanoseconds.
     */
    public final void setStart(long start, long uptimeNanos) {
        this.startTime = start;
        this.uptimeStart = uptimeNanos;
    }

    @Override
    public final String toString() {
        // Leaves out id, group, value, priority, retryCount and finished.
        return "MilalorSegment{name='" + this.name + "', mapKeyValues=" + this.keyValues + ", startTime=" + this.startTime
                + ", endTime=" + this.endTime + ", uptimeStart=" + this.uptimeStart + ", uptimeEnd=" + this.uptimeEnd + "}";
    }
}
