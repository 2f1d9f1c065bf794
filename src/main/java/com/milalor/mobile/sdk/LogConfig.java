package com.milalor.mobile.sdk;

/** The SDK's log level, taken from the settings at the start. */
public final class LogConfig {
    /**
     * Volatile because start sets it on one thread while logging reads it on any thread.
     */
    public static volatile int level = MilalorSettings.LogLevel.INFO.priority;

    private LogConfig() {
    }

    /** True when a line of the given android.util.Log priority passes the level. */
    public static boolean isLoggable(int priority) {
        // Android log priorities rise from VERBOSE 2 to ERROR 6. With level 4, WARN (5) passes and
        // DEBUG (3) does not.
        return priority >= level;
    }
}
