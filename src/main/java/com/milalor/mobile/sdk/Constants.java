package com.milalor.mobile.sdk;

import java.util.Locale;

/** Constants shared by the SDK. */
public final class Constants {
    /** Locale for formatting log lines and numbers, independent of the device's language. */
    public static final Locale DEFAULT_LOCALE = Locale.US;

    /**
     * Not instantiable; holds statics only.
     */
    private Constants() {
    }
}
