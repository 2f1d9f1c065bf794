package com.milalor.mobile.sdk;

import android.os.Build;

/** The device's Android version (android.os.Build.VERSION). */
public final class VersionInfo {
    public final String baseOs = Build.VERSION.BASE_OS;
    public final String codename = Build.VERSION.CODENAME;
    public final String incremental = Build.VERSION.INCREMENTAL;
    public final String release = Build.VERSION.RELEASE;
    public final String securityPatch = Build.VERSION.SECURITY_PATCH;
    public final int previewSdkInt = Build.VERSION.PREVIEW_SDK_INT;
    public final int sdkInt = Build.VERSION.SDK_INT;

    @Override
    public final String toString() {
        return "VersionInfo{release=" + release + ", sdkInt=" + sdkInt + "}";
    }
}
