/*
 * Resolves a video URL to a FileResource by returning a copy already in local storage when there
 * is one. Otherwise it fetches the video through the download or streaming path that the preload
 * strategy selects.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.data.repository.streaming.StreamingVideoLoader
import io.adn.sdk.internal.domain.model.VideoPreloadStrategy
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.repository.AdFileLoader

internal class AdVideoLoader(
    private val fileLoader: AdFileLoader,
    private val streamingVideoLoader: StreamingVideoLoader
) {
    suspend fun load(videoUrl: String, strategy: VideoPreloadStrategy): Result<FileResource> {
        // Check if video already is in local storage (if downloaded)
        fileLoader.getAdFile(videoUrl, FileContentType.Video)?.let {
            return Result.success(it)
        }
        // The stored-copy check runs before this branch, so a Streaming strategy still gets a
        // previously downloaded file.
        return when (strategy) {
            VideoPreloadStrategy.Download -> fileLoader.loadAdFile(videoUrl, FileContentType.Video)
            VideoPreloadStrategy.Streaming -> streamingVideoLoader.loadVideo(videoUrl)
        }
    }

}
