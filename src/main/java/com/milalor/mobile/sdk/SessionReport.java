/*
 * Holds what is collected for one recorded segment of a session: credentials, app and device
 * details, Android meta information, timing, screen resolution and per-sensor sample sequences.
 * toMap turns it into nested maps with string keys for JSON conversion. Callers fill the public
 * fields directly, then call toMap, which reads metaData, times and resolutionData without null
 * checks, so those must be set first. toString gives a readable summary that prints only the sizes
 * of the sequences, through appendSequenceSize.
 */
package com.milalor.mobile.sdk;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

public final class SessionReport {

    /* Auth. */
    public String appToken;
    public String userId;
    /**
     * Sent as additional_id but labelled matchingId in toString.
     */
    public String additionalId;

    // flag to identify a new session
    public boolean isNew;

    /* Device. */
    private final static int PLATFORM = 1; // Android = 1
    public int wrapper;
    public String wrapperVersion;

    /** Name of the segment. */
    public String segName;
    /** ID of the segment. */
    public String segId;
    /** Session id string. */
    public String sessionId;

    /** Running total of segments. */
    public int segCount;
    /** Total segments for this user in this application. */
    public int userSegCount;

    public int mode;
    /**
     * Stored as a raw int; toMap sends the number itself, while toString first turns it into a
     * MilalorFlavor through valueOf.
     */
    public int flavor;

    // Property indicator for filled sequences
    public long supportedSensors;
    /**
     * Sent as active_sensors; toString prints only this one, labelled indicator, and leaves
     * supportedSensors out.
     */
    public long activeSensors;

    public String appPackageName;   // package name
    public String appVersionName;   // version string representation
    public String appVersionCode; // version code

    public String sdkVersionName; // Milalor sdk version

    public int screenWidth, screenHeight; // device screen in pixels
    public int appWidth, appHeight;  // app screen in pixels
    public AndroidResolution resolutionData;
    public float density, xdpi, ydpi;
    public int densityDpi;
    /** How the segment ended (1 ended, 2 last by the limit, 3 motion amount, 4 duration) and its type. */
    public int endType, segmentType;

    // MetaAndroid Data
    public MilalorMetaInformation metaData;

    /**
     * Raw list placed into the map as key_values unchanged, with whatever elements it holds, and
     * by reference rather than as a copy.
     */
    public ArrayList keyValues;
    /**
     * Must be non-null before toMap, which reads its five time fields into the times sub-map.
     */
    public TimeSpan times;

    /* Data sequences. */
    public LinkedList lifeSeq;
    /**
     * The only typed sequence, with each entry a Double array; the other sequences are raw lists
     * whose element type is left open.
     */
    public LinkedList<Double[]> motionSeq;
    public LinkedList keySeq;
    public LinkedList accSeq;
    public LinkedList magSeq;
    public LinkedList gyroSeq;
    public LinkedList geomagSeq;
    public LinkedList proxSeq;
    public LinkedList lightSeq;
    public LinkedList pressureSeq;
    public LinkedList tempSeq;
    public LinkedList stepSeq;
    public LinkedList resolutionSeq;
    public LinkedList batterySeq;

    // the prompt
    public int prompt;

    /**
     * Returns this {@code SessionReport}'s fields as a {@code Map} for Json conversion.
     *
     * @return  a mapping representing the JSON body of this report.
     */
    public final TreeMap<String, Object> toMap() {
        // A TreeMap keeps its keys sorted, so this level and every nested map come out in
        // alphabetical key order whatever the order of the put calls; a null field value is still
        // stored as an entry with a null value.
        TreeMap<String, Object> reportData = new TreeMap<>();

        // authentication data
        reportData.put("app_token", this.appToken);
        reportData.put("user_id", this.userId);
        reportData.put("additional_id", this.additionalId);
        // platform data
        reportData.put("platform", PLATFORM);
        reportData.put("wrapper", this.wrapper);
        reportData.put("wrapper_version", this.wrapperVersion);
        // runtime information
        reportData.put("seg_name", this.segName);
        reportData.put("seg_id", this.segId);
        reportData.put("session_id", this.sessionId);
        // application specific data
        reportData.put("app_package_name", this.appPackageName);
        reportData.put("app_version_name", this.appVersionName);
        reportData.put("app_version_code", this.appVersionCode);

        // sdk version
        reportData.put("sdk_version_name", this.sdkVersionName);

        // From here to supported_sensors the values are primitives, so they are autoboxed and can
        // never be null in the map.
        reportData.put("seg_count", this.segCount);
        reportData.put("user_seg_count", this.userSegCount);
        reportData.put("mode", this.mode);
        reportData.put("end_type", this.endType);
        reportData.put("seg_type", this.segmentType);
        reportData.put("flavor", this.flavor);
        // active_sensors and supported_sensors are boxed as Long, not Integer.
        reportData.put("active_sensors", this.activeSensors);
        reportData.put("supported_sensors", this.supportedSensors);

        // meta (Android) data
        MilalorMetaInformation metaData = this.metaData;
        // Collects four sub-maps (build, version, security, emulation) plus the input device data,
        // and is stored as meta_android once complete.
        TreeMap<String, Object> metaMap = new TreeMap<>();

        // metaData and each of its info objects are dereferenced without a check, so a null at any
        // of them ends toMap with a NullPointerException.
        BuildInfo build = metaData.buildInfo;
        TreeMap<String, Object> buildMap = new TreeMap<>();
        buildMap.put("board", build.board);
        buildMap.put("bootloader", build.bootloader);
        buildMap.put("brand", build.brand);
        buildMap.put("cpu_abi", build.cpuAbi);
        buildMap.put("cpu_abi2", build.cpuAbi2);
        buildMap.put("device", build.device);
        buildMap.put("display", build.display);
        buildMap.put("fingerprint", build.fingerprint);
        buildMap.put("hardware", build.hardware);
        buildMap.put("host", build.host);
        buildMap.put("id", build.id);
        buildMap.put("manufacturer", build.manufacturer);
        buildMap.put("model", build.model);
        buildMap.put("product", build.product);
        buildMap.put("radio", build.radio);
        buildMap.put("tags", build.tags);
        buildMap.put("type", build.type);
        buildMap.put("user", build.user);
        buildMap.put("supported_32_bit_abis", build.supported32BitAbis);
        buildMap.put("supported_64_bit_abis", build.supported64BitAbis);
        buildMap.put("supported_abis", build.supportedAbis);
        buildMap.put("time", build.time);
        metaMap.put("build", buildMap);

        VersionInfo version = metaData.versionInfo;
        TreeMap<String, Object> versionMap = new TreeMap<>();
        versionMap.put("base_os", version.baseOs);
        versionMap.put("codename", version.codename);
        versionMap.put("incremental", version.incremental);
        versionMap.put("release", version.release);
        versionMap.put("security_patch", version.securityPatch);
        versionMap.put("preview_sdk_int", version.previewSdkInt);
        versionMap.put("sdk_int", version.sdkInt);
        metaMap.put("version", versionMap);

        SecurityInfo security = metaData.securityInfo;
        TreeMap<String, Object> securityMap = new TreeMap<>();
        securityMap.put("android_id", security.androidId);
        securityMap.put("bluetooth_on", security.bluetoothOn);
        securityMap.put("rooted", security.rooted);
        metaMap.put("security", securityMap);

        EmulationInfo emulation = metaData.emulationInfo;
        TreeMap<String, Object> emulationMap = new TreeMap<>();
        emulationMap.put("flags", emulation.flags);
        emulationMap.put("num_cores", emulation.numCores);
        emulationMap.put("elf_machine", emulation.elfMachine);
        emulationMap.put("jre_bitness", emulation.jreBitness);
        emulationMap.put("total_memory", emulation.totalMemory);
        emulationMap.put("cpu_vendor", emulation.cpuVendor);
        emulationMap.put("gles_code", emulation.glesCode);
        emulationMap.put("gles_vendor", emulation.glesVendor);
        emulationMap.put("gles_version", emulation.glesVersion);
        emulationMap.put("gles_renderer", emulation.glesRenderer);
        emulationMap.put("duration_millis", emulation.durationMillis);
        metaMap.put("emulation", emulationMap);

        // Each InputDeviceInfo becomes its own sorted map, added in the iteration order of
        // metaData.inputDevices; an empty collection yields an empty list.
        LinkedList<TreeMap<String, Object>> inputDevices = new LinkedList<>();
        for (InputDeviceInfo device : metaData.inputDevices) {
            TreeMap<String, Object> deviceMap = new TreeMap<>();
            deviceMap.put("device_id", device.deviceId);
            deviceMap.put("source", device.source);
            deviceMap.put("keyboard_type", device.keyboardType);
            deviceMap.put("vendor_id", device.vendorId);
            deviceMap.put("controller_num", device.controllerNum);
            deviceMap.put("product_id", device.productId);
            deviceMap.put("name", device.name);
            deviceMap.put("virtual", device.virtual);
            deviceMap.put("external", device.external);
            inputDevices.add(deviceMap);
        }
        metaMap.put("input_devices", inputDevices);
        // Both values are taken straight from metaData and placed beside the per-device list
        // rather than inside it.
        metaMap.put("input_devices_motion", metaData.inputDevicesMotion);
        metaMap.put("input_devices_keys", metaData.inputDevicesKeys);
        reportData.put("meta_android", metaMap);

        // times
        TimeSpan times = this.times;
        TreeMap<String, Object> timesMap = new TreeMap<>();
        timesMap.put("ts_start", times.tsStart);
        timesMap.put("ts_end", times.tsEnd);
        timesMap.put("uptime_start", times.uptimeStart);
        timesMap.put("uptime_end", times.uptimeEnd);
        timesMap.put("ts_sdk_init", times.tsSdkInit);
        reportData.put("times", timesMap);

        // applications scene (size, UI elements)
        reportData.put("screen_width", this.screenWidth);
        reportData.put("screen_height", this.screenHeight);
        reportData.put("app_width", this.appWidth);
        reportData.put("app_height", this.appHeight);
        AndroidResolution resolutionData = this.resolutionData;
        // Mixes sources: xdpi and ydpi are read from resolutionData, which must not be null, while
        // density and density_dpi come from this report's own fields.
        TreeMap<String, Object> resolutionMap = new TreeMap<>();
        resolutionMap.put("xdpi", resolutionData.xdpi);
        resolutionMap.put("ydpi", resolutionData.ydpi);
        resolutionMap.put("density", this.density);
        resolutionMap.put("density_dpi", this.densityDpi);
        reportData.put("resolution_android", resolutionMap);

        reportData.put("key_values", keyValues);

        // the prompt question object
        reportData.put("prompt", prompt);
        reportData.put("is_new", this.isNew);

        /* Data sequences. */
        reportData.put("seq_life", this.lifeSeq);
        // Like seq_life above, each sequence goes in by reference, so later changes to a list show
        // through a map already built, and a null list becomes a null value under its seq_ key.
        reportData.put("seq_motion", this.motionSeq);
        reportData.put("seq_key", this.keySeq);
        reportData.put("seq_acc", this.accSeq);
        reportData.put("seq_mag", this.magSeq);
        reportData.put("seq_gyro", this.gyroSeq);
        reportData.put("seq_geomag", this.geomagSeq);
        reportData.put("seq_prox", this.proxSeq);
        reportData.put("seq_light", this.lightSeq);
        reportData.put("seq_pressure", this.pressureSeq);
        reportData.put("seq_temp", this.tempSeq);
        reportData.put("seq_step", this.stepSeq);
        reportData.put("seq_resolution", this.resolutionSeq);
        reportData.put("seq_battery", this.batterySeq);

        // The map itself is new on each call, but keyValues and the sequence lists inside it are
        // this report's own instances, not copies.
        return reportData;
    }

    @Override
    public final String toString() {
        // Some labels differ from the toMap keys (name, matchingId, index, indicator), and for
        // each sequence only its element count is printed, never its content.
        StringBuilder builder = new StringBuilder();

        builder.append("name = ").append(this.segName).append("\n");
        builder.append("appToken = ").append(this.appToken).append("\n");
        builder.append("sessionId = ").append(this.sessionId).append("\n");

        builder.append("userId = ").append(this.userId).append("\n");
        builder.append("matchingId = ").append(this.additionalId).append("\n");
        builder.append("mapKeyValues = ").append(this.keyValues).append("\n");
        builder.append("times = ").append(this.times).append("\n");
        builder.append("platform = ").append(PLATFORM).append("\n");
        builder.append("index = ").append(this.segCount).append("\n");
        builder.append("mode = ").append(this.mode).append("\n");

        // MilalorFlavor.valueOf is called with the stored int rather than a name, so the printed
        // text is whatever that lookup returns.
        MilalorSettings.MilalorFlavor flavor = MilalorSettings.MilalorFlavor.valueOf(this.flavor);
        builder.append("flavor = ").append(flavor).append("\n");

        builder.append("indicator = ").append(this.activeSensors).append("\n");

        // resolutionData, times and metaData print through their own toString; StringBuilder
        // appends a null as the text null instead of throwing, unlike toMap.
        builder.append("resolutionData = ").append(this.resolutionData).append("\n");
        builder.append("metaData = ").append(this.metaData).append("\n");

        // If a sequence is null, appendSequenceSize writes nothing, not even a line break, so the
        // next label joins this one; a null lifeSeq and a motionSeq of 12 entries give the line
        // seq_life = seq_motion = 12.
        builder.append("seq_life = ");
        appendSequenceSize(builder, this.lifeSeq);

        builder.append("seq_motion = ");
        appendSequenceSize(builder, this.motionSeq);

        builder.append("seq_key = ");
        appendSequenceSize(builder, this.keySeq);

        builder.append("seq_acc = ");
        appendSequenceSize(builder, this.accSeq);

        builder.append("seq_mag = ");
        appendSequenceSize(builder, this.magSeq);

        builder.append("seq_gyro = ");
        appendSequenceSize(builder, this.gyroSeq);

        builder.append("Gseq_geomagRV = ");
        appendSequenceSize(builder, this.geomagSeq);

        builder.append("seq_prox = ");
        appendSequenceSize(builder, this.proxSeq);

        builder.append("seq_light = ");
        appendSequenceSize(builder, this.lightSeq);

        builder.append("seq_pressure = ");
        appendSequenceSize(builder, this.pressureSeq);

        builder.append("seq_temp = ");
        appendSequenceSize(builder, this.tempSeq);

        builder.append("seq_step = ");
        appendSequenceSize(builder, this.stepSeq);

        builder.append("seq_resolution = ");
        appendSequenceSize(builder, this.resolutionSeq);

        builder.append("Battery = ");
        appendSequenceSize(builder, this.batterySeq);

        return builder.toString();
    }

    /**
     * Writes only the entry count and a newline, so a list of 300 samples shows as 300; a null
     * list returns at once and leaves sb untouched.
     */
    public static void appendSequenceSize(StringBuilder sb, LinkedList sequence) {
        if (sequence == null) return;
        sb.append(sequence.size()).append("\n");
    }
}
