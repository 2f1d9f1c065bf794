package com.milalor.mobile.sdk;

import java.util.HashMap;
import java.util.Map;

/** Direction of a reading against the one before; codes as SensorReading.trend holds them. */
public enum Trend {
    /**
     * The codes are stored values, so renumbering changes how saved trends read.
     */
    DOWN(0), SLIGHTLY_DOWN(1), FLAT(2), SLIGHTLY_UP(3), UP(4);

    /**
     * An unknown code looks up to null.
     */
    public static final Map<Integer, Trend> byCode = new HashMap<>();

    static {
        for (Trend t : values()) byCode.put(t.code, t);
    }

    public final int code;

    Trend(int code) {
        this.code = code;
    }
}
