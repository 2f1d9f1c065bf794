/*
 * Captures the running Android version's fields once, when the object is built.
 */
package com.milalor.mobile.sdk;

import android.os.Build;

/** The device's Android version (android.os.Build.VERSION). */
public final class VersionInfo {
    // BASE_OS, SECURITY_PATCH and PREVIEW_SDK_INT came with API 23.
    public final String baseOs = Build.VERSION.SDK_INT >= 23 ? Build.VERSION.BASE_OS : null;
    public final String codename = Build.VERSION.CODENAME;
    public final String incremental = Build.VERSION.INCREMENTAL;
    public final String release = Build.VERSION.RELEASE;
    public final String securityPatch = Build.VERSION.SDK_INT >= 23 ? Build.VERSION.SECURITY_PATCH : null;
    /**
     * Older devices get 0, which is the value a release build reports.
     */
    public final int previewSdkInt = Build.VERSION.SDK_INT >= 23 ? Build.VERSION.PREVIEW_SDK_INT : 0;
    public final int sdkInt = Build.VERSION.SDK_INT;

    @Override
    public final String toString() {
        // Only the release and the API level are printed; the other fields stay out of the log
        // line.
        return "VersionInfo{release=" + release + ", sdkInt=" + sdkInt + "}";
    }
}
