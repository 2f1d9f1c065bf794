/*
 * Turns queued messages into segment lifecycle steps on this handler's Looper thread. These steps
 * begin and end manual segments; begin, split and end tracking segments; set user ids, additional
 * ids and key values; change the app token; and schedule touch checks. Each finished segment goes
 * through sendSegment. That method fills a SessionReport from the manager's shared state, then
 * either hands JSON to the settings callback or gzips and Base64-encodes the report into a request
 * posted to the network module's handler. The current and tracking segments, counters, limit flags
 * and last user id all live on the MilalorManager. Messages are ignored until manager.initialized
 * is true, and the release message clears that flag and drops every pending message.
 */
package com.milalor.mobile.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Handler for incoming events of {@link MilalorManager}; builds reports from {@link SegmentRecord}s
 * and hands them to the callback or the network module.
 */
public final class SegmentHandler extends Handler {

    /**
     * Holds the segment, counter, limit and settings state that every method here reads and
     * changes. handleMessage returns at once when it is null.
     */
    public final MilalorManager manager;

    /**
     * The Looper decides the thread on which handleMessage and all the segment methods run,
     * because they are reached through its message queue.
     */
    public SegmentHandler(Looper looper, MilalorManager manager) {
        super(looper);
        this.manager = manager;
    }

    /**
     * Stamps the end times on the record, then builds and dispatches one report. Callers here pass
     * endType 1 for a normal end, 2 when the segment limit is reached, and 3 or 4 when a tracking
     * segment is split on motion amount or duration. They pass mode 1 for tracking segments and 2
     * for manual, touch and USERID segments. Both values go into the report unchanged.
     */
    public final void sendSegment(SegmentRecord segmentRecord, long timeMillis, long uptimeMillis, int endType, int mode) {
        segmentRecord.endTimeMillis = timeMillis;
        segmentRecord.endUptimeMillis = uptimeMillis;

        // The sensor processor builds the report from the window between the segment's start
        // uptime and the end uptime passed in. The lines after this add or overwrite fields on
        // that report.
        SessionReport sessionReport = manager.sensorDataProcessor.buildReport(segmentRecord, segmentRecord.startUptimeMillis, uptimeMillis);
        sessionReport.appToken = manager.settings.getAppToken();
        sessionReport.sessionId = manager.instanceId;
        sessionReport.appPackageName = manager.packageName;
        sessionReport.appVersionName = manager.versionName;
        sessionReport.appVersionCode = String.valueOf(manager.versionCode);
        sessionReport.sdkVersionName = "1.15.0";
        sessionReport.wrapper = manager.settings.getWrapper();
        sessionReport.wrapperVersion = manager.settings.getWrapperVersion();
        sessionReport.endType = endType;
        sessionReport.mode = mode;
        sessionReport.flavor = manager.settings.getFlavor().value;
        // With no sensor filter on the manager, activeSensors is left as buildReport set it.
        MilalorSettings.SensoryType[] sensorFilter = manager.activeSensors;
        if (sensorFilter != null) {
            // one flag per configured sensor type
            boolean[] flagBits = new boolean[10];
            for (MilalorSettings.SensoryType type : sensorFilter) {
                switch (type) {
                    case AMBIENT_TEMPERATURE:
                        flagBits[1] = true;
                        break;

                    case ACCELEROMETER:
                        flagBits[9] = true;
                        break;

                    case GYROSCOPE:
                        flagBits[7] = true;
                        break;

                    case MAGNETIC_FIELD:
                        flagBits[8] = true;
                        break;

                    case GEOMAGNETIC_ROTATION_VECTOR:
                        flagBits[0] = true;
                        break;

                    case STEP_DETECTOR:
                        flagBits[2] = true;
                        break;

                    case PROXIMITY:
                        flagBits[3] = true;
                        break;

                    case LIGHT:
                        flagBits[6] = true;
                        break;

                    case BATTERY:
                        flagBits[5] = true;
                        break;

                    case PRESSURE:
                        flagBits[4] = true;
                        break;
                }
            }

            // The flags are passed to FlagEncoder in slot order, so changing an index here changes
            // what the encoded value means.
            sessionReport.activeSensors = FlagEncoder.encode(flagBits);
        }

        // Either the sensor info object or its sensor list may be null; in both cases
        // supportedSensors keeps whatever buildReport left.
        SensorInfo sensorInfoRef = manager.sensoryManager;
        if (sensorInfoRef != null) {
            List<Sensor> sensorList = sensorInfoRef.sensors;
            if (sensorList != null) {
                // one flag per available hardware sensor type
                boolean[] flagBits = new boolean[9];
                for (Sensor sensor : sensorList) {
                    int type = sensor.getType();
                    switch (type) {
                        // Sensor types not listed are skipped. Each case ends with continue rather
                        // than break, which moves straight on to the next sensor in the list.
                        default:
                            continue; // skip
                        case Sensor.TYPE_ACCELEROMETER:
                            flagBits[8] = true;
                            continue;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            flagBits[7] = true;
                            continue;
                        case Sensor.TYPE_GYROSCOPE:
                            flagBits[6] = true;
                            continue;
                        case Sensor.TYPE_LIGHT:
                            flagBits[5] = true;
                            continue;
                        case Sensor.TYPE_PRESSURE:
                            flagBits[4] = true;
                            continue;
                        case Sensor.TYPE_PROXIMITY:
                            flagBits[3] = true;
                            continue;
                        case Sensor.TYPE_AMBIENT_TEMPERATURE:
                            flagBits[1] = true;
                            continue;
                        case Sensor.TYPE_STEP_DETECTOR:
                            flagBits[2] = true;
                            continue;
                        case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                            flagBits[0] = true;
                            continue;
                    }
                }

                sessionReport.supportedSensors = FlagEncoder.encode(flagBits);
            }
        }

        sessionReport.segName = segmentRecord.name;
        sessionReport.segmentType = segmentRecord.segmentType;
        sessionReport.userId = segmentRecord.userId;
        // A segment without its own additional id falls back to the default from settings, which
        // may itself be null.
        if (segmentRecord.additionalId == null) {
            sessionReport.additionalId = manager.settings.getDefaultAdditionalId();
        } else {
            sessionReport.additionalId = segmentRecord.additionalId;
        }

        sessionReport.segCount = segmentRecord.segmentCount;
        sessionReport.userSegCount = segmentRecord.userSegmentCount;

        // Each map entry becomes a two-element array of key then value, in the map's iteration
        // order.
        sessionReport.keyValues = new ArrayList<>();
        for (Map.Entry<String, String> entry : segmentRecord.keyValues.entrySet()) {
            sessionReport.keyValues.add(new String[] {entry.getKey(), entry.getValue()});
        }

        // Wall-clock times are kept as they are, but uptimes become offsets from the manager's
        // start uptime. For example, a start of 7_000 with a manager start of 2_000 gives 5_000.
        sessionReport.times = new TimeSpan(
                segmentRecord.startTimeMillis,
                segmentRecord.endTimeMillis,
                segmentRecord.startUptimeMillis - manager.startUptimeMillis,
                segmentRecord.endUptimeMillis - manager.startUptimeMillis,
                manager.startTimeMillis
        );

        // A record without resolution data leaves every resolution and density field of the report
        // unset.
        ScreenResolution resolution = segmentRecord.resolution;
        if (resolution != null) {
            sessionReport.resolutionData = new AndroidResolution(resolution.xdpi, resolution.ydpi);
            sessionReport.density = resolution.density;
            sessionReport.densityDpi = resolution.densityDpi;
            sessionReport.xdpi = resolution.xdpi;
            sessionReport.ydpi = resolution.ydpi;
        }

        // isNew is set by the initialization message from the touch_checked preference.
        sessionReport.isNew = manager.isNew;
        // When a callback is configured, the report goes only to that callback and the network
        // module is not used at all. Without one, it is sent to the server.
        if (manager.settings.getCallback() != null) {
            try {
                Map<String, Object> deviceStaticInfo = new HashMap<>();
                deviceStaticInfo.put("app_token", sessionReport.appToken);
                // Both branches send platform as the constant 1.
                deviceStaticInfo.put("platform", 1);
                deviceStaticInfo.put("seg_name", sessionReport.segName);
                deviceStaticInfo.put("seg_count", sessionReport.segCount);
                deviceStaticInfo.put("user_seg_count", sessionReport.userSegCount);
                deviceStaticInfo.put("user_id", sessionReport.userId);
                deviceStaticInfo.put("additional_id", sessionReport.additionalId);
                deviceStaticInfo.put("sdk_version_name", sessionReport.sdkVersionName);
                deviceStaticInfo.put("mode", sessionReport.mode);

                MilalorSettings.MilalorCallback callback = manager.settings.getCallback();
                JsonEncoder jsonEncoder = manager.jsonEncoder;
                String deviceStaticInfoJson;
                // mapToJson is called while holding the JsonEncoder's lock. The toJson call just
                // after it does not hold the lock.
                synchronized (jsonEncoder) {
                    deviceStaticInfoJson = jsonEncoder.mapToJson(deviceStaticInfo);
                }

                // The callback gets two strings: the small header map and the full report map,
                // both as JSON.
                callback.onJsonSegment(deviceStaticInfoJson, manager.jsonEncoder.toJson(sessionReport.toMap()));
            } catch (Exception ex) {
                // Failures are logged and not rethrown, so a throwing callback cannot stop the
                // handler from processing later messages.
                MilalorManager.logger.exception("handleSegmentChange_json_sendoff", ex);
            }
        } else {
            try {
                NetworkModule milalorNetworkModule = manager.recordSender;
                // Without a network module, the report is logged as an error and dropped.
                if (milalorNetworkModule == null) {
                    MilalorManager.logger.error("handleSegmentChange_server_sendoff", "milalorNetworkModule is null");
                    return;
                }

                Map<String, Object> deviceStaticInfo = new HashMap<>();
                deviceStaticInfo.put("app_token", sessionReport.appToken);
                // Only a flavor whose value equals PRODUCTION's gives "prod"; every other flavor
                // is labelled "stage".
                deviceStaticInfo.put("env", sessionReport.flavor == MilalorSettings.MilalorFlavor.PRODUCTION.value ? "prod" : "stage");
                deviceStaticInfo.put("sdk_version", sessionReport.sdkVersionName);
                JsonEncoder jsonEncoder = manager.jsonEncoder;
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] reportJson = jsonEncoder.toJson(sessionReport.toMap()).getBytes();
                byte[] gzipPayload;
                try {
                    // The gzip stream must be closed before toByteArray, because close writes the
                    // final deflate block and the gzip trailer. Reading the buffer earlier would
                    // give a truncated archive.
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    OutputStream gzip = new GZIPOutputStream(b);
                    gzip.write(reportJson);
                    gzip.close();
                    gzipPayload = b.toByteArray();
                } catch (IOException ex) {
                    // The wrapped exception is caught by the enclosing catch below and logged, so
                    // the report is not sent.
                    throw new RuntimeException(ex);
                }

                // Base64.DEFAULT inserts line breaks in the encoded text, and they are kept inside
                // the payload string.
                deviceStaticInfo.put("payload", Base64.encodeToString(gzipPayload, Base64.DEFAULT));
                int motionSize = sessionReport.motionSeq.size();
                long motionDuration = 0;
                // Fewer than two motion samples gives a duration of 0. Otherwise the first field
                // of the last sample minus that of the first is cast to long and then
                // integer-divided. For example, 1_000.0 and 4_600.0 give 3_600, then 3.
                if (motionSize >= 2) {
                    Double[] start = sessionReport.motionSeq.get(0);
                    Double[] end = sessionReport.motionSeq.get(motionSize - 1);
                    motionDuration = (long) (end[0] - start[0]) / 1_000;
                }

                TimeSpan timeSpan = sessionReport.times;
                // Both offsets are relative to the manager's start uptime, so the difference is
                // the segment length. For example, 12_500 - 2_000 = 10_500 ms gives 10 after
                // integer division.
                long segmentDuration = (timeSpan.uptimeEnd - timeSpan.uptimeStart) / 1_000;
                deviceStaticInfo.put("platform", 1);
                deviceStaticInfo.put("user_id", sessionReport.userId);
                // Reads nested metadata directly. A missing metaData, securityInfo or buildInfo
                // throws, and the enclosing catch logs it and drops the report.
                deviceStaticInfo.put("device_id", sessionReport.metaData.securityInfo.androidId);
                deviceStaticInfo.put("session_id", sessionReport.sessionId);
                deviceStaticInfo.put("seg_count", sessionReport.segCount);
                deviceStaticInfo.put("user_seg_count", sessionReport.userSegCount);
                deviceStaticInfo.put("app_version", sessionReport.appVersionName);
                deviceStaticInfo.put("seg_name", sessionReport.segName);
                deviceStaticInfo.put("seg_duration", segmentDuration);
                deviceStaticInfo.put("cnt_motion", motionSize);
                deviceStaticInfo.put("motion_duration", motionDuration);
                deviceStaticInfo.put("model", sessionReport.metaData.buildInfo.model);
                deviceStaticInfo.put("is_new", sessionReport.isNew);

                String deviceStaticInfoJson = jsonEncoder.toJson(deviceStaticInfo);
                // Urgent records are sent as an InitSegmentRequest when a token callback exists
                // and the name is INIT, and otherwise as a SegmentRequest flagged true. Non-urgent
                // records are sent flagged false. Every request is posted as message 1 to the
                // network module's handler, so the network work runs on that handler's thread, not
                // here.
                if (segmentRecord.urgent) {
                    // Calling equals on the literal keeps a null segment name from throwing.
                    if (manager.settings.getTokenCallback() != null && "INIT".equals(sessionReport.segName)) {
                        InitSegmentRequest request = new InitSegmentRequest(milalorNetworkModule.client, deviceStaticInfoJson,
                                sessionReport.sessionId, sessionReport.segName, sessionReport.segmentType);
                        Handler handler = milalorNetworkModule.handler;
                        handler.sendMessage(Message.obtain(handler, 1, request));
                    } else {
                        SegmentRequest request = new SegmentRequest(milalorNetworkModule.client, deviceStaticInfoJson, true);
                        Handler handler = milalorNetworkModule.handler;
                        handler.sendMessage(Message.obtain(handler, 1, request));
                    }
                } else {
                    SegmentRequest request = new SegmentRequest(milalorNetworkModule.client, deviceStaticInfoJson, false);
                    Handler handler = milalorNetworkModule.handler;
                    handler.sendMessage(Message.obtain(handler, 1, request));
                }
            } catch (Exception ex) {
                MilalorManager.logger.exception("handleSegmentChange_server_sendoff", ex);
            }
        }
    }

    /**
     * Sends a TOUCH segment whose start comes from the manager's last event fields and whose end
     * is now. It ends with type 1 and mode 2.
     */
    public final void handleTouchSegment(SegmentRecord segmentRecord) {
        // Both clocks are read before logging, so the end time matches the moment this method was
        // entered.
        long currentTimeMillis = System.currentTimeMillis();
        long uptimeMillis = SystemClock.uptimeMillis();
        // The start comes from the manager's last recorded event, so the reported span runs from
        // that event to now. The touch-check message calls this only after lastEventTime has
        // become nonzero.
        segmentRecord.startTimeMillis = manager.lastEventTime;
        segmentRecord.startUptimeMillis = manager.lastEventUptime;

        MilalorManager.logger.info("Handler", "handle TOUCH Segment");

        sendSegment(segmentRecord, currentTimeMillis, uptimeMillis, 1, 2);
    }

    @Override
    public final void handleMessage(Message msg) {
        SegmentRecord segmentRecord;
        try {
            // Every message, including release, is dropped before initialization. After the
            // release message clears initialized, all later messages are dropped too.
            if (manager == null || !manager.initialized) {
                return;
            }

            MilalorSettings settings = manager.settings;
            if (settings == null) {
                MilalorManager.logger.error("Handler", "Settings is null");
                return;
            }

            long currentTimeMillis;
            long uptimeMillis;
            boolean hasCurrentSegment;
            boolean hasTrackingSegment;
            // A message code not listed below falls through the switch and does nothing.
            switch (msg.what) {
                // Initialization: logs settings, checks root, runs emulation detection, decides
                // isNew and schedules the first touch check. Each step has its own try, so a
                // failure in one does not skip the ones after it.
                case 1:
                    MilalorManager.logger.info("Handler", "Milalor SDK Initialized");
                    MilalorManager.logger.info("Handler", "SDK Version = %s, AppToken = %s", "1.15.0", manager.settings.getAppToken());
                    if (manager.settings.getDefaultAdditionalId() != null) {
                        MilalorManager.logger.info("Handler", "DefaultAdditionalId = %s", manager.settings.getDefaultAdditionalId());
                    }

                    // All three steps depend on metaInformation and emulationInfo being present.
                    // The root step also writes into securityInfo.
                    if (manager.metaInformation != null && manager.metaInformation.emulationInfo != null) {
                        try {
                            boolean rooted = manager.contextHolder.isRooted();
                            manager.metaInformation.securityInfo.rooted = rooted;
                            MilalorManager.logger.debug("Handler-root", "isRooted = %s", rooted);
                        } catch (Exception ex) {
                            MilalorManager.logger.exception("Handler-root", ex);
                        }

                        try {
                            MilalorManager.logger.debug("Handler", "MilalorDetector Launched");
                            // The renderer is created for detect, and the static release runs
                            // right after; the detector is not given the renderer again after
                            // release.
                            WatermarkRenderer watermarkRenderer = new WatermarkRenderer();
                            manager.metaInformation.emulationInfo.detect(watermarkRenderer);
                            WatermarkRenderer.release();
                            MilalorManager.logger.debug("Handler", "MilalorDetector Complete");
                        } catch (Exception ex) {
                            MilalorManager.logger.exception("Handler", ex);
                        }
                        try {
                            SharedPreferences prefs = getPreferences();
                            if (prefs != null) {
                                // isNew is true until the touch-check message has written
                                // "touch_checked". Missing preferences are treated as a new
                                // install.
                                manager.isNew = !prefs.contains("touch_checked");
                            } else {
                                manager.isNew = true;
                                MilalorManager.logger.debug("Handler", "sharedPref = null for TouchSegment check.");
                            }
                            MilalorManager.logger.debug("Handler", "is_new = %s", manager.isNew);

                            MilalorManager.logger.debug("Handler", "isTouchSegmentDisabled = %s", manager.settings.isTouchSegmentDisabled());
                            MilalorManager.logger.debug("Handler", "getTouchSegmentDurationMillis = %s", manager.settings.getTouchSegmentDurationMillis());
                            if (!manager.settings.isTouchSegmentDisabled()) {
                                // When touch segments are disabled, message 16 is never scheduled
                                // here, so no TOUCH report is sent.
                                sendEmptyMessageDelayed(16, manager.settings.getTouchSegmentDurationMillis());
                            }
                        } catch (Exception ex) {
                            MilalorManager.logger.exception("Handler", ex);
                        }
                    } else {
                        MilalorManager.logger.error("Handler", "MilalorMetaData failed to initialize!");
                    }
                    break;
                // Clearing initialized first makes any message queued later return at once.
                // Removing all callbacks and messages also ends the periodic tracking check and
                // touch-check loops.
                case 11:
                    MilalorManager.logger.debug("Handler", "ON_RELEASE");
                    manager.initialized = false;
                    removeCallbacksAndMessages(null);
                    break;
                // msg.obj must be a SegmentRecord. Any other object throws a ClassCastException,
                // which the outer catch logs.
                case 5:
                    segmentRecord = (SegmentRecord) msg.obj;
                    beginSegment(segmentRecord);
                    break;
                case 6:
                    endSegment();
                    break;
                case 7:
                    // Once the tracking limit has been reached, trackingLimitReached stays set and every later
                    // beginTracking is refused. Only the log line is written.
                    if (manager.trackingLimitReached) {
                        MilalorManager.logger.info("Handler", "MaxTrackingSegment of %s reached!", settings.getMaxSegments());
                        break;
                    } else {
                        // Only one tracking segment can be open. A second begin is ignored; it
                        // does not end the first.
                        if (manager.trackingSegment != null) {
                            MilalorManager.logger.warn("Handler", "beginTracking() was called while already tracking, ignoring call!");
                            break;
                        } else {
                            segmentRecord = (SegmentRecord) msg.obj;
                            currentTimeMillis = System.currentTimeMillis();
                            uptimeMillis = SystemClock.uptimeMillis();
                            manager.segmentCount++;
                            manager.trackingUserSegmentCount++;

                            // A max of -1 or lower means no limit. With a max of 3, the fourth
                            // begin pushes segmentCount to 4 and stops tracking for good. The
                            // counters have already been incremented by that point.
                            if (manager.settings.getMaxSegments() > -1) {
                                // Since segmentCount is also raised by manual begins and tracking
                                // splits, this limit counts segments of every kind together.
                                if (manager.settings.getMaxSegments() < manager.segmentCount) {
                                    if (manager.trackingSegment != null) {
                                        MilalorManager.logger.info("Handler", "Ending Tracking last segment");
                                        sendSegment(manager.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 1);
                                        manager.trackingSegment = null;
                                    }

                                    MilalorManager.logger.info("Handler", "MaxTrackingSegment of %s reached!", manager.settings.getMaxSegments());
                                    manager.trackingLimitReached = true;
                                    break;
                                }

                                if (segmentRecord.userId == null) {
                                    MilalorManager.logger.info("Handler", "Begin Tracking [%s/%s]", manager.segmentCount, manager.settings.getMaxSegments());
                                } else {
                                    MilalorManager.logger.info("Handler", "Begin Tracking userId = %s [%s/%s]", segmentRecord.userId, manager.segmentCount, manager.settings.getMaxSegments());
                                }
                            } else {
                                if (segmentRecord.userId == null) {
                                    MilalorManager.logger.info("Handler", "Begin Tracking");
                                } else {
                                    MilalorManager.logger.info("Handler", "Begin Tracking userId = %s", segmentRecord.userId);
                                }
                            }

                            // The counts are copied onto the record so its report carries the
                            // segment number it had when it began.
                            segmentRecord.setStart(currentTimeMillis, uptimeMillis);
                            segmentRecord.segmentCount = manager.segmentCount;
                            segmentRecord.userSegmentCount = manager.trackingUserSegmentCount;
                            manager.trackingSegment = segmentRecord;

                            // Starts the periodic tracking check (message 8), which then
                            // reschedules itself while a tracking segment exists.
                            sendMessageDelayed(Message.obtain(this, 8), manager.settings.getAutoMotionIntervalMillis());

                            // A new or changed user id triggers a separate urgent USERID report at
                            // once, and manager.lastUserId remembers the id so the same id does not
                            // send it twice.
                            if (segmentRecord.userId != null && (manager.lastUserId == null || !manager.lastUserId.equals(segmentRecord.userId))) {
                                manager.lastUserId = segmentRecord.userId;
                                // The USERID record takes a fresh id from the generator and a copy
                                // of the last resolution. Its start and end use the same
                                // timestamps, so its reported span is zero.
                                segmentRecord = new SegmentRecord("USERID", manager.lastUserId, manager.idGenerator.nextString(), manager.metaInformation, new ScreenResolution(manager.lastResolution));
                                segmentRecord.urgent = true;

                                currentTimeMillis = System.currentTimeMillis();
                                uptimeMillis = SystemClock.uptimeMillis();
                                segmentRecord.startTimeMillis = currentTimeMillis;
                                segmentRecord.startUptimeMillis = uptimeMillis;

                                MilalorManager.logger.info("Handler", "handle USERID Segment for UserId = %s", String.valueOf(segmentRecord.userId));
                                sendSegment(segmentRecord, currentTimeMillis, uptimeMillis, 1, 2);
                            }
                            break;
                        }
                    }
                case 9:
                    if (manager.trackingSegment == null) {
                        MilalorManager.logger.warn("Handler", "End Tracking called without an active tracking segment.");
                        break;
                    } else {
                        // Stops the pending tracking check first, so no split can fire after this
                        // segment has been reported and cleared.
                        removeMessages(8);
                        int endType;
                        // With a max of 3, a tracking segment whose segmentCount is 3 ends with
                        // endType 2. With a max of -1, endType is always 1.
                        if (manager.settings.getMaxSegments() > -1 && manager.settings.getMaxSegments() <= manager.trackingSegment.segmentCount) {
                            MilalorManager.logger.info("Handler", "Ending last tracking segment");
                            endType = 2;
                        } else {
                            MilalorManager.logger.info("Handler", "Segment tracking ended.");
                            endType = 1;
                        }

                        sendSegment(manager.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), endType, 1);
                        manager.trackingSegment = null;
                        // Resetting the tracking user count makes the next tracking session number
                        // its segments from 1 again.
                        manager.trackingUserSegmentCount = 0;
                        break;
                    }
                case 16:
                    MilalorManager.logger.verbose("Handler", "TOUCH_CHECK");
                    // A lastEventTime of 0 means no event has been recorded yet, so the check
                    // polls again after the touch duration. It keeps polling until an event
                    // arrives.
                    if (manager.lastEventTime != 0) {
                        try {
                            SharedPreferences prefs = getPreferences();
                            if (prefs != null) {
                                // apply writes asynchronously. Once written, the initialization
                                // message on later launches sets isNew to false.
                                prefs.edit().putBoolean("touch_checked", true).apply();
                            }
                        } catch (Exception ex) {
                            MilalorManager.logger.exception("Handler", ex);
                        }

                        segmentRecord = new SegmentRecord("TOUCH", manager.lastUserId, manager.idGenerator.nextString(), manager.metaInformation, new ScreenResolution(manager.lastResolution));
                        // No further message 16 is scheduled after this, so the touch-check loop
                        // ends once one TOUCH report has been sent.
                        handleTouchSegment(segmentRecord);
                    } else {
                        sendEmptyMessageDelayed(16, manager.settings.getTouchSegmentDurationMillis());
                    }
                    break;
                case 8:
                    MilalorManager.logger.verbose("Handler", "TRACKING_CHECK");
                    if (manager.trackingSegment != null) {
                        int endType = 0;
                        currentTimeMillis = System.currentTimeMillis();
                        uptimeMillis = SystemClock.uptimeMillis();

                        // The duration rule wins over the motion rule, because motions are counted
                        // only when the duration is still short. Example: start uptime 10_000, now
                        // 70_000, max 60_000 gives 60_000 ≥ 60_000, so endType is 4.
                        if (uptimeMillis - manager.trackingSegment.startUptimeMillis >= manager.settings.getAutoMaxDurationMillis()) {
                            MilalorManager.logger.debug("Handler", "Tracking Condition met = Duration");
                            endType = 4;
                        } else {
                            // Counts motion samples from the segment's start uptime to now,
                            // passing the configured amount to the counter. Reaching that amount
                            // splits the segment with endType 3.
                            int motions = MotionCounter.count(manager.sensorDataProcessor.motionSamples, manager.trackingSegment.startUptimeMillis, uptimeMillis, manager.settings.getAutoMotionAmount());
                            if (motions >= manager.settings.getAutoMotionAmount()) {
                                MilalorManager.logger.debug("Handler", "Tracking Condition met = Amount");
                                endType = 3;
                            }
                        }

                        if (endType != 0) {
                            // A split numbers the new segment as a fresh begin would: both
                            // counters go up by one.
                            manager.segmentCount++;
                            manager.trackingUserSegmentCount++;

                            SegmentRecord newSegment = new SegmentRecord(manager.trackingSegment.name, manager.trackingSegment.userId, manager.idGenerator.nextString(), manager.metaInformation, new ScreenResolution(manager.lastResolution));
                            // The new segment starts at the same timestamps the old one ends with,
                            // so the two reported spans join without a gap.
                            newSegment.setStart(currentTimeMillis, uptimeMillis);
                            newSegment.segmentCount = manager.segmentCount;
                            newSegment.userSegmentCount = manager.trackingUserSegmentCount;
                            // The additional id is carried over to the new segment; the name and
                            // user id were already passed to its constructor.
                            if (manager.trackingSegment != null && manager.trackingSegment.additionalId != null) {
                                newSegment.additionalId = manager.trackingSegment.additionalId;
                            }

                            // The old record is reported before trackingSegment is replaced,
                            // because sendSegment needs it for the end stamps and the report.
                            sendSegment(manager.trackingSegment, currentTimeMillis, uptimeMillis, endType, 1);
                            manager.trackingSegment = newSegment;
                        }

                        // Reschedules itself while a tracking segment exists. Once trackingSegment
                        // is null the loop stops.
                        sendMessageDelayed(Message.obtain(this, 8), manager.settings.getAutoMotionIntervalMillis());
                    }
                    break;
                case 12:
                    MilalorManager.logger.debug("Handler", "SET_USER_ID");
                    hasCurrentSegment = manager.currentSegment != null;
                    hasTrackingSegment = manager.trackingSegment != null;
                    // Needs at least one open segment and a String payload; otherwise only an
                    // error is logged.
                    if (!hasCurrentSegment && !hasTrackingSegment) {
                        MilalorManager.logger.error("Handler", "setUserId() ignored due to not having an active Segment.");
                        break;
                    } else if (!(msg.obj instanceof String)) {
                        MilalorManager.logger.error("Handler", "userId object must be String");
                        break;
                    } else {
                        String userId = (String) msg.obj;

                        boolean segmentSet = false;
                        // The current manual segment always takes the new id. An open tracking
                        // segment takes it only when it has none yet.
                        if (hasCurrentSegment) {
                            manager.currentSegment.userId = userId;
                            MilalorManager.logger.info("Handler", "UserId for Segment %s = %s", String.valueOf(manager.currentSegment.getName()), String.valueOf(manager.currentSegment.userId));
                            segmentSet = true;
                        }

                        if (hasTrackingSegment) {
                            if (manager.trackingSegment.userId == null) {
                                manager.trackingSegment.userId = userId;
                                MilalorManager.logger.info("Handler", "Set UserId for Tracking Segment = %s", userId);
                            } else {
                                MilalorManager.logger.error("Handler", "UserId was already set, end then begin Tracking with the new UserId.");
                                // When only a tracking segment exists and it already has an id,
                                // handling stops here, so lastUserId stays unchanged and no USERID
                                // report is sent.
                                if (!segmentSet) {
                                    break;
                                }
                            }
                        } else if (!segmentSet) {
                            break;
                        }

                        // Only a new or changed id sends an urgent USERID report. Setting "a" when
                        // lastUserId is already "a" sends nothing. A change also resets the manual
                        // user count to 1 for the current segment; the tracking user count is left
                        // as it is.
                        if (manager.lastUserId == null || !manager.lastUserId.equals(userId)) {
                            manager.lastUserId = userId;
                            if (hasCurrentSegment) {
                                manager.manualUserSegmentCount = 1;
                                manager.currentSegment.userSegmentCount = 1;
                            }

                            segmentRecord = new SegmentRecord("USERID", userId, manager.idGenerator.nextString(), manager.metaInformation, new ScreenResolution(manager.lastResolution));
                            segmentRecord.urgent = true;

                            currentTimeMillis = System.currentTimeMillis();
                            uptimeMillis = SystemClock.uptimeMillis();
                            segmentRecord.startTimeMillis = currentTimeMillis;
                            segmentRecord.startUptimeMillis = uptimeMillis;

                            MilalorManager.logger.info("Handler", "handle USERID Segment for UserId = %s", String.valueOf(segmentRecord.userId));
                            sendSegment(segmentRecord, currentTimeMillis, uptimeMillis, 1, 2);
                        }
                        break;
                    }
                case 13:
                    MilalorManager.logger.debug("Handler", "SET_ADDITIONAL_ID");
                    hasCurrentSegment = manager.currentSegment != null;
                    hasTrackingSegment = manager.trackingSegment != null;
                    if (!hasCurrentSegment && !hasTrackingSegment) {
                        MilalorManager.logger.error("Handler", "setAdditionalId() ignored due to not having an active Segment.");
                        break;
                    } else if (!(msg.obj instanceof String)) {
                        MilalorManager.logger.error("Handler", "AdditionalId object must be String");
                        break;
                    } else {
                        String additionalId = (String) msg.obj;
                        // Unlike the user id, the additional id overwrites any earlier value on
                        // both segments.
                        if (hasCurrentSegment) {
                            manager.currentSegment.additionalId = additionalId;
                            MilalorManager.logger.info("Handler", "AdditionalId for Segment %s = %s", String.valueOf(manager.currentSegment.getName()), manager.currentSegment.additionalId);
                        }
                        if (hasTrackingSegment) {
                            manager.trackingSegment.additionalId = additionalId;
                            MilalorManager.logger.info("Handler", "AdditionalId for Tracking Segment = %s", additionalId);
                        }
                        break;
                    }
                case 10:
                    MilalorManager.logger.debug("Handler", "SET_KEY_VALUE");
                    hasCurrentSegment = manager.currentSegment != null;
                    hasTrackingSegment = manager.trackingSegment != null;
                    if (!hasCurrentSegment && !hasTrackingSegment) {
                        MilalorManager.logger.error("Handler", "setKeyValue() ignored due to not having an active Segment.");
                        break;
                    } else {
                        // msg.obj must be a String array holding the key at index 0 and the value
                        // at index 1. A wrong type or a shorter array throws, and the outer catch
                        // logs it.
                        String[] keyValue = (String[]) msg.obj;
                        if (hasCurrentSegment) {
                            manager.currentSegment.putKeyValue(keyValue[0], keyValue[1]);
                            MilalorManager.logger.info("Handler", "KeyValues for Segment %s = [%s,%s]", String.valueOf(manager.currentSegment.getName()), keyValue[0], keyValue[1]);
                        }

                        if (hasTrackingSegment) {
                            manager.trackingSegment.putKeyValue(keyValue[0], keyValue[1]);
                            MilalorManager.logger.info("Handler", "KeyValues for Tracking Segment = [%s,%s]", keyValue[0], keyValue[1]);
                        }

                        break;
                    }
                case 15:
                    MilalorManager.logger.debug("Handler", "CHANGE_APP_TOKEN");
                    if (!(msg.obj instanceof String)) {
                        MilalorManager.logger.error("Handler", "newAppToken object must be String");
                        break;
                    } else {
                        String newAppToken = (String) msg.obj;
                        hasCurrentSegment = manager.currentSegment != null;
                        hasTrackingSegment = manager.trackingSegment != null;
                        // The token changes only while no segment is open, so no report is ever
                        // split across two tokens.
                        if (!hasCurrentSegment && !hasTrackingSegment) {
                            manager.settings.setAppToken(newAppToken);
                            MilalorManager.logger.info("Handler", "AppToken is now changed to = %s", manager.settings.getAppToken());

                            // All three counters restart from 0, so the next begin is numbered 1
                            // again against the max.
                            manager.segmentCount = 0;
                            MilalorManager.logger.debug("Handler", "segmentCounter reset to = %d", manager.segmentCount);
                            manager.trackingUserSegmentCount = 0;
                            MilalorManager.logger.debug("Handler", "userSegmentCounterA reset to = %d", manager.trackingUserSegmentCount);
                            manager.manualUserSegmentCount = 0;
                            MilalorManager.logger.debug("Handler", "userSegmentCounterM reset to = %d", manager.manualUserSegmentCount);
                            // Unless disabled, an urgent record is begun and ended within this
                            // same message, so it is reported right away under the new token.
                            if (!manager.settings.isInitSegmentDisabled()) {
                                segmentRecord = new SegmentRecord(manager.idGenerator.nextString(), manager.metaInformation, new ScreenResolution(manager.lastResolution));
                                segmentRecord.urgent = true;

                                beginSegment(segmentRecord);
                                endSegment();
                            }
                            break;
                        } else {
                            MilalorManager.logger.error("Handler", "changeAppToken() to = %s, ignored due to having an active Segment,\nplease call endTracking()/endSegment() before trying to change AppToken.", newAppToken);
                            break;
                        }
                    }
                case 14:
                    segmentRecord = (SegmentRecord) msg.obj;
                    // Begins the record, may attach diagnostics to it, and then ends it within
                    // this message, so its report goes out at once.
                    beginSegment(segmentRecord);

                    try {
                        SharedPreferences prefs = getPreferences();
                        if (prefs != null) {
                            // Diagnostics are collected once per install. The "image_checked" flag
                            // is written only after the loop finishes, so an exception during
                            // collection leaves it unset and collection is tried again next time.
                            boolean hasCheckedEmu = prefs.getBoolean("image_checked", false);
                            if (hasCheckedEmu) {
                                MilalorManager.logger.debug("Handler", "Emu was already checked.");
                            } else {
                                MilalorManager.logger.debug("Handler", "Emu wasn't checked yet.");
                                Application app = manager.applicationRef.get();
                                if (app != null) {
                                    Context context = app.getApplicationContext();
                                    if (context != null) {
                                        Map<?, ?> diagInfo = DeviceDiagnostics.collectDiagnostics(context);
                                        for (Map.Entry<?, ?> entry : diagInfo.entrySet()) {
                                            JsonEncoder ds = new JsonEncoder();
                                            String asString = ds.toJson(entry.getValue());
                                            // Each diagnostic value is stored on the segment as
                                            // JSON text under its key. This happens before
                                            // endSegment, so the values go out with this report.
                                            segmentRecord.putKeyValue((String) entry.getKey(), asString);
                                        }
                                    }
                                }

                                // The flag is written even when the application or context was
                                // missing and nothing was collected.
                                prefs.edit().putBoolean("image_checked", true).apply();
                            }
                        }
                    } catch (Exception ex) {
                        MilalorManager.logger.exception("Handler", ex);
                    }

                    // endSegment still runs after a diagnostics failure, because the catch above
                    // only logs the failure.
                    endSegment();
                    break;
            }

        } catch (Exception ex) {
            MilalorManager.logger.exception("Handler", ex);
        }
    }

    /**
     * Reports and clears the current manual segment with mode 2. With a max of 5, a segment
     * numbered 5 ends with endType 2; with no max, endType is always 1.
     */
    public final void endSegment() {
        int endType;
        if (manager.currentSegment == null) {
            MilalorManager.logger.info("Handler", "EndSegment called without an active segment.");
        } else {
            if (manager.settings.getMaxSegments() > -1 && manager.settings.getMaxSegments() <= manager.currentSegment.segmentCount) {
                MilalorManager.logger.info("Handler", "Ending last segment");
                endType = 2;
            } else {
                MilalorManager.logger.info("Handler", "Segment ended.");
                endType = 1;
            }

            sendSegment(manager.currentSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), endType, 2);
            manager.currentSegment = null;
        }
    }

    /**
     * Returns null when there is no application reference or the referenced application is gone.
     * Both the "touch_checked" and "image_checked" flags live in this private file.
     */
    public final SharedPreferences getPreferences() {
        Application ref = manager.applicationRef != null ? manager.applicationRef.get() : null;
        if (ref == null) {
            return null;
        }
        Context context = ref.getApplicationContext();
        return context.getSharedPreferences(
                "Milalor_temp_shared_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Starts a manual segment. Any current segment is first reported with endType 1, so only one
     * manual segment is open at a time. When the limit is passed, segmentLimitReached blocks all later
     * begins.
     */
    public final void beginSegment(SegmentRecord segmentRecord) {
        if (manager.segmentLimitReached) {
            MilalorManager.logger.info("Handler", "MaxSegment of %s reached!", manager.settings.getMaxSegments());
            return;
        }

        // Both clocks are read once, so any open segment ends at exactly the moment the new one
        // starts.
        long currentTimeMillis = System.currentTimeMillis();
        long uptimeMillis = SystemClock.uptimeMillis();

        // The counters rise before the limit check. With a max of 2, begins 1 and 2 pass; the
        // third raises segmentCount to 3, reports any open segment with endType 2, sets the flag
        // and discards the new record.
        manager.segmentCount++;
        manager.manualUserSegmentCount++;

        if (manager.settings.getMaxSegments() > -1) {
            if (manager.settings.getMaxSegments() < manager.segmentCount) {
                if (manager.currentSegment != null) {
                    MilalorManager.logger.info("Handler", "Ending last segment");
                    sendSegment(manager.currentSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 2);
                    manager.currentSegment = null;
                }

                MilalorManager.logger.info("Handler", "MaxSegment of %s reached!", manager.settings.getMaxSegments());
                manager.segmentLimitReached = true;
                return;
            }
            MilalorManager.logger.info("Handler", "SegmentBegin Name = %s [%s/%s]", String.valueOf(segmentRecord.name), manager.segmentCount, manager.settings.getMaxSegments());
        } else {
            MilalorManager.logger.info("Handler", "SegmentBegin Name = %s", String.valueOf(segmentRecord.name));
        }

        // The segment being replaced is reported with endType 1 before currentSegment is
        // overwritten; otherwise it would be lost without a report.
        if (manager.currentSegment != null) {
            sendSegment(manager.currentSegment, currentTimeMillis, uptimeMillis, 1, 2);
        }

        segmentRecord.startTimeMillis = currentTimeMillis;
        segmentRecord.startUptimeMillis = uptimeMillis;
        segmentRecord.segmentCount = manager.segmentCount;
        segmentRecord.userSegmentCount = manager.manualUserSegmentCount;
        manager.currentSegment = segmentRecord;
    }
}
