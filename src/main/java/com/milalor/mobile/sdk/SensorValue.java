package com.milalor.mobile.sdk;

/**
 *  Base class for a single sensor value.
 */
public abstract class SensorValue {
    /**
     * Time of the sample (uptime milliseconds), shared by every value type.
     */
    public long time;

    /**
     * Copies this value's fields into the given target.
     */
    public abstract void copyInto(SensorValue sensorValue);

    public abstract SensorValue copy();

    public abstract Double[] toDoubleArray();

    public abstract boolean isCompatibleWith(SensorValue sensorValue);
}
