/*
 * Takes a snapshot of android.os.Build when an instance is built: every field is read once, and
 * toString prints only brand, model and fingerprint.
 */
package com.milalor.mobile.sdk;

import android.os.Build;

/** The device's build (android.os.Build). */
public final class BuildInfo {
    public final String board = Build.BOARD;
    public final String bootloader = Build.BOOTLOADER;
    public final String brand = Build.BRAND;
    /**
     * CPU_ABI and CPU_ABI2 are deprecated in favor of SUPPORTED_ABIS; the warnings are suppressed.
     */
    @SuppressWarnings("deprecation")
    public final String cpuAbi = Build.CPU_ABI;
    @SuppressWarnings("deprecation")
    public final String cpuAbi2 = Build.CPU_ABI2;
    public final String device = Build.DEVICE;
    public final String display = Build.DISPLAY;
    public final String fingerprint = Build.FINGERPRINT;
    public final String hardware = Build.HARDWARE;
    public final String host = Build.HOST;
    public final String id = Build.ID;
    public final String manufacturer = Build.MANUFACTURER;
    public final String model = Build.MODEL;
    public final String product = Build.PRODUCT;
    /**
     * getRadioVersion may return null, for instance while the radio is off.
     */
    public final String radio = Build.getRadioVersion();
    public final String tags = Build.TAGS;
    public final String type = Build.TYPE;
    public final String user = Build.USER;
    /**
     * On a device with no 64-bit support, the 64-bit list is empty.
     */
    public final String[] supported32BitAbis = Build.SUPPORTED_32_BIT_ABIS;
    public final String[] supported64BitAbis = Build.SUPPORTED_64_BIT_ABIS;
    public final String[] supportedAbis = Build.SUPPORTED_ABIS;
    /**
     * Build time in milliseconds since the epoch.
     */
    public final long time = Build.TIME;

    @Override
    public final String toString() {
        return "BuildInfo{brand=" + brand + ", model=" + model + ", fingerprint=" + fingerprint + "}";
    }
}
