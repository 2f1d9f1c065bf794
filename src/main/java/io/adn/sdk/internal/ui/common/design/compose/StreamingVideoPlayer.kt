package io.adn.sdk.internal.ui.common.design.compose

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory
import io.adn.sdk.internal.ui.common.lifecycle.ObserveLifecycle

@Composable
internal fun StreamingVideoPlayer(
    modifier: Modifier = Modifier,
    playerFactory: StreamingVideoPlayerFactory,
    uuid: String,
    videoUrl: String,
    playAutomatically: Boolean,
    seekToMillis: Long,
    isMute: Boolean,
    isLooping: Boolean = false,
    preload: Boolean = false,
    onFirstFrameRendered: () -> Unit,
    onPlayerStateChanged: (VideoState) -> Unit,
    onBufferingUpdate: (Double) -> Unit,
    onPlaybackProgress: ((PlaybackProgress) -> Unit)? = null,
    onError: (String) -> Unit,
) {
    // The player is rebuilt only when uuid changes; later changes to videoUrl, isLooping, preload
    // or the callbacks do not reach an existing player.
    val streamingVideoPlayer =
        remember(uuid) {
            playerFactory.create(
                videoUrl,
                isLooping,
                preload,
                onFirstFrameRendered,
                onPlayerStateChanged,
                onBufferingUpdate,
                onPlaybackProgress,
                onError,
            )
        }
    // The same View instance is kept across recompositions so AndroidView does not attach a second
    // view for one player.
    val videoView = remember(streamingVideoPlayer) { streamingVideoPlayer.getPlayerView() }
    // A player replaced by a new uuid, or left behind when the composable leaves composition, is
    // released then.
    DisposableEffect(streamingVideoPlayer) {
        onDispose { streamingVideoPlayer.release() }
    }

    // Zero or a negative value never seeks, so position 0 cannot be requested through this
    // parameter.
    LaunchedEffect(seekToMillis) {
        if (seekToMillis > 0) {
            streamingVideoPlayer.seekTo(seekToMillis)
        }
    }

    LaunchedEffect(isMute) {
        streamingVideoPlayer.setMute(isMute)
    }

    LaunchedEffect(playAutomatically) {
        if (playAutomatically) {
            streamingVideoPlayer.play()
        } else {
            streamingVideoPlayer.pause()
        }
    }

    // On resume, playback follows the current playAutomatically value, so a paused composable
    // stays paused. The player is released when the composable leaves composition (a skipped or
    // closed scene) and at the latest on lifecycle destroy.
    ObserveLifecycle(
        onResume = { if (playAutomatically) streamingVideoPlayer.play() else streamingVideoPlayer.pause() },
        onPause = { streamingVideoPlayer.pause() },
        onDestroy = { streamingVideoPlayer.release() },
    )

    AndroidView(
        factory = { videoView },
        modifier = modifier.fillMaxSize(),
    )
}
