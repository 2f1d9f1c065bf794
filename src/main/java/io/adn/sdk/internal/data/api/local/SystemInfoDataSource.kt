/*
 * Reads device state from Android system services, settings and broadcasts, one value per call,
 * with nothing cached. Yes-or-no values come back as Int. A missing service, or an API level too
 * old for a call, gives 0, -1 or an empty list instead of an error.
 */
package io.adn.sdk.internal.data.api.local

import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import io.adn.sdk.internal.common.utils.toInt

/**
 * The device's state for bid tokens and diagnostics. Flags are 0 or 1, as the token carries them.
 */
class SystemInfoDataSource(private val context: Context) {

    val osVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    fun getModel(): String = Build.MODEL ?: ""

    fun getManufacturer(): String = Build.MANUFACTURER ?: ""

    /**
     * Any orientation other than landscape, including undefined, reports portrait.
     */
    fun orientation(): String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    /**
     * Returns the setting's stored value, or 0 when it was never written.
     */
    fun isAirplaneModeEnabled(): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)

    /** Battery level in percent, -1 when unknown. */
    fun batteryLevel(): Int {
        // A null receiver only reads the last sticky battery broadcast, so nothing stays
        // registered.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The level is scaled to percent: level 45 of scale 50 gives 90. A missing level, or a
        // missing or zero scale, gives -1.
        return if (level < 0 || scale <= 0) -1 else level * 100 / scale
    }

    fun isBatteryCharging(): Int {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return 0
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging too.
        return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL).toInt()
    }

    fun isBatterySaverEnabled(): Int =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode?.toInt() ?: 0

    /**
     * Any exception while reading the adapter gives 0, as does a device without an adapter.
     */
    fun isBluetoothEnabled(): Int = runCatching {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled?.toInt()
    }.getOrNull() ?: 0

    fun isNightModeEnabled(): Int =
        ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES).toInt()

    /**
     * Reports whole megabytes of the data partition, rounded down, so 1.5 MB reports 1.
     */
    fun availableDiskSpaceInMB(): Long = StatFs(Environment.getDataDirectory().path).availableBytes / BYTES_IN_MB

    fun totalDiskSpaceInMB(): Long = StatFs(Environment.getDataDirectory().path).totalBytes / BYTES_IN_MB

    /** 1 when Do Not Disturb filters notifications. */
    fun doNotDisturbStatus(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return 0
        // Filters above ALL (priority, none, alarms) count as on; UNKNOWN, which is below ALL,
        // counts as off.
        return (manager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL).toInt()
    }

    fun hasHeadset(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0
        // One connected output of a listed type is enough.
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADSET_TYPES }.toInt()
    }

    fun isSoundEnabled(): Int {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 0
        // Both conditions are needed: a silent or vibrating ringer gives 0 even when media volume
        // is up.
        return (audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0).toInt()
    }

    /**
     * Reports the screen's density in dpi as Android classifies it.
     */
    fun getPpi(): Int = context.resources.displayMetrics.densityDpi

    /** Activity recognition needs a permission the SDK does not ask for: never walking. */
    fun isWalking(): Int = 0

    /** Boot time, in milliseconds since the epoch. */
    fun bootTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    fun keyboardLanguages(): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return emptyList()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return emptyList()
        // Collects each enabled input method's enabled subtypes, including implicitly enabled
        // ones. It drops empty tags and removes duplicates, so two keyboards for one language
        // yield that language once.
        return imm.enabledInputMethodList.flatMap { method ->
            imm.getEnabledInputMethodSubtypeList(method, true).mapNotNull { subtype ->
                subtype.languageTag.takeIf { it.isNotEmpty() }
            }
        }.distinct()
    }

    private companion object {
        const val BYTES_IN_MB = 1024L * 1024L
        val HEADSET_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
    }
}
