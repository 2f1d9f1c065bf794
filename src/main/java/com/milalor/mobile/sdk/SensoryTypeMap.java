/*
 * Builds a lookup table once, when the class loads, from the ordinals of the listed SensoryType
 * constants to the fixed case numbers 1 to 10. A switch can then branch on the table entry rather
 * than on the enum itself.
 */
package com.milalor.mobile.sdk;

// Maps the ordinals of MilalorSettings.SensoryType to switch case indices.
public abstract class SensoryTypeMap {
    /**
     * Sized by the enum's constant count, so every ordinal has a slot; constants not assigned
     * below keep the default 0, which none of the numbers used here match.
     */
    public static final int[] CASE_INDEX = new int[MilalorSettings.SensoryType.values().length];

    static {
        // Each assignment has its own try, so a constant absent at run time, which raises
        // NoSuchFieldError, skips only its own entry and leaves the other entries filled.
        try {
            CASE_INDEX[MilalorSettings.SensoryType.ACCELEROMETER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.MAGNETIC_FIELD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.GYROSCOPE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.LIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.BATTERY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.PRESSURE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.PROXIMITY.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.STEP_DETECTOR.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.AMBIENT_TEMPERATURE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
    }
}
