package io.oblatec.internal.logging

import android.util.Log

/** Logs the SDK's internal events to the Android log under one tag. */
internal class EventLogger(private val tag: String = "Oblatec") {

    /**
     * Debug level only; Log appends the throwable's stack trace to message.
     */
    fun d(throwable: Throwable, message: String) {
        Log.d(tag, message, throwable)
    }
}
