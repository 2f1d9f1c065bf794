package io.adn.sdk.internal.data.repository.streaming

import android.net.Uri
import androidx.core.net.toUri
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.FileResource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val PRIORITY_CHUNK_SIZE = 700_000L
private const val BACKGROUND_CHUNK_SIZE = 500_000L

/**
 * StreamingVideoLoader with deduplication and priority management.
 *
 * ## Key Features:
 * - **Timeout**: Returns an error if the initial load does not finish within PRELOAD_TIMEOUT
 * - **Request deduplication**: Multiple calls for same URL share one download
 * - **Lazy load**: Caches an initial chunk first, then the rest in the background
 * - **Initial loads have priority**: The background task waits 2 sec between chunks while initial loads are ongoing
 *
 * ## Simplified usage:
 * ```kotlin
 * val loader = StreamingVideoLoader(cacheDataSourceFactory)
 *
 * loader.loadVideo(url).onSuccess {
 *     // Use it
 * }.onFailure { error ->
 *     // Handle error (timeout, network, etc.)
 * }
 *
 * ```
 *
 * ## Cleanup:
 * - Each request's deferred job removes itself from the ongoing loads after completion
 * - Deduplication prevents duplicate operations from accumulating
 */
internal class StreamingVideoLoader(
    private val cacheDataSourceFactory: PlayerCacheDataSourceFactory,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) {
    // Track ongoing load operations for deduplication
    private val ongoingLoads = ConcurrentHashMap<String, kotlinx.coroutines.Deferred<Result<FileResource.Streaming>>>()

    /**
     * Loads a video file.
     *
     * If the same URL is already loading, the ongoing load is awaited instead of starting a new one.
     */
    suspend fun loadVideo(videoUrl: String): Result<FileResource.Streaming> {
        return withContext(Dispatchers.IO) {
            // The timeout only limits how long this caller waits; the shared load keeps running in
            // the loader's scope, so a later call for the same URL can still reuse it.
            withTimeoutOrNull(PRELOAD_TIMEOUT) {
                preloadVideo(videoUrl)
            } ?: Result.failure(AdException(AdError.AssetPreloadError))
        }
    }

    /**
     * Core preload implementation with prioritization.
     *
     * 1. Validates and creates URI from string URL
     * 2. Creates the data source factory
     * 3. Checks for existing load operation (deduplication)
     * 4. Launches load - cleanup happens automatically when deferred completes
     */
    private suspend fun preloadVideo(videoUrl: String): Result<FileResource.Streaming> {
        // An invalid URL throws IllegalArgumentException here, outside runCatching, so it reaches
        // the caller as an exception rather than a failed Result.
        val videoUri = validateAndCreateUri(videoUrl)

        val dataSourceFactory = cacheDataSourceFactory.create()

        // Check if already loading this URL
        val existingLoad = ongoingLoads[videoUrl]
        if (existingLoad != null) {
            return existingLoad.await()
        }

        // Create new load operation - it will clean itself up on completion
        val deferred =
            scope.async(start = CoroutineStart.LAZY) {
                val result =
                    preloadInitial(
                        videoUri,
                        dataSourceFactory,
                    )
                // The entry is removed before the result is returned, so background loaders stop
                // yielding as soon as no initial load is pending.
                ongoingLoads.remove(videoUrl)

                result
            }

        // Atomically check and store - only one caller succeeds
        val actualDeferred = ongoingLoads.putIfAbsent(videoUrl, deferred) ?: deferred
        val actualResult = actualDeferred.await()

        // Load the rest of the video in the background
        if (actualResult.isSuccess) {
            // Callers that reused an existing load returned earlier, so only a caller reaching
            // this point starts the background pass.
            preloadRemainingInBackground(videoUri, dataSourceFactory)
        }

        return actualResult
    }

    private suspend fun preloadInitial(
        videoUri: Uri,
        dataSourceFactory: CacheDataSource.Factory,
        initialBytes: Long = PRIORITY_CHUNK_SIZE,
    ): Result<FileResource.Streaming> =
        runCatching {
            // maxBytes equals chunkSize, so the initial load is one request covering bytes 0 to
            // 700000.
            preloadInChunks(
                videoUri,
                hasPriority = true,
                dataSourceFactory,
                maxBytes = initialBytes,
                chunkSize = initialBytes,
            )

            FileResource.Streaming(
                url = videoUri.toString(),
                contentType = FileContentType.Video,
            )
        }

    private fun preloadRemainingInBackground(
        videoUri: Uri,
        dataSourceFactory: CacheDataSource.Factory,
    ) {
        scope.launch {
            runCatching {
                // No maxBytes, so this starts again at offset 0 and steps in 500000-byte chunks
                // (0, 500000, 1000000, ...) until a write fails.
                preloadInChunks(
                    videoUri,
                    hasPriority = false,
                    dataSourceFactory,
                )
            }
        }
    }

    private suspend fun preloadInChunks(
        videoUri: Uri,
        hasPriority: Boolean,
        dataSourceFactory: CacheDataSource.Factory,
        chunkSize: Long = BACKGROUND_CHUNK_SIZE,
        maxBytes: Long? = null,
    ) {
        var bytesCached: Long = 0

        val cache = dataSourceFactory.createDataSource()

        // With maxBytes null this loop ends only through a failure; with a limit it ends once
        // bytesCached reaches it.
        while (maxBytes == null || bytesCached < maxBytes) {
            val chunkBytes =
                when (maxBytes) {
                    null -> chunkSize
                    else -> minOf(chunkSize, maxBytes - bytesCached)
                }
            // Guards against a zero or negative length once the limit is met.
            if (chunkBytes <= 0) break

            kotlin.runCatching {
                // Background loading yields while initial loads are ongoing
                if (!hasPriority && ongoingLoads.isNotEmpty()) {
                    // A delayed iteration caches nothing and bytesCached stays the same, so the
                    // same chunk is retried on the next pass.
                    delay(2000)
                } else {
                    val dataSpec =
                        DataSpec(
                            videoUri,
                            bytesCached,
                            chunkBytes,
                        )

                    val cacheWriter = CacheWriter(cache, dataSpec, null, null)

                    cacheWriter.cache()

                    // The offset advances by the requested length, not by the number of bytes
                    // actually written.
                    bytesCached += chunkBytes

                    if (maxBytes != null && bytesCached >= maxBytes) {
                        return
                    }
                }
            }.onFailure {
                // Any failure, including cancellation thrown from delay or cache(), ends the whole
                // load; the initial load rethrows it, so its caller gets a failed Result.
                if (hasPriority) throw it
                return
            }
        }
    }

    private fun validateAndCreateUri(videoUrl: String): Uri {
        val uri = videoUrl.toUri()
        // A blank string is rejected even when toUri() returns a non-empty Uri.
        require(uri != Uri.EMPTY && videoUrl.isNotBlank()) {
            "Invalid video URL: $videoUrl"
        }
        return uri
    }
}
