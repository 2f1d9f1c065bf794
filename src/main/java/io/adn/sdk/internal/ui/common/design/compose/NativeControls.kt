package io.adn.sdk.internal.ui.common.design.compose

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.utils.defaultButtonBackground
import io.adn.sdk.internal.ui.utils.noRippleClickable
import java.io.File

/** A downloaded video in a native ad: the SDK's player over the file, from [startPosition]. */
@Composable
internal fun VideoPlayer(
    modifier: Modifier,
    file: File,
    playWhenReady: Boolean,
    startPosition: Long,
    isMuted: Boolean,
    scaled: Boolean,
    autoFit: Boolean,
    onReady: () -> Unit,
    onPlaybackStateChange: (VideoState) -> Unit,
    onPlayingUpdate: (PlaybackProgress) -> Unit,
    onError: (String) -> Unit,
) {
    // The parameters map across as follows: playWhenReady becomes autoPlay, startPosition becomes
    // seekTo, and onReady fires on the first rendered frame.
    ExoVideoPlayer(modifier, file, playWhenReady, startPosition, isMuted, onReady, onPlaybackStateChange, onPlayingUpdate, onError)
}

/** A view over the media that tells when it is attached to (with itself) and detached from the window. */
@Composable
internal fun AdTrackingView(
    uuid: String,
    modifier: Modifier,
    onViewAttached: (View) -> Unit,
    onViewDetached: () -> Unit,
) {
    val context = LocalContext.current
    // A new uuid gives a new view, and the effect below moves its listener to it.
    val view = remember(uuid) { View(context) }
    DisposableEffect(view) {
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = onViewAttached(v)
            override fun onViewDetachedFromWindow(v: View) = onViewDetached()
        }
        view.addOnAttachStateChangeListener(listener)
        // A listener added to a view that is already attached gets no attach event, so the attach
        // is reported here at once.
        if (view.isAttachedToWindow) onViewAttached(view)
        // Disposal removes the listener without reporting a detach.
        onDispose { view.removeOnAttachStateChangeListener(listener) }
    }
    AndroidView(factory = { view }, modifier = modifier)
}

/**
 * Tapping passes the opposite of muted. The label names the state; the description names the
 * action.
 */
@Composable
internal fun MuteButton(
    visible: Boolean,
    muted: Boolean,
    muteToggle: (Boolean) -> Unit,
    size: Dp,
    color: Color,
    progressDrawableResource: Boolean,
) = NativeToggle(visible, if (muted) "unmute" else "mute", if (muted) "Sound off" else "Sound on", size, color) { muteToggle(!muted) }

/**
 * Tapping passes the opposite of playing. The label and description both name what a tap does.
 */
@Composable
internal fun PlayButton(
    visible: Boolean,
    playing: Boolean,
    playToggle: (Boolean) -> Unit,
    size: Dp,
    color: Color,
    progressDrawableResource: Boolean,
) = NativeToggle(visible, if (playing) "pause" else "play", if (playing) "Pause" else "Play", size, color) { playToggle(!playing) }

@Composable
private fun NativeToggle(visible: Boolean, description: String, label: String, size: Dp, color: Color, onClick: () -> Unit) {
    // When hidden, nothing is composed, so no space is taken.
    if (!visible) return
    // The control is twice as wide as size: a size of 24 dp gives 48 × 24 dp.
    Box(
        Modifier.size(size * 2, size).defaultButtonBackground().noRippleClickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { Text(label, color = color, fontSize = 10.sp) }
}
