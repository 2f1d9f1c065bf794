/*
 * Models the UI state of one fullscreen ad scene as a sealed interface, with one data class for
 * each scene kind: video, image, HTML and promoted app card. Every variant carries the shared
 * uuid, promoted app state and close settings, plus its own media source and matching config
 * subtype, so a `when` over the state can be exhaustive.
 */
package io.adn.sdk.internal.ui.fullscreen.model

import androidx.compose.ui.graphics.Color
import io.adn.sdk.R
import io.adn.sdk.internal.domain.model.ad.AdCloseConfig
import io.adn.sdk.internal.domain.model.ad.FullscreenAdSceneConfig
import io.adn.sdk.internal.ui.common.mraid.MraidController
import java.io.File

internal sealed interface FullscreenAdSceneUiState {
    val uuid: String
    val promotedAppUiState: PromotedAppUiState?
    val effectiveCloseConfig: AdCloseConfig
    /**
     * Holds an Android resource id, as the drawable default in PromotedAppCard shows.
     */
    val effectiveCloseIcon: Int

    /**
     * The file and the video URL both default to null, so a scene can be built with either, both
     * or neither.
     */
    data class Video(
        override val uuid: String,
        override val promotedAppUiState: PromotedAppUiState?,
        override val effectiveCloseConfig: AdCloseConfig,
        override val effectiveCloseIcon: Int,
        val isRedirectionEnabled: Boolean,
        val file: File? = null,
        val videoUrl: String? = null,
        val isMute: Boolean,
        val config: FullscreenAdSceneConfig.Video,
    ) : FullscreenAdSceneUiState

    data class Image(
        override val uuid: String,
        override val promotedAppUiState: PromotedAppUiState?,
        override val effectiveCloseConfig: AdCloseConfig,
        override val effectiveCloseIcon: Int,
        val isRedirectionEnabled: Boolean,
        val file: File? = null,
        val config: FullscreenAdSceneConfig.Image,
    ) : FullscreenAdSceneUiState

    /**
     * The MRAID controller is nullable and defaults to null, and the loading card is off unless
     * requested.
     */
    data class Html(
        override val uuid: String,
        override val promotedAppUiState: PromotedAppUiState?,
        override val effectiveCloseConfig: AdCloseConfig,
        override val effectiveCloseIcon: Int,
        val controller: MraidController? = null,
        val showLoadingCard: Boolean = false,
        val config: FullscreenAdSceneConfig.Html,
    ) : FullscreenAdSceneUiState

    /**
     * Narrows promotedAppUiState to non-null, so this variant always has promoted app data.
     */
    data class PromotedAppCard(
        override val uuid: String,
        override val promotedAppUiState: PromotedAppUiState,
        override val effectiveCloseConfig: AdCloseConfig,
        override val effectiveCloseIcon: Int = R.drawable.adn_ic_close,
        val backgroundColor: Color,
        val isRedirectionEnabled: Boolean,
        val config: FullscreenAdSceneConfig.PromotedAppCard,
    ) : FullscreenAdSceneUiState
}
