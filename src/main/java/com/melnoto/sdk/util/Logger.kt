/*
 * Gates each SDK log line on logLevel and writes it under one tag, with the caller's LogTag in
 * brackets; the lambda forms build the message only when the level passes.
 */
package com.melnoto.sdk.util

import android.util.Log

/**
 * The SDK logger: lines below [logLevel] (android.util.Log levels) are dropped.
 */
object Logger {
    private const val TAG = "RTBSDK"

    var logLevel = Log.INFO

    /**
     * android.util.Log levels rise from VERBOSE to ERROR, so at the default INFO, logd prints
     * nothing and loge does.
     */
    fun isLoggable(level: Int): Boolean = level >= logLevel

    fun format(tag: LogTag, message: String): String = "[$tag] $message"

    fun log(level: Int, message: String, error: Throwable? = null) {
        val text = if (error != null) message + "\n" + Log.getStackTraceString(error) else message
        Log.println(level, TAG, text)
    }

    fun log(level: Int, tag: LogTag, message: () -> String) {
        if (isLoggable(level)) log(level, format(tag, message()))
    }

    fun logd(tag: LogTag, message: () -> String) = log(Log.DEBUG, tag, message)

    fun loge(tag: LogTag, message: () -> String) = log(Log.ERROR, tag, message)

    /**
     * Short form used by the banner classes.
     */
    fun d(tag: LogTag, message: String) = log(Log.DEBUG, tag) { message }
}
