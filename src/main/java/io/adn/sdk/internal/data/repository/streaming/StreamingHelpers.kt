package io.adn.sdk.internal.data.repository.streaming

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import java.io.File

/** How long a caller waits for a stream's first chunk, in milliseconds. */
internal const val PRELOAD_TIMEOUT = 10_000L

/**
 * 100 MiB, or 104,857,600 bytes; beyond that, the least recently used content is evicted.
 */
private const val CACHE_SIZE_BYTES = 100L * 1024 * 1024
/**
 * Four progress reports a second.
 */
private const val PROGRESS_INTERVAL_MS = 250L

/**
 * Data sources that read through one disk cache (the SDK's), so a stream preloaded by
 * StreamingVideoLoader plays from what is cached.
 */
internal class PlayerCacheDataSourceFactory(private val context: Context) {
    /**
     * Lazy, so the folder is opened only on first use. ExoPlayer allows one SimpleCache per folder
     * at a time, so this factory must stay single per process.
     */
    private val cache by lazy {
        SimpleCache(
            File(context.cacheDir, "adn/video"),
            LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES),
            StandaloneDatabaseProvider(context),
        )
    }

    /**
     * On a cache read error, the request reads from the network instead of failing.
     */
    fun create(): CacheDataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}

/** What a streaming player is built with and whom it tells. */
internal class StreamingPlayerConfig(
    val videoUrl: String,
    val loopPlayback: Boolean,
    val enableZoomMode: Boolean,
    val onFirstFrameRendered: () -> Unit,
    val onPlayerStateChanged: (VideoState) -> Unit,
    val onError: (String) -> Unit,
)

/** An ExoPlayer for one URL, reading through the cache, prepared and ready to play. */
internal class PlayerFactory(
    private val context: Context,
    private val cacheDataSourceFactory: PlayerCacheDataSourceFactory,
) {
    /**
     * prepare starts buffering at once; playback waits for playWhenReady, which the player leaves
     * false.
     */
    fun create(videoUrl: String, loopPlayback: Boolean): ExoPlayer =
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory.create()))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(videoUrl))
                // REPEAT_MODE_ONE replays the single item without end.
                repeatMode = if (loopPlayback) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
                prepare()
            }
}

/** The player's view, without controls; zoom fills the view, else the video fits in it. */
internal class PlayerViewFactory(private val context: Context) {
    fun create(exoPlayer: ExoPlayer?, zoomEnabled: Boolean): StyledPlayerView =
        StyledPlayerView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            useController = false
            resizeMode = if (zoomEnabled) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            player = exoPlayer
        }
}

/** Reports the playing position every [PROGRESS_INTERVAL_MS] while playing, and the end. */
internal class ProgressTracker(private val onProgress: ((PlaybackProgress) -> Unit)?) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the running loop so stopTracking can remove it.
     */
    private var tick: Runnable? = null

    fun startTracking(player: ExoPlayer) {
        // Stops any running loop first, so only one loop reports.
        stopTracking()
        tick = object : Runnable {
            override fun run() {
                report(player, player.currentPosition)
                // Reposts itself until stopTracking removes it.
                handler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }.also { handler.post(it) }
    }

    fun stopTracking() {
        tick?.let(handler::removeCallbacks)
        tick = null
    }

    fun trackFinish(player: ExoPlayer) {
        stopTracking()
        // A final report at the full duration, so listeners see the end.
        report(player, player.duration)
    }

    private fun report(player: ExoPlayer, position: Long) {
        // Nothing is reported while the duration is unknown (negative) or zero. Position is
        // capped, so 10,200 ms of 10,000 is reported as 10,000.
        val duration = player.duration.takeIf { it > 0 } ?: return
        onProgress?.invoke(PlaybackProgress(currentPosition = position.coerceAtMost(duration), duration = duration))
    }
}

/** Reports the buffered position, in seconds, whenever buffering or loading changes. */
internal class PlayerBufferingTracker(private val onBufferingUpdate: (Double) -> Unit) {
    fun refreshBuffering(
        player: ExoPlayer,
        playbackState: Int,
        previousState: Int? = null,
        isLoading: Boolean = player.isLoading,
    ) {
        // Reports on entering or leaving buffering and whenever loading stops. For example, 4,500
        // ms buffered is reported as 4.5.
        if (playbackState == Player.STATE_BUFFERING || previousState == Player.STATE_BUFFERING || !isLoading) {
            onBufferingUpdate(player.bufferedPosition / 1000.0)
        }
    }
}
