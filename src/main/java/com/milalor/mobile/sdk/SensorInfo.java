/*
 * Lists the device's sensors at initialize, then registers itself for each requested type at that
 * type's sample rate and forwards every sensor event to the manager. The battery type works
 * differently: a receiver for the battery broadcast turns each update into a percentage for the
 * manager's data processor. initialize must run before activateSensors, which reads sensorManager
 * and manager. release stops both kinds of listening.
 */
package com.milalor.mobile.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;

import java.util.List;

/**
 * The device's sensors: lists them, listens to the chosen ones at their sample rates and hands
 * each event to the manager; the battery level comes from the battery broadcast.
 */
public final class SensorInfo implements SensorEventListener {
    public Application application;
    public SensorManager sensorManager;
    public MilalorManager manager;
    public List<Sensor> sensors;
    public BroadcastReceiver batteryReceiver;

    public final void initialize(Application application, SensorManager sensorManager, MilalorManager manager) {
        this.application = application;
        this.sensorManager = sensorManager;
        this.manager = manager;
        this.sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    }

    public final void activateSensors(Context context, MilalorSettings.SensoryType[] types) {
        for (MilalorSettings.SensoryType type : types) {
            try {
                if (type == MilalorSettings.SensoryType.BATTERY) {
                    listenToBattery(context);
                    continue;
                }
                // Without a sensor manager, only the battery type can be served; the other types
                // are skipped.
                if (sensorManager == null) continue;
                Sensor sensor = sensorManager.getDefaultSensor(type.type);
                if (sensor == null) continue;
                int rateMicros = manager.settings.getSampleRate(type);
                // The settings' rate is passed as a sampling period in microseconds. A negative
                // rate falls back to the platform's normal delay.
                sensorManager.registerListener(this, sensor, rateMicros < 0 ? SensorManager.SENSOR_DELAY_NORMAL : rateMicros);
            } catch (Exception e) {
                // A failure for one type is logged, and the loop goes on with the next type.
                MilalorManager.logger.logException("activateSensors", e);
            }
        }
    }

    private void listenToBattery(Context context) {
        // A receiver that is already registered is kept, so repeated battery requests register
        // only once.
        if (batteryReceiver != null) return;
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onBattery(intent);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // From API 33 the receiver is registered as not exported, so other apps cannot send to it.
        Intent sticky = Build.VERSION.SDK_INT >= 33
                ? context.registerReceiver(batteryReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                : context.registerReceiver(batteryReceiver, filter);
        // The battery broadcast is sticky, so registering returns the last one and a level is
        // recorded at once.
        if (sticky != null) onBattery(sticky);
    }

    /** Records the battery level in percent. */
    public final void onBattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        DataManager processor = manager.sensorDataProcessor;
        // The level is scaled to percent: level 45 on scale 50 gives 90. Missing extras (-1), a
        // zero scale, no processor or an uninitialized manager drop the update.
        if (level >= 0 && scale > 0 && processor != null && manager.initialized) {
            processor.addValue(processor.battery, level * 100f / scale);
        }
    }

    /** Stops listening to the sensors and the battery. */
    public final void release() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (batteryReceiver != null && application != null) application.unregisterReceiver(batteryReceiver);
        // Cleared so that a later activateSensors can register the battery receiver again.
        batteryReceiver = null;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        manager.onSensorEvent(event);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
