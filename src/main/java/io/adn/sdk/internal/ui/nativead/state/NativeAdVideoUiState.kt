package io.adn.sdk.internal.ui.nativead.state

import java.io.File

/**
 * Represents the UI state for a video component in a native ad
 *
 * @property uuid Unique identifier for the video
 * @property file Local video file (for cached videos)
 * @property videoUrl URL to stream the video from if not cached locally
 * @property shouldPlay Whether the video should be played
 * @property isMuted Whether the audio should be muted
 * @property isPlaying Whether the video is currently playing
 * @property isVisible Whether the video should be visible in the UI
 * @property lastPosition The last played position in the video (for resuming playback)
 */
internal data class NativeAdVideoUiState(
    val uuid: String,
    val file: File?,
    val videoUrl: String? = null,
    val shouldPlay: Boolean,
    val isMuted: Boolean,
    val isPlaying: Boolean = false,
    val isVisible: Boolean = false,
    var lastPosition: Long = 0L
)
