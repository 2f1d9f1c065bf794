package com.milalor.mobile.sdk;

import android.content.Context;
import android.os.Build;

import java.io.File;

/** The app's context, and the root check made with it. */
public final class ContextHolder {
    public static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su",
            "/system/app/Superuser.apk"};
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    /** True when the build is signed with test keys or an su binary or Superuser app is present. */
    public final boolean isRooted() {
        String tags = Build.TAGS;
        // test-keys marks a build not signed with release keys.
        if (tags != null && tags.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            // The first path found ends the check. exists() is false when access is denied, so
            // such a path reads as absent.
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
