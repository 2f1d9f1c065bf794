/*
 * Reads two device settings once, when constructed: the secure ANDROID_ID and the global
 * bluetooth_on value. If a read throws, the exception is logged and that field stays null.
 */
package com.milalor.mobile.sdk;

import android.content.Context;
import android.provider.Settings;

// MILALOR SECURITY INFO
public final class SecurityInfo {
    public static final Logger logger = new Logger("MilalorSecurity");

    public final String androidId;
    public final String bluetoothOn;
    /**
     * Not set by the constructor, so it starts false.
     */
    public boolean rooted;

    public SecurityInfo(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            logger.logException("Security", e);
        }
        this.androidId = androidId;

        String bluetoothOn = null;
        try {
            bluetoothOn = Settings.Global.getString(context.getContentResolver(), "bluetooth_on");
        } catch (Exception e) {
            logger.logException("Security", e);
        }
        this.bluetoothOn = bluetoothOn;
    }

    @Override
    public final String toString() {
        // Null fields print as the text null inside the quotes.
        return "MilalorSecurity{" +
                "android_id='" + androidId + '\'' +
                ", bluetooth_on='" + bluetoothOn + '\'' +
                ", rooted='" + rooted + '\'' +
                '}';
    }
}
