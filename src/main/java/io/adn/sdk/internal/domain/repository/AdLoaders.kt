package io.adn.sdk.internal.domain.repository

import android.app.Activity
import android.view.View
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.BidResponse
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.NativeAdEntity
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ad.VastAdEntity
import io.adn.sdk.internal.domain.model.ui.VideoState

/** Ad files (video, image, HTML) kept in local storage by URL. */
internal interface AdFileLoader {
    /** The stored file of [fileUrl], downloading it first when it is not stored yet. */
    suspend fun loadAdFile(fileUrl: String, fileType: FileContentType): Result<FileResource.Local>

    /** The stored file of [fileUrl], or null when it was not downloaded. */
    fun getAdFile(fileUrl: String, fileType: FileContentType): FileResource.Local?
}

/** A VAST ad from a bid's markup, wrappers followed. */
internal interface VastLoader {
    /**
     * The adm is the bid's ad markup.
     */
    suspend fun load(adm: String): Result<VastAdEntity>
}

/** Fires a VAST document's `<Error>` URLs with its error code. */
internal interface VastTracker {
    /**
     * The error code goes to each of the error URLs.
     */
    fun trackError(errorUrls: List<String>, errorCode: Int)
}

/** A fullscreen ad from a bid response: the VAST read and mapped to scenes, the first scene prepared. */
internal interface FullscreenAdLoader {
    suspend fun load(activity: Activity, bidResponse: BidResponse): Result<FullscreenAdEntity>
}

/** A native ad from a bid response: the VAST read, its main media (the first creative) prepared. */
internal interface NativeAdLoader {
    suspend fun load(bidResponseJson: String): Result<NativeAdEntity>
}

/** Each scene's asset, loaded once and kept by scene uuid. */
internal interface FullscreenAdSceneLoader {
    /**
     * The result is kept by the scene's uuid until removeSceneAssets drops it.
     */
    suspend fun loadSceneAssets(activity: Activity, scene: FullscreenAdScene): Result<SceneAsset>

    /**
     * This drops the asset kept for uuid, so a later load prepares it anew.
     */
    fun removeSceneAssets(uuid: String)

    /**
     * This downloads the icon when it is not stored yet.
     */
    suspend fun loadPromotedAppAsset(assetUrl: String): Result<FileResource.Local>

    /**
     * This only looks the icon up and never downloads; null when it is not stored.
     */
    fun getPromotedAppAsset(assetUrl: String): FileResource.Local?
}

/** An ad's impression and click trackers. */
internal interface AdTracker {
    /** Fires [urls] the first time only; true when it fired them. */
    fun trackImpression(urls: List<String>): Boolean

    /**
     * This fires the link's click trackers, with the click data filling their macros.
     */
    fun trackClick(link: AdLink, clickData: ClickData)
}

/** A video's trackers: mute, playback and progress. */
internal interface AdVideoTracker {
    fun trackMuteState(isMuted: Boolean)

    fun trackPlaybackState(isPlaying: Boolean)

    /**
     * Progress drives both the percentage and the time trackers.
     */
    fun trackProgress(progress: PlaybackProgress)
}

/** A video player that plays a (cached) stream into its view. */
internal interface StreamingVideoPlayer {
    fun getPlayerView(): View

    fun getCurrentPosition(): Long

    fun play()

    fun pause()

    fun release()

    fun setMute(isMute: Boolean)

    fun seekTo(positionMillis: Long)
}

/**
 * onPlaybackProgress may be null when nothing tracks progress.
 */
internal interface StreamingVideoPlayerFactory {
    @Suppress("LongParameterList")
    fun create(
        videoUrl: String,
        loopPlayback: Boolean,
        preload: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onPlaybackProgress: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit,
    ): StreamingVideoPlayer
}
