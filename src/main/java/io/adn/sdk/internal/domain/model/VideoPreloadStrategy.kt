package io.adn.sdk.internal.domain.model

/** How a video is fetched before it plays: all of it first, or its start while the rest streams. */
enum class VideoPreloadStrategy {
    Download,
    Streaming,
    ;

    /**
     * Null gives Download and "STREAMING" gives Streaming, because the match ignores case and null
     * never equals the literal.
     */
    companion object {
        /** The VAST MediaFile `delivery` attribute: "streaming" streams, anything else downloads. */
        fun from(deliveryMode: String?): VideoPreloadStrategy =
            if (deliveryMode.equals("streaming", ignoreCase = true)) Streaming else Download
    }
}
