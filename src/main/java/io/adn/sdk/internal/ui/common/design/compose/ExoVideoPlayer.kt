package io.adn.sdk.internal.ui.common.design.compose

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import java.io.File

/** A downloaded video: the SDK's player over the local file. */
@Composable
internal fun ExoVideoPlayer(
    modifier: Modifier,
    file: File,
    autoPlay: Boolean,
    seekTo: Long,
    isMuted: Boolean,
    onDisplayed: () -> Unit,
    onPlaybackStateChange: (VideoState) -> Unit,
    onProgress: (PlaybackProgress) -> Unit,
    onError: (String) -> Unit,
) {
    // The file path serves as the player's key. Buffering updates are dropped.
    StreamingVideoPlayer(
        modifier = modifier,
        playerFactory = sdkComponents().streamingVideoPlayerFactory,
        uuid = file.path,
        videoUrl = Uri.fromFile(file).toString(),
        playAutomatically = autoPlay,
        seekToMillis = seekTo,
        isMute = isMuted,
        onFirstFrameRendered = onDisplayed,
        onPlayerStateChanged = onPlaybackStateChange,
        onBufferingUpdate = {},
        onPlaybackProgress = onProgress,
        onError = onError,
    )
}
