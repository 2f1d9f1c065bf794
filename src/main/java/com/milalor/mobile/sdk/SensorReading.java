package com.milalor.mobile.sdk;

public final class SensorReading extends SensorValue {
    /**
     * trend holds a code that is looked up in Trend.byCode, not a Trend ordinal.
     */
    public int trend, sampleCount, dropCount, errorCount, retries;
    public long timestamp;
    public float minimum, maximum, average, deviation, last;

    @Override
    public final void copyInto(SensorValue other) {
        // A target of any other SensorValue type is left untouched, and no error is raised.
        if (other instanceof SensorReading) {
            SensorReading target = (SensorReading)other;
            // time is inherited from SensorValue and copied along with this class's own fields.
            target.time = time;
            target.timestamp = timestamp;
            target.trend = trend;
            target.minimum = minimum;
            target.maximum = maximum;
            target.average = average;
            target.deviation = deviation;
            target.last = last;
            target.sampleCount = sampleCount;
            target.dropCount = dropCount;
            target.errorCount = errorCount;
            target.retries = retries;
        }
    }

    @Override
    public final SensorValue copy() {
        SensorReading reading = new SensorReading();
        copyInto(reading);
        return reading;
    }

    /**
     * dropCount, errorCount and retries are left out of this array, although toString prints them.
     */
    @Override
    public final Double[] toDoubleArray() {
        // Nine values in a fixed order: time, timestamp, trend code, min, max, average,
        // deviation, last, sampleCount.
        return new Double[] {
            (double)this.time,
            (double)this.timestamp,
            (double)this.trend,
            (double)this.minimum,
            (double)this.maximum,
            (double)this.average,
            (double)this.deviation,
            (double)this.last,
            (double)this.sampleCount
        };
    }

    @Override
    public final boolean isCompatibleWith(SensorValue other) {
        if (!(other instanceof SensorReading)) {
            return false;
        }
        SensorReading reading = (SensorReading)other;

        // Compares every field except time, so readings that differ only in time still count as
        // compatible.
        return (this.trend == reading.trend)
                && (this.timestamp == reading.timestamp)
                && (this.minimum == reading.minimum)
                && (this.maximum == reading.maximum)
                && (this.average == reading.average)
                && (this.deviation == reading.deviation)
                && (this.last == reading.last)
                && (this.sampleCount == reading.sampleCount)
                && (this.dropCount == reading.dropCount)
                && (this.errorCount == reading.errorCount)
                && (this.retries == reading.retries);
    }

    @Override
    public final Object clone() {
        // Builds a new instance instead of calling super.clone, so it behaves the same as copy.
        SensorReading reading = new SensorReading();
        copyInto(reading);
        return reading;
    }

    @Override
    public final String toString() {
        // Trend.byCode must contain every trend code; an unknown code fails the lookup with a
        // NullPointerException.
        int ordinal = Trend.byCode.get(trend).ordinal();
        // The symbol follows the Trend's ordinal, not the raw code. Ordinal 0 prints ↓, 1 prints
        // ↘, 2 prints ∞, 3 prints ↗, 4 prints ↑, and any higher ordinal prints ?. For example, a
        // code whose Trend has ordinal 3 shows as ↗.
        return String.format(
                "[%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s]",
                Long.valueOf(time),
                Long.valueOf(timestamp),
                ordinal != 0 ? ordinal != 1 ? ordinal != 2 ? ordinal != 3 ? ordinal != 4 ? "?" : "↑" : "↗" : "∞" : "↘" : "↓",
                Float.valueOf(minimum),
                Float.valueOf(maximum),
                Float.valueOf(average),
                Float.valueOf(deviation),
                Float.valueOf(last),
                Integer.valueOf(sampleCount),
                Integer.valueOf(dropCount),
                Integer.valueOf(errorCount),
                Integer.valueOf(retries));
    }
}
