package io.adn.sdk.internal.domain.constants

import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.LoadingStrategy
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.domain.model.ui.CloseButtonType
import io.adn.sdk.internal.domain.model.ui.LayoutPosition
import io.adn.sdk.publisher.AdnAdPlacement

/**
 * Centralized default values for all layout-related constants.
 *
 * All default values for fullscreen and native layout configurations.
 */
object LayoutConfigDefaults {

    // ══════════════════════════════════════════════════════════════
    // COMMON - Shared between Fullscreen and Native
    // ══════════════════════════════════════════════════════════════

    /** Default [CloseButtonType] — SimpleCross. Immutable shared value. */
    val CLOSE_TYPE = CloseButtonType.SimpleCross

    /** Default close button size in DIP. */
    const val BUTTON_SIZE = 26

    /** Default close button color as ARGB Int (opaque black). */
    const val BUTTON_COLOR = 0xFF000000.toInt()

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Close Button (extends common with fullscreen-specific position)
    // ══════════════════════════════════════════════════════════════

    /** Default [LayoutPosition] for the close button — TopRight. Immutable shared value. */
    val CLOSE_POSITION = LayoutPosition.TopRight

    /**
     * Default [LoadingStrategy] for the current scene based on its index.
     *
     * Strategies:
     * - [DownloadAndPreload]: download and prepare for low-latency playback.
     * - [DownloadOnly]: download and cache only; player initializes later.
     *
     * @param index Scene index in the ad.
     * @return [DownloadAndPreload] for current scene, [DownloadOnly] for all others.
     */
    fun loadingStrategy(index: Int): LoadingStrategy = when (index) {
        // Only the first scene is preloaded for low-latency playback. Later scenes are downloaded
        // only and their player starts afterwards, which limits work done up front.
        0 -> LoadingStrategy.DownloadAndPreload
        else -> LoadingStrategy.DownloadOnly
    }

    /** Default [RedirectionStrategy] when not specified in config — KeepAll. Immutable shared value. */
    val REDIRECTION_STRATEGY = RedirectionStrategy.KeepAll

    /** Default [DisplayMode] for end card overlays — Overlay. Immutable shared value. */
    val END_CARD_DISPLAY_MODE = DisplayMode.Overlay

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Privacy Button
    // ══════════════════════════════════════════════════════════════

    const val PRIVACY_ENABLED = true
    /**
     * Shares BottomLeft with PROGRESS_BAR_POSITION.
     */
    val PRIVACY_POSITION = LayoutPosition.BottomLeft
    const val PRIVACY_SIZE = 22

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - CTA Button (End Card)
    // ══════════════════════════════════════════════════════════════

    const val CTA_ENABLED = false
    /**
     * The end card CTA is disabled by default, so these values apply only when a config turns it
     * on.
     */
    val CTA_POSITION = LayoutPosition.BottomRight
    const val CTA_TEXT_SIZE = 22
    const val CTA_TEXT = "Install"
    /**
     * 0xFF4285F4 is an opaque blue with RGB 66, 133, 244. toInt() wraps the ARGB value into a
     * signed Int.
     */
    const val CTA_BUTTON_COLOR = 0xFF4285F4.toInt()
    /**
     * Opaque white text.
     */
    const val CTA_TEXT_COLOR = 0xFFFFFFFF.toInt()

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Store Auto-Close
    // ══════════════════════════════════════════════════════════════

    const val STORE_DISMISSABLE = true
    /**
     * A negative delay stands apart from every real delay in seconds.
     */
    const val STORE_OVERLAY_DELAY = -1.0

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Mute Button
    // ══════════════════════════════════════════════════════════════

    const val MUTE_ENABLED = true
    /**
     * Sits opposite CLOSE_POSITION (TopRight), so the mute and close buttons do not overlap.
     */
    val MUTE_POSITION = LayoutPosition.TopLeft

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Progress Bar
    // ══════════════════════════════════════════════════════════════

    const val PROGRESS_BAR_COLOR = 0xFFFF0000.toInt()
    /**
     * Enabled by default and drawn in opaque red, with the constant just above.
     */
    const val PROGRESS_BAR_ENABLED = true
    val PROGRESS_BAR_POSITION = LayoutPosition.BottomLeft

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Close Button Timing
    // ══════════════════════════════════════════════════════════════

    const val CLOSE_CLICK_RATIO = 1F

    /**
     * A fixed close delay of 5. closeDelay below gives the delay per placement and scene.
     */
    const val CLOSE_DELAY = 5

    /**
     * Default close delay in seconds.
     *
     * | Ad Type                | Scene Index | Default |
     * |------------------------|-------------|---------|
     * | Rewarded Video Ad      | 0           | 15      |
     * | Rewarded Video Ad      | 1+          | 5       |
     * | Interstitial Video Ad  | All         | 5       |
     */
    fun closeDelay(placement: AdnAdPlacement, index: Int): Int = when {
        // Only the first scene of a rewarded ad waits 15 seconds. Every other scene and placement
        // uses 5, so for example (REWARDED, 1) gives 5 and (INTERSTITIAL, 0) gives 5.
        index == 0 && placement == AdnAdPlacement.REWARDED -> 15
        else -> CLOSE_DELAY
    }

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Promoted App Card
    // ══════════════════════════════════════════════════════════════

    const val PROMOTED_APP_CARD_ENABLED = false
    const val PROMOTED_APP_CARD_CLOSE_DELAY = 2

    /** Default [RedirectionStrategy] for promoted-app cards — DisableAll. Immutable shared value. */
    val PROMOTED_APP_CARD_REDIRECTION_STRATEGY = RedirectionStrategy.DisableAll

    // ══════════════════════════════════════════════════════════════
    // FULLSCREEN - Other defaults
    // ══════════════════════════════════════════════════════════════

    const val LOADING_CARD_ENABLED = false

    /**
     * Ads close on their own by default. Analytics reports this through the AUTO_CLOSED key.
     */
    const val AUTO_CLOSE_ENABLED = true

    /**
     * Label text used for a promoted app.
     */
    const val PROMOTED_APP_DESC = "Sponsored"
}
