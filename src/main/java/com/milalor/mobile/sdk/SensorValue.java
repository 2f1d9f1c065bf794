package com.milalor.mobile.sdk;

/**
 *  Base class for a single sensor value.
 */
public abstract class SensorValue {
    /**
     * Time of the sample, shared by every value type.
     */
    public long timestamp;

    /**
     * Copies this value's fields into the given target.
     */
    public abstract void copyInto(SensorValue sensorValue);

    public abstract SensorValue copy();

    public abstract Double[] toDoubleArray();

    public abstract boolean isCompatibleWith(SensorValue sensorValue);
}
