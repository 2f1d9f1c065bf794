/*
 * Renders the media area of a native ad in Jetpack Compose, picking a video or an image layout by
 * the runtime type of the view model. Each layout collects the model's uiState flow and draws its
 * media inside a full-size clickable Box. On top of the media it places an AdTrackingView that
 * reports attach and detach to the model. Video plays from a local file when one is set and
 * streams from the URL otherwise, and the player callbacks send render, playback, progress and
 * error events back to the model. A locally remembered isPlaying flag drives the control buttons
 * and is updated both by player callbacks and by the play toggle.
 */
package io.adn.sdk.internal.ui.nativead.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.ui.common.design.compose.AdTrackingView
import io.adn.sdk.internal.ui.common.design.compose.MuteButton
import io.adn.sdk.internal.ui.common.design.compose.PlayButton
import io.adn.sdk.internal.ui.common.design.compose.StreamingVideoPlayer
import io.adn.sdk.internal.ui.common.design.compose.VideoPlayer
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.utils.UIConstants
import io.adn.sdk.internal.ui.utils.message

@Composable
internal fun NativeAdMediaContent(
    viewModel: NativeMediaViewModel,
    onClicked: () -> Unit
) {
    // Any NativeMediaViewModel that is neither a video nor an image model matches no branch, so
    // nothing is drawn.
    when (viewModel) {
        is NativeVideoMediaViewModel -> VideoContent(
            model = viewModel,
            onClicked = onClicked,
        )

        is NativeImageMediaViewModel -> ImageContent(
            model = viewModel,
            onClicked = onClicked,
        )
    }
}

@Composable
private fun VideoContent(model: NativeVideoMediaViewModel, onClicked: () -> Unit) {
    val uiState by model.uiState.collectAsState()
    // The flag lives only in this composition and starts false, so the buttons show a paused state
    // until a player reports VideoState.Playing; it is not read from uiState and resets if the
    // composable leaves composition.
    val isPlaying = remember { mutableStateOf(false) }
    val url = uiState.videoUrl
    val file = uiState.file

    Box(modifier = Modifier.fillMaxSize().clickable { onClicked() }) {

        // A local file wins over the URL; with no file and a null or blank URL no player is drawn,
        // but the tracking view and buttons still appear.
        if (file != null) {
            VideoPlayer(
                modifier = Modifier.fillMaxSize(),
                file = file,
                playWhenReady = uiState.isVisible && uiState.shouldPlay,
                startPosition = uiState.lastPosition,
                isMuted = uiState.isMuted,
                scaled = true,
                autoFit = true,
                onReady = model::onVideoRendered,
                onPlaybackStateChange = { updatedState ->
                    isPlaying.value = updatedState is VideoState.Playing
                    model.onPlaybackStateChange(updatedState)
                },
                onPlayingUpdate = model::onPlayerProgress,
                onError = model::onError,
            )
        } else if (!url.isNullOrBlank()) {

            StreamingVideoPlayer(
                modifier = Modifier.fillMaxSize(),
                playerFactory = model.streamingVideoPlayerFactory,
                uuid = uiState.uuid,
                videoUrl = url,
                playAutomatically = uiState.isVisible && uiState.shouldPlay,
                seekToMillis = uiState.lastPosition,
                isMute = uiState.isMuted,
                onFirstFrameRendered = model::onVideoRendered,
                onPlayerStateChanged = { updatedState ->
                    isPlaying.value = updatedState is VideoState.Playing
                    model.onPlaybackStateChange(updatedState)
                },
                onBufferingUpdate = model::onPlayerBufferingUpdate,
                onPlaybackProgress = model::onPlayerProgress,
                onError = model::onError,
            )
        }

        // Declared after the player so it sits above it, and matchParentSize sizes it to the Box
        // without changing the Box's own measured size.
        AdTrackingView(
            uuid = uiState.uuid,
            modifier = Modifier.matchParentSize(),
            onViewAttached = model::onViewAttached,
            onViewDetached = model::onViewDetached,
        )

        // Declared last so the buttons are drawn over the video and tracking view, anchored to the
        // bottom-left corner.
        ControlButtons(
            modifier = Modifier.align(Alignment.BottomStart),
            visible = uiState.isVisible,
            playing = isPlaying.value,
            muted = uiState.isMuted,
            onMuteToggle = model::onMuteToggle,
            onPlayToggle = {
                isPlaying.value = it
                model.onPlayToggle(it)
            },
        )
    }
}

@Composable
private fun ControlButtons(
    visible: Boolean,
    playing: Boolean,
    muted: Boolean,
    onMuteToggle: (Boolean) -> Unit,
    onPlayToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The mute button needs both visible and playing, so while paused only the play button is
        // shown.
        MuteButton(
            visible = visible && playing,
            muted = muted,
            muteToggle = onMuteToggle,
            size = UIConstants.NATIVE_ICON_BUTTON_SIZE,
            color = UIConstants.NATIVE_ICON_BUTTON_COLOR,
            progressDrawableResource = false,
        )

        Spacer(modifier = Modifier.width(8.dp))
        PlayButton(
            visible = visible,
            playing = playing,
            playToggle = onPlayToggle,
            size = UIConstants.NATIVE_ICON_BUTTON_SIZE,
            color = UIConstants.NATIVE_ICON_BUTTON_COLOR,
            progressDrawableResource = false,
        )
    }
}

@Composable
private fun ImageContent(model: NativeImageMediaViewModel, onClicked: () -> Unit) {
    val uiState by model.uiState.collectAsState()

    Box(
        modifier = Modifier.fillMaxSize().clickable { onClicked() }
    ) {
        val context = LocalContext.current

        // The request is rebuilt on every recomposition from the current uiState.data.
        val imageRequest = ImageRequest.Builder(context)
            .data(uiState.data)
            .build()

        AsyncImage(
            model = imageRequest,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            onSuccess = { model.onImageRendered() },
            onError = { model.onError(it.message()) },
        )

        AdTrackingView(
            uuid = uiState.uuid,
            modifier = Modifier.matchParentSize(),
            onViewAttached = model::onViewAttached,
            onViewDetached = model::onViewDetached,
        )

    }
}
