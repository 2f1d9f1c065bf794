package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.ui.common.mraid.MraidController
import io.adn.sdk.publisher.AdnClickElement

/** Where a click leads and what it tracks. */
sealed interface AdLink {
    /**
     * The URL a click opens; null when the ad gives none.
     */
    val url: String?

    data class Fullscreen(
        val clickThroughUrl: String?,
        val clickTrackingUrls: List<String>,
        val redirectionTrackingUrls: List<String>,
    ) : AdLink {
        // A fullscreen link opens its click-through URL, which may be null.
        override val url: String? get() = clickThroughUrl
    }
}

data class ClickCoordinates(val x: Int, val y: Int)

/** One click, as the click trackers' macros report it. */
data class ClickData(
    val assetId: String? = null,
    val assetType: String? = null,
    val isAutomatic: Boolean = false,
    val element: AdnClickElement,
    val clickCoordinates: ClickCoordinates? = null,
    val isExternalRedirection: Boolean = true,
    val dwellTime: Long? = null,
)

/** An HTML scene's markup: inline, a file to download, or a page loaded from its URL. */
sealed interface HtmlContent {
    /** A page loaded from its URL is ready on its own load event, not on the MRAID ready call. */
    val awaitHtmlLoadEvent: Boolean get() = this is NonDownloadable

    data class Embedded(val content: String) : HtmlContent
    data class Downloadable(val url: String) : HtmlContent
    data class NonDownloadable(val url: String, val cacheableData: Boolean) : HtmlContent
}

/** A scene's prepared asset. */
internal sealed interface SceneAsset {
    /**
     * An image is always a stored file; a video may be streamed, so its resource need not be
     * local.
     */
    data class Image(val resource: FileResource.Local) : SceneAsset
    data class Video(val resource: FileResource) : SceneAsset

    /**
     * Both HTML kinds carry their MRAID controller; isPreloaded tells whether the page was already
     * loaded into its web view.
     */
    sealed interface Html : SceneAsset {
        val controller: MraidController
        val isPreloaded: Boolean

        /**
         * Markup read from a stored file.
         */
        data class FileBased(
            override val controller: MraidController,
            val resource: FileResource.Local,
            override val isPreloaded: Boolean,
        ) : Html

        /**
         * Markup held as a string.
         */
        data class ContentBased(
            override val controller: MraidController,
            val content: String,
            override val isPreloaded: Boolean,
        ) : Html
    }
}

/** A video's position: [percentage] of [duration] as a fraction 0..1. */
data class PlaybackProgress(
    val currentPosition: Long,
    val duration: Long,
) {
    /**
     * A zero or negative duration gives 0.0 instead of a division by zero. The result is not
     * clamped, so a position past the duration gives more than 1. For example, 15000 of 60000
     * gives 0.25.
     */
    val percentage: Double get() = if (duration > 0) currentPosition.toDouble() / duration else 0.0
}
