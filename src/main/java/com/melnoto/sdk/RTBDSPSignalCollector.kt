/*
 * Asks each DSP for signals, merges successful results into one map and gathers error strings. It
 * calls the completion when SignalTracker reports either success or a timeout. The map and list
 * handed to the completion are the collector's own fields, which the next collectSignal call
 * clears.
 */
package com.melnoto.sdk

import com.melnoto.sdk.util.CollectionStatus
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SignalTracker
import com.melnoto.sdk.protocols.RTBDSP

class RTBDSPSignalCollector: RTBDSPDelegate {
    private val signals = HashMap<String, String>()
    private val errors: MutableList<String> = mutableListOf()
    private var signalTracker: SignalTracker? = null
    private var timedOut = false
    private val logTag = LogTag { "RTBDSPSignalCollector" }

    fun collectSignal(dsps: List<RTBDSP>?, completion: (Map<String, String>, List<String>) -> Unit) {
        timedOut = false
        // A new round starts from empty results.
        signals.clear()
        errors.clear()
        // Null or empty input completes at once with empty results and starts no tracker.
        if (dsps.isNullOrEmpty()) {
            completion(emptyMap(), emptyList())
            return
        }
        signalTracker = SignalTracker {
            when (it) {
                CollectionStatus.SUCCESS -> {
                    completion(signals, errors)
                }
                CollectionStatus.TIMED_OUT -> {
                    errors.add("Remaining tasks timed out.")
                    completion(signals, errors)
                    // Set after the completion runs; from then on, late signals are dropped, but
                    // errors are still appended.
                    timedOut = true
                }
            }
        }
        dsps.forEach { signalLoader ->
            signalLoader.setSignalsDelegate(this)
            // Counted before loadSignals, so a callback that arrives straight away has a matching
            // entry to remove.
            signalTracker?.add()
            signalLoader.loadSignals()
        }
    }

    override fun didCollectSignals(dsp: RTBDSP, signals: Map<String, String>) {
        if (timedOut) {
            Logger.d(logTag, "did collect signals from $dsp but after timeout, will be ignored")
        } else {
            Logger.d(logTag, "did collect signals from $dsp")
            // On duplicate keys the value from the later DSP wins.
            this.signals.putAll(signals)
        }
        // Removed even when the signals are ignored, which keeps the count balanced.
        signalTracker?.remove()
    }

    override fun didFailToCollectSignals(dsp: RTBDSP, error: String) {
        Logger.d(logTag, "did fail to collect signals from $dsp")
        errors.add(error)
        signalTracker?.remove()
    }
}
