/*
 * Holds device facts gathered from a Context (build, version, security and emulation info) with
 * three untyped lists for pending segments, events and logs, plus an input-device list and its
 * touch and key counts. The first constructor builds new info objects and empty lists. The second
 * reuses another instance's four info objects and takes the three given lists as they are.
 */
package com.milalor.mobile.sdk;

import android.content.Context;

import java.util.LinkedList;

/** Device meta information together with queued segments, events and logs. */
public final class MilalorMetaInformation {
    public final BuildInfo buildInfo;
    public final VersionInfo versionInfo;
    public final SecurityInfo securityInfo;
    public final EmulationInfo emulationInfo;
    public final LinkedList pendingSegments;
    public final LinkedList pendingEvents;
    public final LinkedList pendingLogs;
    /** The input devices, and how many of them give touches and keys (DeviceTable.describeInto). */
    public LinkedList<InputDeviceInfo> inputDevices = new LinkedList<>();
    public int inputDevicesMotion;
    public int inputDevicesKeys;

    @Override
    public final String toString() {
        return "MilalorMetaInformation{" +
                "build=" + buildInfo +
                ", version="+ versionInfo +
                ", security="+securityInfo +
                ", emulation="+emulationInfo +
                "}";
    }

    public MilalorMetaInformation(Context context) {
        this.buildInfo = new BuildInfo();
        this.versionInfo = new VersionInfo();
        this.securityInfo = new SecurityInfo(context);
        this.emulationInfo =  new EmulationInfo();
        pendingSegments = new LinkedList();
        pendingEvents = new LinkedList();
        pendingLogs = new LinkedList();
    }

    /**
     * The info objects are shared with copyFrom by reference, and the given lists are stored
     * without copying, so later changes to them show here. inputDevices starts as a new empty list
     * and both counts start at zero.
     */
    public MilalorMetaInformation(MilalorMetaInformation copyFrom, LinkedList pendingSegments, LinkedList pendingEvents, LinkedList pendingLogs) {
        buildInfo = copyFrom.buildInfo;
        versionInfo = copyFrom.versionInfo;
        securityInfo = copyFrom.securityInfo;
        this.emulationInfo =  copyFrom.emulationInfo;
        this.pendingSegments = pendingSegments;
        this.pendingEvents = pendingEvents;
        this.pendingLogs = pendingLogs;
    }
}
