/*
 * Models the scenes of a fullscreen ad as a sealed interface with four variants (image, video,
 * HTML and promoted app card), each carrying shared position, link and promoted app data plus its
 * own media and a config subtype matching its kind.
 */
package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.common.utils.randomUUID
import io.adn.sdk.internal.domain.model.VideoPreloadStrategy

sealed interface FullscreenAdScene {
    /**
     * Each variant defaults this to a newly generated value, and as a data class property it takes
     * part in equality, so two scenes built from the same data differ unless the same uuid is
     * passed.
     */
    val uuid: String
    val id: String?
    val index: Int
    /**
     * Image and Video default to false, Html must state it and PromotedAppCard defaults to true.
     */
    val isEndCard: Boolean
    val isLastScene: Boolean
    val link: AdLink.Fullscreen
    /**
     * Nullable here, but PromotedAppCard narrows it to non-null.
     */
    val promotedApp: AdPromotedApp?
    val config: FullscreenAdSceneConfig

    data class Image(
        override val index: Int,
        override val id: String?,
        override val uuid: String = randomUUID(),
        val url: String,
        override val isLastScene: Boolean,
        override val link: AdLink.Fullscreen,
        override val promotedApp: AdPromotedApp?,
        override val config: FullscreenAdSceneConfig.Image,
        override val isEndCard: Boolean = false,
    ) : FullscreenAdScene

    data class Video(
        override val index: Int,
        override val id: String?,
        override val uuid: String = randomUUID(),
        val url: String,
        val preloadStrategy: VideoPreloadStrategy,
        val isMute: Boolean,
        override val isLastScene: Boolean,
        override val link: AdLink.Fullscreen,
        override val promotedApp: AdPromotedApp?,
        override val config: FullscreenAdSceneConfig.Video,
        val tracking: AdVideoTracking,
        override val isEndCard: Boolean = false,
    ) : FullscreenAdScene

    data class Html(
        override val index: Int,
        override val id: String?,
        override val uuid: String = randomUUID(),
        val content: HtmlContent,
        override val isEndCard: Boolean,
        override val isLastScene: Boolean,
        override val link: AdLink.Fullscreen,
        override val promotedApp: AdPromotedApp?,
        override val config: FullscreenAdSceneConfig.Html,
    ) : FullscreenAdScene

    /**
     * Its defaults make it both the last scene and an end card, with no id.
     */
    data class PromotedAppCard(
        override val index: Int,
        override val id: String? = null,
        override val uuid: String = randomUUID(),
        override val promotedApp: AdPromotedApp,
        override val link: AdLink.Fullscreen,
        override val config: FullscreenAdSceneConfig.PromotedAppCard,
        override val isLastScene: Boolean = true,
        override val isEndCard: Boolean = true,
    ) : FullscreenAdScene
}
