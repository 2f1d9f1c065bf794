/*
 * Copies one InputDevice's identifying values into final fields at construction, so the snapshot
 * does not follow later changes to the device.
 */
package com.milalor.mobile.sdk;

import android.os.Build;
import android.view.InputDevice;

/** What the report tells of one input device. */
public final class InputDeviceInfo {
    public final int deviceId;
    public final int source;
    public final int keyboardType;
    public final int vendorId;
    public final int controllerNum;
    public final int productId;
    public final String name;
    public final boolean virtual;
    public final boolean external;

    public InputDeviceInfo(InputDevice device) {
        deviceId = device.getId();
        source = device.getSources();
        keyboardType = device.getKeyboardType();
        vendorId = device.getVendorId();
        controllerNum = device.getControllerNumber();
        productId = device.getProductId();
        name = device.getName();
        virtual = device.isVirtual();
        // isExternal exists only from API 29. On older systems the device is reported as not
        // external.
        external = Build.VERSION.SDK_INT >= 29 && device.isExternal();
    }
}
