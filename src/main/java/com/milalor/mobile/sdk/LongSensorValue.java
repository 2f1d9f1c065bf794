/*
 * A sensor value that carries only the inherited time; copy and clone each build a new instance
 * and fill it through copyInto, and the time is exported as a one-element array.
 */
package com.milalor.mobile.sdk;

public final class LongSensorValue extends SensorValue {

    @Override
    public final void copyInto(SensorValue sensorValue) {
        // A target of another type is ignored silently. Only the time is copied.
        if(!(sensorValue instanceof LongSensorValue))
            return;
        sensorValue.time = this.time;
    }

    @Override
    public final Object clone() {
        LongSensorValue v = new LongSensorValue();
        this.copyInto(v);
        return v;
    }

    @Override
    public final SensorValue copy() {
        LongSensorValue v = new LongSensorValue();
        this.copyInto(v);
        return v;
    }

    @Override
    public final String toString() {
        return String.format("[%s]", time);
    }

    @Override
    public final Double[] toDoubleArray() {
        return new Double[] { (double)this.time };
    }

    @Override
    public final boolean isCompatibleWith(SensorValue sensorValue) {
        // Returns false even for another LongSensorValue, so no value of this type is ever
        // reported compatible.
        return false;
    }
}
