package com.milalor.mobile.sdk;

/**
 * Timestamped single float reading.
 */
public final class TimedReading extends SensorValue {
    public float value2;

    @Override
    public final void copyInto(SensorValue other) {
        // Copies only into another TimedReading. Any other target is left unchanged.
        if (!(other instanceof TimedReading)) return;
        final TimedReading o = (TimedReading) other;
        o.value2 = this.value2;
        o.value = this.value;
    }

    @Override
    public final boolean isCompatibleWith(SensorValue other) {
        // Only value2 is compared, so two readings with the same value2 but different value count
        // as compatible.
        if (!(other instanceof TimedReading)) return false;
        // Cast
        final TimedReading o = (TimedReading) other;
        return (value2 == o.value2);
    }

    @Override
    public final Object clone() {
        TimedReading clone = new TimedReading();
        copyInto(clone);
        return clone;
    }

    @Override
    public final String toString() {
        return String.format("[%s, %s]", value, value2);
    }

    /**
     * @return Java Double matrix representation of type.
     */
    @Override
    public final Double[] toDoubleArray() {
        // The order is value, then value2, as in toString.
        Double[] doubles = new Double[2];
        doubles[0] = (double) value;
        doubles[1] = (double) value2;
        return doubles;
    }

    @Override
    public final SensorValue copy() {
        TimedReading clone = new TimedReading();
        copyInto(clone);
        return clone;
    }
}
