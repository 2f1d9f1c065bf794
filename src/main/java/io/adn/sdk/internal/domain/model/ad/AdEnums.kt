package io.adn.sdk.internal.domain.model.ad

/** What an ad file holds; it decides the extension a downloaded file is stored under. */
enum class FileContentType(val extension: String) {
    Video("mp4"),
    /**
     * Images are stored under the generic "img" extension, whatever their real format.
     */
    Image("img"),
    Html("html"),
}

/** How an HTML scene is prepared: downloaded only, or downloaded and loaded into its web view ahead. */
enum class LoadingStrategy { DownloadAndPreload, DownloadOnly }

/** Which taps of a scene open the ad's link. */
enum class RedirectionStrategy { KeepAll, OnlyClick, DisableAll }

/** How a scene is laid over the one before it. */
enum class DisplayMode { Overlay, Push, BlurOverlay }

enum class AdOrientation { Portrait, Landscape }

/** Who closed a fullscreen ad. */
enum class DismissOrigin { User, System }

/** What a fullscreen ad tells its publisher. */
sealed interface FullscreenAdEvent {
    data object Impression : FullscreenAdEvent
    data object ClickThrough : FullscreenAdEvent
    /**
     * The origin's name, lowercased ("user" or "system"), becomes the show diagnostic's
     * close_source tag.
     */
    data class Dismiss(val origin: DismissOrigin) : FullscreenAdEvent
}
