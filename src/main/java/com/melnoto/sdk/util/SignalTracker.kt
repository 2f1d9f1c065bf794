package com.melnoto.sdk.util

import android.os.Handler
import android.os.Looper

enum class CollectionStatus { SUCCESS, TIMED_OUT }

/**
 * Counts pending signal tasks: reports SUCCESS once the count is back to 0, or TIMED_OUT when
 * [TIMEOUT_MILLIS] pass first. It reports once, on the main thread.
 */
class SignalTracker(private val onStatus: (CollectionStatus) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var pending = 0
    private var done = false
    private val timeout = Runnable { finish(CollectionStatus.TIMED_OUT) }

    init {
        // The timeout counts from construction, not from the first add().
        handler.postDelayed(timeout, TIMEOUT_MILLIS)
    }

    @Synchronized
    fun add() {
        pending++
    }

    @Synchronized
    fun remove() {
        // More removes than adds still read as empty.
        pending--
        // Checked on the main thread, so answers given during loadSignals() cannot end the round
        // before the next task is added.
        if (pending <= 0) handler.post { if (isEmpty()) finish(CollectionStatus.SUCCESS) }
    }

    @Synchronized
    private fun isEmpty() = pending <= 0

    /**
     * Both paths run on the main thread through the handler, so done needs no lock.
     */
    private fun finish(status: CollectionStatus) {
        if (done) return
        done = true
        handler.removeCallbacks(timeout)
        onStatus(status)
    }

    companion object {
        const val TIMEOUT_MILLIS = 3000L
    }
}
