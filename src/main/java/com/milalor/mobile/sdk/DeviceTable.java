/*
 * Keeps a map from device id to a snapshot of that device. The map is filled from the ids the
 * input manager knows at construction and then updated by the listener methods. describeInto reads
 * it under the same lock that the updates take.
 */
package com.milalor.mobile.sdk;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.LinkedList;
import java.util.TreeMap;

/** The input devices attached, kept up to date by the input manager's callbacks. */
public final class DeviceTable implements InputManager.InputDeviceListener {
    public final InputManager inputManager;
    public final TreeMap<Integer, InputDeviceInfo> devices = new TreeMap<>();

    public DeviceTable(InputManager inputManager) {
        this.inputManager = inputManager;
        for (int id : inputManager.getInputDeviceIds()) onInputDeviceAdded(id);
    }

    @Override
    public final synchronized void onInputDeviceAdded(int deviceId) {
        InputDevice device = inputManager.getInputDevice(deviceId);
        // A device that is gone before it can be read yields null and is skipped. An id already
        // present is overwritten with a fresh snapshot.
        if (device != null) devices.put(deviceId, new InputDeviceInfo(device));
    }

    @Override
    public final synchronized void onInputDeviceRemoved(int deviceId) {
        devices.remove(deviceId);
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        // A change is handled by reading the device again, which replaces its old snapshot under
        // the lock taken in onInputDeviceAdded.
        onInputDeviceAdded(deviceId);
    }

    /** Puts the devices into the meta data, with how many give touches and how many keys. */
    public final synchronized void describeInto(MilalorMetaInformation meta) {
        int motion = 0, keys = 0;
        for (InputDeviceInfo device : devices.values()) {
            if ((device.source & InputDevice.SOURCE_CLASS_POINTER) != 0) motion++;
            if (device.keyboardType != InputDevice.KEYBOARD_TYPE_NONE) keys++;
        }
        // The list is a copy in ascending id order, so later map updates leave it alone. One
        // device may count toward both totals, such as a touchscreen that also reports a keyboard
        // type.
        meta.inputDevices = new LinkedList<>(devices.values());
        meta.inputDevicesMotion = motion;
        meta.inputDevicesKeys = keys;
    }
}
