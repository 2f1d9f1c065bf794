package io.oblatec.internal.visibility

import android.os.SystemClock
import android.view.View

import io.oblatec.internal.tracking.TrackingData
import io.oblatec.sdk.OblatecSDK

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tracks view viewability: view is considered ON if at least `requiredRatio` of it is visible.
 * After `requiredMillis` of continuous "on" time, notifies the listener once and stops.
 */
internal interface ViewabilityTracker {
    /**
     * Listener notified when the view has been considered on-screen long enough.
     */
    fun interface ViewabilityListener {
        /**
         * Called once after the view is ON continuously for at least `requiredMillis` (e.g. 1s).
         * The tracker cancels its schedule right after this callback runs.
         */
        fun onViewable(trackingData: TrackingData)
    }

    /**
     * Starts tracking. Schedules a check every second (uses the coroutine scope for the loop, runs on Main).
     */
    fun start()

    /**
     * Stops tracking. Cancels the per-second schedule and resets on-time counters.
     */
    fun stop()

    /** Pauses 1-second ticks: no check and no cumulative on time until [resume]. */
    fun pause()

    /** Resumes the 1-second ticks after [pause]. */
    fun resume()

    /**
     * Default viewability tracker.
     * - Checks whether [view] is visible enough (>= [requiredRatio]) and not obstructed.
     * - Uses 1-second coroutine ticks and accumulates "on" time only while in a visible state.
     * - When accumulated time reaches [requiredMillis], calls [listener] once and stops.
     * - [pause] / [resume] suspend or continue ticks and keep accumulated visible time.
     */
    class ViewabilityTrackerImpl(
        private val view: View,
        private val listener: ViewabilityListener,
        private val coroutineScope: CoroutineScope,
        private val trackingData: TrackingData,
        private val visibilityCalculator: VisibilityCalculator = VisibilityCalculator.DefaultVisibilityCalculator(),
        private val requiredRatio: Float = 0.5f,
        private val requiredMillis: Long = 1_000L,
        private val obstructionDetector: ObstructionDetector = SamplingObstructionDetector(maxObstructionRatio = 1 - requiredRatio),
    ) : ViewabilityTracker {
        
        // Holds the running tick loop; null means not started or stopped, and start uses it to
        // ignore repeat calls.
        private val job = AtomicReference<Job?>(null)
        // Read on each tick of the loop. pause and resume write it without taking the lock.
        private val paused = AtomicBoolean(false)
        // Survives pause and resume, so a later start continues from the stored streak. Only stop
        // resets it to zero.
        private val visibleMillis = AtomicLong(0)
        private val lock = Any()

        override fun start() {
            synchronized(lock) {
                // Only one loop runs at a time; a second start while running is a no-op.
                if (job.get() != null) return
                job.set(
                    coroutineScope.launch(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER) {
                        // Start from the previously stored visible time.
                        var elapsedVisibleMs = visibleMillis.get()
                        // Deltas use elapsedRealtime, which is monotonic, so wall-clock changes
                        // cannot make a tick negative or huge.
                        var lastCheckTime = SystemClock.elapsedRealtime()

                        while (isActive) {
                            // Wait one tick (1 second).
                            delay(ONE_SECOND_IN_MILLIS)

                            // The first resumed tick adds at most about one second, measured from
                            // the last paused tick.
                            if (paused.get()) {
                                // While paused, do not change counters or trigger viewability.
                                // Update the reference time so the next delta does not include paused time.
                                lastCheckTime = SystemClock.elapsedRealtime()
                                continue
                            }

                            val now = SystemClock.elapsedRealtime()
                            // The measured delta is used instead of the fixed 1000 ms because
                            // delay can overshoot; for example, a late tick adds 1030 ms.
                            val delta = now - lastCheckTime
                            lastCheckTime = now

                            if (isVisible()) {
                                // Visible right now: add elapsed tick time to visibility counter.
                                elapsedVisibleMs += delta
                            } else {
                                // Any non-visible tick resets the continuous-visibility streak.
                                elapsedVisibleMs = 0
                            }

                            // Store the current visible time.
                            visibleMillis.set(elapsedVisibleMs)

                            // With the defaults, two visible ticks in a row are needed: one second
                            // of delay plus any overshoot reaches 1000 ms.
                            if (elapsedVisibleMs >= requiredMillis) {
                                // Emit once, then stop and reset state/counters for a fresh future start.
                                listener.onViewable(trackingData)
                                // stop cancels this very job from inside it. The listener has
                                // already run, and break exits even though cancel only takes
                                // effect at the next suspension point.
                                stop()
                                break
                            }
                        }
                    },
                )
            }
        }

        override fun stop() {
            synchronized(lock) {
                job.get()?.cancel()
                job.set(null)
                // Clears any pause, so a fresh start begins by ticking.
                paused.set(false)
                visibleMillis.set(0)
            }
        }

        override fun pause() {
            paused.set(true)
        }

        override fun resume() {
            paused.set(false)
        }

        private fun isVisible(): Boolean {
            val visibleRatio = visibilityCalculator.visibleRatio(view)
            // Obstruction is checked only when the ratio passes, so the costlier hit-test is
            // skipped for views that are mostly off-screen.
            return visibleRatio >= requiredRatio && !obstructionDetector.isObstructed(view)
        }

        companion object {
            private const val ONE_SECOND_IN_MILLIS = 1_000L
        }
    }
}
