/*
 * Declares the parts the SDK's component graph is made of: each interface names what one area
 * supplies, and each implementation builds its members lazily, on first read. Several
 * implementations read SdkInjector.sdkModule.context at that moment, so sdkModule must be set
 * before any such member is first read, or the lateinit access throws. Shared objects (data
 * sources, the network client, the video cache) are built once per module instance, while players,
 * view models and ad handlers are created on every call.
 */
package io.adn.sdk.internal.di.modules

import android.app.Activity
import android.content.Context
import io.adn.sdk.internal.data.api.local.AdvertisingIdsDataSource
import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.api.local.PrivacyDataSource
import io.adn.sdk.internal.data.api.local.PublisherSignalsDataSource
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.data.api.local.SharedPreferencesDataSource
import io.adn.sdk.internal.data.api.local.SystemInfoDataSource
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.repository.StreamingExoPlayerImpl
import io.adn.sdk.internal.data.repository.streaming.PlayerBufferingTracker
import io.adn.sdk.internal.data.repository.streaming.PlayerCacheDataSourceFactory
import io.adn.sdk.internal.data.repository.streaming.PlayerFactory
import io.adn.sdk.internal.data.repository.streaming.PlayerViewFactory
import io.adn.sdk.internal.data.repository.streaming.ProgressTracker
import io.adn.sdk.internal.data.repository.streaming.StreamingPlayerConfig
import io.adn.sdk.internal.data.service.NetworkStatusService
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayer
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory
import io.adn.sdk.internal.di.SdkInjector
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.handler.FullscreenAdHandler
import io.adn.sdk.internal.domain.handler.NativeAdHandler
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.NativeAdEntity
import io.adn.sdk.internal.ui.nativead.NativeAdViewModel
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.domain.repository.AdFileLoader
import io.adn.sdk.internal.domain.repository.AdTrackerSender
import io.adn.sdk.internal.domain.repository.FullscreenAdLoader
import io.adn.sdk.internal.domain.repository.FullscreenAdSceneLoader
import io.adn.sdk.internal.domain.repository.NativeAdLoader
import io.adn.sdk.internal.domain.repository.VastLoader
import io.adn.sdk.internal.domain.usecase.LogSdkDebugInfoUseCase
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnNativeAd
import kotlinx.serialization.json.Json

/**
 * Supplies the application context and the shared JSON decoder.
 */
internal interface ProviderModule {
    val context: Context
    val json: Json
}

internal class ProviderModuleImpl(override val context: Context) : ProviderModule {
    /**
     * ignoreUnknownKeys lets payloads with extra fields still decode instead of failing.
     */
    override val json: Json by lazy { Json { ignoreUnknownKeys = true } }
}

internal interface NetworkModule {
    val remoteDataSource: RemoteDataSource
}

internal class NetworkModuleImpl : NetworkModule {
    /**
     * One RemoteDataSource serves every component that uses this module.
     */
    override val remoteDataSource: RemoteDataSource by lazy { RemoteDataSource() }
}

internal interface DataSourceModule {
    val sharedPreferencesDataSource: SharedPreferencesDataSource
    val systemInfoDataSource: SystemInfoDataSource
    val appInfoDataSource: AppInfoDataSource
    val privacyDataSource: PrivacyDataSource
    val advertisingIdsDataSource: AdvertisingIdsDataSource
    val publisherSignalsDataSource: PublisherSignalsDataSource
    val sdkConfigsDataSource: SdkConfigDataSource
}

/** The settings and publisher signals are the process-wide ones, set before or after initialize. */
internal class DataSourceModuleImpl : DataSourceModule {
    /**
     * A getter, not a stored value: it reads the context through SdkInjector each time, so it
     * works only once sdkModule is set.
     */
    private val context get() = SdkInjector.sdkModule.context
    /**
     * Each lazy member is created once per module instance and then reused.
     */
    override val sharedPreferencesDataSource by lazy { SharedPreferencesDataSource(context) }
    override val systemInfoDataSource by lazy { SystemInfoDataSource(context) }
    override val appInfoDataSource by lazy { AppInfoDataSource(context) }
    override val privacyDataSource by lazy { PrivacyDataSource(context) }
    override val advertisingIdsDataSource by lazy { AdvertisingIdsDataSource(context) }
    /**
     * Plain getters to the process-wide instances, so values set through SdkManager before
     * initialize are the ones the graph sees.
     */
    override val publisherSignalsDataSource: PublisherSignalsDataSource get() = getPublisherSignalsDataSource()
    override val sdkConfigsDataSource: SdkConfigDataSource get() = getSdkConfigsDataSource()
}

internal interface MediaModule {
    val playerCacheDataSourceFactory: PlayerCacheDataSourceFactory
    val streamingVideoPlayerFactory: StreamingVideoPlayerFactory
}

/** One video cache for the app; each player reads through it. */
internal class MediaModuleImpl : MediaModule {
    private val context get() = SdkInjector.sdkModule.context
    /**
     * Lazy, so the graph holds one factory and therefore one SimpleCache over the video folder;
     * ExoPlayer allows only one SimpleCache per folder.
     */
    override val playerCacheDataSourceFactory by lazy { PlayerCacheDataSourceFactory(context) }
    override val streamingVideoPlayerFactory: StreamingVideoPlayerFactory by lazy {
        object : StreamingVideoPlayerFactory {
            /**
             * Each call builds a new player with its own factories and trackers, all reading
             * through the shared cache; zoom mode is always false here, so the video fits inside
             * its view.
             */
            override fun create(
                videoUrl: String,
                loopPlayback: Boolean,
                preload: Boolean,
                onFirstFrameRendered: () -> Unit,
                onPlayerStateChanged: (VideoState) -> Unit,
                onBufferingUpdate: (Double) -> Unit,
                onPlaybackProgress: ((PlaybackProgress) -> Unit)?,
                onError: (String) -> Unit,
            ): StreamingVideoPlayer = StreamingExoPlayerImpl(
                config = StreamingPlayerConfig(videoUrl, loopPlayback, enableZoomMode = false, onFirstFrameRendered, onPlayerStateChanged, onError),
                playerFactory = PlayerFactory(context, playerCacheDataSourceFactory),
                playerViewFactory = PlayerViewFactory(context),
                progressTracker = ProgressTracker(onPlaybackProgress),
                bufferingTracker = PlayerBufferingTracker(onBufferingUpdate),
            )
        }
    }
}

/**
 * The loaders behind file, VAST, scene, fullscreen and native ad loading.
 */
internal interface AdLoaderModule {
    val fileLoader: AdFileLoader
    val vastAdLoader: VastLoader
    val fullscreenSceneLoader: FullscreenAdSceneLoader
    val fullscreenAdLoader: FullscreenAdLoader
    val nativeAdLoader: NativeAdLoader
}

internal interface ViewModelModule {
    /**
     * Builds a new view model on every call, bound to the given activity and reporter.
     */
    fun fullscreenAdViewModel(activity: Activity, ad: FullscreenAdEntity, diagnosticReporter: DiagnosticReporter): FullscreenAdViewModel

    /**
     * The in-app browser launcher may be null.
     */
    fun nativeAdViewModel(
        activity: Activity,
        ad: NativeAdEntity,
        inAppBrowserLauncher: AdnInAppBrowserLauncher?,
        diagnosticReporter: DiagnosticReporter,
    ): NativeAdViewModel
}

/**
 * Device services; here, the network status reader.
 */
internal interface ServicesModule {
    val networkStatusService: NetworkStatusService
}

internal class ServicesModuleImpl : ServicesModule {
    /**
     * Reads the context through SdkInjector on first use, so sdkModule must be set by then.
     */
    override val networkStatusService by lazy { NetworkStatusService(SdkInjector.sdkModule.context) }
}

internal interface AnalyticsModule {
    /** A reporter whose events carry the ad's [bidId] and [adPlacement] (none for the SDK's own jobs). */
    fun createDiagnosticReporter(bidId: String? = null, adPlacement: String? = null): DiagnosticReporter
    /**
     * The one sender that fires tracking URLs.
     */
    val adTrackerSender: AdTrackerSender
}

internal interface UseCaseModule {
    val logSdkDebugInfoUseCase: LogSdkDebugInfoUseCase
}

internal class UseCaseModuleImpl : UseCaseModule {
    /**
     * Only created when first asked for; Accessors makes a separate instance when the graph is not
     * ready.
     */
    override val logSdkDebugInfoUseCase by lazy { LogSdkDebugInfoUseCase() }
}

/**
 * Creates the publisher-facing ad objects.
 */
internal interface AdFactoryModule {
    fun fullscreenAd(activity: Activity, placement: AdnAdPlacement): AdnFullscreenAd
    fun nativeAd(activity: Activity): AdnNativeAd
}

internal class AdFactoryModuleImpl : AdFactoryModule {
    /**
     * The bound reference reads SdkInjector.sdkModule now, so this call needs the graph set up,
     * while the handler builds the view model later, when it asks for one.
     */
    override fun fullscreenAd(activity: Activity, placement: AdnAdPlacement): AdnFullscreenAd =
        FullscreenAdHandler(activity, placement, SdkInjector.sdkModule::fullscreenAdViewModel)

    /**
     * The native handler gets only the activity; nothing from the graph is passed in here.
     */
    override fun nativeAd(activity: Activity): AdnNativeAd = NativeAdHandler(activity)
}
