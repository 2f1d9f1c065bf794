/*
 * Plain UI state types: the close-button styles, the four control corners, whether a scene's
 * assets are loading, ready or failed with an AdException, and whether a video is playing, paused
 * at a position in milliseconds, or finished.
 */
package io.adn.sdk.internal.domain.model.ui

import io.adn.sdk.internal.domain.error.AdException

enum class CloseButtonType { ProgressbarWithClose, CountdownWithClose, SimpleCross }

enum class LayoutPosition { TopLeft, TopRight, BottomLeft, BottomRight }

/** Where a scene's assets stand. */
sealed interface RenderingState {
    data object Progress : RenderingState
    data object Success : RenderingState
    data class Failure(val exception: AdException) : RenderingState
}

/** A video player's state. */
sealed interface VideoState {
    data object Playing : VideoState
    data class Paused(val lastPosition: Long) : VideoState
    data object Finished : VideoState
}
