/*
 * Models a creative file as either a local File, flagged when it was served from cache, or a URL
 * to stream; both carry the URL and content type.
 */
package io.adn.sdk.internal.domain.model.ad

import java.io.File

internal sealed interface FileResource {
    val url: String
    val contentType: FileContentType

    data class Local(
        val file: File,
        override val url: String,
        override val contentType: FileContentType,
        val fromCache: Boolean,
    ) : FileResource

    data class Streaming(
        override val url: String,
        override val contentType: FileContentType,
    ) : FileResource
}
