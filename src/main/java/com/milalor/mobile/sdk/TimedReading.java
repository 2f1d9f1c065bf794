package com.milalor.mobile.sdk;

/**
 * Timestamped single float reading.
 */
public final class TimedReading extends SensorValue {
    public float value;

    @Override
    public final void copyInto(SensorValue other) {
        // Copies only into another TimedReading. Any other target is left unchanged.
        if (!(other instanceof TimedReading)) return;
        final TimedReading o = (TimedReading) other;
        o.value = this.value;
        o.time = this.time;
    }

    @Override
    public final boolean isCompatibleWith(SensorValue other) {
        // Only value is compared, so two readings with the same value but different time count
        // as compatible.
        if (!(other instanceof TimedReading)) return false;
        // Cast
        final TimedReading o = (TimedReading) other;
        return (value == o.value);
    }

    @Override
    public final Object clone() {
        TimedReading clone = new TimedReading();
        copyInto(clone);
        return clone;
    }

    @Override
    public final String toString() {
        return String.format("[%s, %s]", time, value);
    }

    /**
     * @return Java Double matrix representation of type.
     */
    @Override
    public final Double[] toDoubleArray() {
        // The order is time, then value, as in toString.
        Double[] doubles = new Double[2];
        doubles[0] = (double) time;
        doubles[1] = (double) value;
        return doubles;
    }

    @Override
    public final SensorValue copy() {
        TimedReading clone = new TimedReading();
        copyInto(clone);
        return clone;
    }
}
