/*
 * Wraps an ExoPlayer from PlayerFactory and a StyledPlayerView from PlayerViewFactory, both built
 * in init. A listener turns player events into StreamingPlayerConfig callbacks for state, first
 * frame and errors, and starts or stops ProgressTracker and PlayerBufferingTracker. Both
 * references are null after a failed init or after release, and every public method uses safe
 * calls, so calls then do nothing or return defaults. release must come last: it detaches the
 * listener and view, then drops both references.
 */
package io.adn.sdk.internal.data.repository

import android.view.View

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.repository.streaming.PlayerBufferingTracker
import io.adn.sdk.internal.data.repository.streaming.PlayerFactory
import io.adn.sdk.internal.data.repository.streaming.PlayerViewFactory
import io.adn.sdk.internal.data.repository.streaming.ProgressTracker
import io.adn.sdk.internal.data.repository.streaming.StreamingPlayerConfig
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayer

internal class StreamingExoPlayerImpl(
    config: StreamingPlayerConfig,
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory,
    internal val progressTracker: ProgressTracker,
    internal val bufferingTracker: PlayerBufferingTracker
) : StreamingVideoPlayer {

    /**
     * Null until init succeeds and again after release. The listener checks it before touching
     * either tracker.
     */
    internal var exoPlayer: ExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    /**
     * Holds the last Player.STATE_* value seen by the listener, or null before the first callback.
     * updatePlayerState uses it to tell Finished from Paused.
     */
    internal var playerState: Int? = null

    /**
     * Must stay above the init block, because Kotlin runs property initializers and init blocks in
     * declaration order. Moved below init, the listener would still be null when addListener runs.
     */
    private val exoPlayerListener = createPlayerListener(config)

    init {
        initializePlayer(config)
    }

    private fun createPlayerListener(config: StreamingPlayerConfig): Player.Listener {
        return object : Player.Listener {
            /**
             * Scoped to this listener instance, so onFirstFrameRendered fires at most once per
             * player, even when frames are rendered again later.
             */
            private var isFirstFrameEventTriggered = false

            override fun onPlaybackStateChanged(playbackState: Int) {
                handlePlaybackStateChanged(playbackState, config)
            }

            override fun onRenderedFirstFrame() {
                handleFirstFrameRendered(config)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handlePlayingStateChanged(isPlaying, config)
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                handleLoadingStateChanged(isLoading)
            }

            /**
             * Only reports the error in the form "VideoError: <code name> - <message>". The player
             * is not released here.
             */
            override fun onPlayerError(error: PlaybackException) {
                config.onError(
                    "VideoError: ${error.errorCodeName} - ${error.message}"
                )
            }

            private fun handlePlaybackStateChanged(
                playbackState: Int,
                config: StreamingPlayerConfig
            ) {
                // The old state is captured before the overwrite so the buffering tracker sees the
                // transition, for example from STATE_BUFFERING to STATE_READY.
                val previousState = playerState
                playerState = playbackState

                exoPlayer?.let { player ->
                    bufferingTracker.refreshBuffering(
                        player,
                        playbackState,
                        previousState
                    )
                }

                if (playbackState == Player.STATE_ENDED) {
                    handlePlaybackEnded(config)
                }
            }

            private fun handleFirstFrameRendered(config: StreamingPlayerConfig) {
                if (!isFirstFrameEventTriggered) {
                    isFirstFrameEventTriggered = true
                    config.onFirstFrameRendered()
                }
            }

            private fun handlePlayingStateChanged(
                isPlaying: Boolean,
                config: StreamingPlayerConfig
            ) {
                // With no player, the whole event is dropped, including the state callback.
                val player = exoPlayer ?: return
                updatePlayerState(isPlaying, config)
                toggleProgressTracking(isPlaying, player)
            }

            private fun handleLoadingStateChanged(isLoading: Boolean) {
                exoPlayer?.let { player ->
                    bufferingTracker.refreshBuffering(player, player.playbackState, isLoading = isLoading)
                }
            }

            @Suppress("kotlin:S6300")
            private fun updatePlayerState(isPlaying: Boolean, config: StreamingPlayerConfig) {
                // isPlaying is checked first. A stopped player whose last state was STATE_ENDED
                // reports Finished, and any other stop reports Paused at the current position,
                // e.g. Paused(12000) when stopped at 12 s.
                val state = when {
                    isPlaying -> VideoState.Playing
                    playerState == Player.STATE_ENDED -> VideoState.Finished
                    else -> VideoState.Paused(getCurrentPosition())
                }
                config.onPlayerStateChanged(state)
            }

            private fun toggleProgressTracking(isPlaying: Boolean, player: ExoPlayer) {
                if (isPlaying) {
                    progressTracker.startTracking(player)
                } else {
                    progressTracker.stopTracking()
                }
            }

            private fun handlePlaybackEnded(config: StreamingPlayerConfig) {
                // Finish tracking and the Finished callback both need a live player; after release
                // this does nothing.
                exoPlayer?.let { player ->
                    progressTracker.trackFinish(player)
                    config.onPlayerStateChanged(VideoState.Finished)
                }
            }
        }
    }

    private fun initializePlayer(config: StreamingPlayerConfig) {
        // Failures in either factory are caught, logged and reported as "InitializationError:
        // <message>". If only the view factory throws, exoPlayer stays set without a view.
        runCatching {
            exoPlayer = playerFactory.create(
                videoUrl = config.videoUrl,
                loopPlayback = config.loopPlayback
            ).apply {
                addListener(exoPlayerListener)
            }

            playerView = playerViewFactory.create(
                exoPlayer = exoPlayer,
                zoomEnabled = config.enableZoomMode
            )
        }.onFailure {
            handleInitializationError(it, config)
        }
    }

    private fun handleInitializationError(error: Throwable, config: StreamingPlayerConfig) {
        Logger.e("StreamingExoPlayerImpl", "Initialization failed: ${error.message}")
        config.onError("InitializationError: ${error.message}")
    }

    override fun getPlayerView(): View {
        // Without a view, each call builds a new, uncached view with no player and zoom off.
        return playerView ?: playerViewFactory.create(null, false)
    }

    override fun getCurrentPosition(): Long {
        return exoPlayer?.currentPosition ?: 0L
    }

    override fun play() {
        // Only requests playback. Actual start is reported later through onIsPlayingChanged.
        exoPlayer?.playWhenReady = true
    }

    override fun pause() {
        exoPlayer?.apply {
            playWhenReady = false
            if (isPlaying) pause()
        }
    }

    override fun release() {
        runCatching {
            // Pausing and stopping tracking come first, and the listener is removed so release
            // triggers no callbacks. The view is detached before the player is released, and
            // runCatching swallows any exception.
            pause()
            progressTracker.stopTracking()
            exoPlayer?.removeListener(exoPlayerListener)

            playerView?.player = null
            exoPlayer?.release()

            exoPlayer = null
            playerView = null
        }
    }

    override fun setMute(isMute: Boolean) {
        // Volume is either 0 or 1; there is no level in between.
        exoPlayer?.volume = if (isMute) 0f else 1f
    }

    override fun seekTo(positionMillis: Long) {
        exoPlayer?.seekTo(positionMillis)
    }
}
