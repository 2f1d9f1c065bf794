/*
 * Writes SDK log lines under tags prefixed with ADN/. Internal lines depend on a switch that any
 * thread may flip, while errors are always written.
 */
package io.adn.sdk.internal.common.logger

import android.util.Log

/** The SDK's log: internal lines only when verbose, errors always. */
internal object Logger {
    private const val PREFIX = "ADN/"

    @Volatile
    private var verbose = false

    val isVerbose: Boolean
        get() = verbose

    fun setVerbose(isVerbose: Boolean) {
        verbose = isVerbose
    }

    fun internal(tag: String, message: String) {
        if (verbose) Log.d(PREFIX + tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(PREFIX + tag, message)
    }

    fun e(tag: String, error: Throwable) {
        // A throwable without a message is logged by its toString.
        Log.e(PREFIX + tag, error.message ?: error.toString(), error)
    }
}
