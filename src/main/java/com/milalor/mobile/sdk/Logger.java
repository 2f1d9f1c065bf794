/*
 * Every public method funnels into logAt and differs only in the Log priority it fixes and whether
 * a throwable is passed. logAt filters the line, formats it, prefixes the method name and appends
 * any stack trace before printing.
 */
package com.milalor.mobile.sdk;

import android.util.Log;

/** Writes the SDK's log lines ("[method] message") under one tag, filtered by {@link LogConfig}. */
public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public final void logAt(int priority, String method, String message, Throwable t, Object... args) {
        // The level check comes first, so lines below the level cost no formatting.
        if (!LogConfig.isLoggable(priority)) return;
        String text = message;
        // Formatting runs only when arguments are given, so a message with a stray % and no
        // arguments prints as is, and a bad pattern also falls back to the raw text. Example: "%d
        // items" with 3 under method send prints "[send] 3 items".
        if (args != null && args.length > 0) {
            try {
                text = String.format(Constants.DEFAULT_LOCALE, message, args);
            } catch (Exception e) {
                text = message;
            }
        }
        text = "[" + method + "] " + text;
        if (t != null) text = text + "\n" + Log.getStackTraceString(t);
        Log.println(priority, tag, text);
    }

    public final void log(String method, String message) {
        logAt(Log.DEBUG, method, message, null);
    }

    public final void logFormat(String method, String format, Object... args) {
        logAt(Log.DEBUG, method, format, null, args);
    }

    public final void logException(String method, Throwable t) {
        // The throwable's toString becomes the message, and its stack trace is appended after a
        // newline.
        logAt(Log.ERROR, method, String.valueOf(t), t);
    }

    public final void exception(String method, Throwable t) {
        logException(method, t);
    }

    public final void e(String method, String format, Object... args) {
        logAt(Log.ERROR, method, format, null, args);
    }

    public final void error(String method, String format, Object... args) {
        logAt(Log.ERROR, method, format, null, args);
    }

    public final void warn(String method, String format, Object... args) {
        logAt(Log.WARN, method, format, null, args);
    }

    public final void info(String method, String format, Object... args) {
        logAt(Log.INFO, method, format, null, args);
    }

    public final void debug(String method, String format, Object... args) {
        logAt(Log.DEBUG, method, format, null, args);
    }

    public final void d(String method, String format, Object... args) {
        logAt(Log.DEBUG, method, format, null, args);
    }

    public final void verbose(String method, String format, Object... args) {
        logAt(Log.VERBOSE, method, format, null, args);
    }
}
