package com.milalor.mobile.sdk;

/** Counts the touches a buffer holds between two uptimes, stopping at a cap. */
public final class MotionCounter {
    private MotionCounter() {
    }

    public static int count(DataManager.RingBuffer samples, long start, long end, int cap) {
        int count = 0;
        // The samples are read while holding the buffer's lock.
        synchronized (samples) {
            for (SensorValue sample : samples.items) {
                if (count >= cap) break;
                // Both ends are inclusive, and samples with time 0 never count. The result is at
                // most cap, so a cap of 0 gives 0.
                if (sample.time != 0 && sample.time >= start && sample.time <= end) count++;
            }
        }
        return count;
    }
}
