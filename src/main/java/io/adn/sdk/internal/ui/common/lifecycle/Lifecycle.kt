package io.adn.sdk.internal.ui.common.lifecycle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

/** A countdown of [totalTimeMs] in steps of [intervalMs] that only runs while the screen is resumed. */
class LifecycleCountdownState(val totalTimeMs: Long, val intervalMs: Long) {
    /**
     * This starts at the full time and is only lowered by LifecycleCountdown.
     */
    var timeLeft by mutableLongStateOf(totalTimeMs)
        internal set
    /**
     * This is false until the lifecycle reports a resume, so the countdown does not start before
     * then.
     */
    internal var isResumed by mutableStateOf(false)
}

@Composable
fun rememberLifecycleCountdownState(totalTimeMs: Long, intervalMs: Long): LifecycleCountdownState =
    remember(totalTimeMs, intervalMs) { LifecycleCountdownState(totalTimeMs, intervalMs) }

/** Counts [state] down while resumed; paused, it keeps the time left. */
@Composable
fun LifecycleCountdown(state: LifecycleCountdownState) {
    ObserveLifecycle(onResume = { state.isResumed = true }, onPause = { state.isResumed = false })
    // Keyed on isResumed, so a pause cancels the loop mid-delay. That interval is not subtracted,
    // and resuming waits a full interval again.
    LaunchedEffect(state, state.isResumed) {
        while (state.isResumed && state.timeLeft > 0) {
            delay(state.intervalMs)
            // The value clamps at zero. 1000 ms in steps of 300 goes 700, 400, 100, 0.
            state.timeLeft = (state.timeLeft - state.intervalMs).coerceAtLeast(0)
        }
    }
}

/**
 * Calls back on the screen's resume, pause and destroy; a screen already resumed counts as resumed.
 * Leaving the composition counts as a pause, and the screen's destroy still comes.
 */
@Composable
fun ObserveLifecycle(onResume: () -> Unit = {}, onPause: () -> Unit = {}, onDestroy: () -> Unit = {}) {
    val owner = LocalLifecycleOwner.current
    val resume by rememberUpdatedState(onResume)
    val pause by rememberUpdatedState(onPause)
    val destroy by rememberUpdatedState(onDestroy)
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resume()
                Lifecycle.Event.ON_PAUSE -> pause()
                Lifecycle.Event.ON_DESTROY -> destroy()
                else -> Unit
            }
        }
        // Adding an observer replays events up to the current state, so a screen already resumed
        // calls resume at once.
        owner.lifecycle.addObserver(observer)
        onDispose {
            owner.lifecycle.removeObserver(observer)
            // Leaving the composition counts as a pause even while the screen stays resumed.
            pause()
            // This observer stays for the owner's life, so destroy still arrives and calls the
            // last onDestroy given.
            owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) destroy() })
        }
    }
}
