/*
 * Creates the ad-loading objects on demand and wires them together. One file loader and one VAST
 * loader feed both the fullscreen and native loaders, and a video loader combines file downloads
 * with a streaming loader. Each property is a lazy value, so it is built once on first read and
 * may refer to properties declared later. Dependencies from other modules are pulled from
 * SdkInjector.sdkModule at that moment, so none of these may be read before initSdkComponents has
 * stored it.
 */
package io.adn.sdk.internal.di.modules

import io.adn.sdk.internal.data.parser.AdJsonParser
import io.adn.sdk.internal.data.parser.VastParser
import io.adn.sdk.internal.data.repository.AdFileLoaderImpl
import io.adn.sdk.internal.data.repository.AdVideoLoader
import io.adn.sdk.internal.data.repository.FullscreenAdLoaderImpl
import io.adn.sdk.internal.data.repository.FullscreenAdSceneLoaderImpl
import io.adn.sdk.internal.data.repository.NativeAdLoaderImpl
import io.adn.sdk.internal.data.repository.VastLoaderImpl
import io.adn.sdk.internal.data.repository.VastTrackerImpl
import io.adn.sdk.internal.data.repository.streaming.StreamingVideoLoader
import io.adn.sdk.internal.di.SdkInjector
import io.adn.sdk.internal.domain.repository.AdFileLoader
import io.adn.sdk.internal.domain.repository.FullscreenAdLoader
import io.adn.sdk.internal.domain.repository.FullscreenAdSceneLoader
import io.adn.sdk.internal.domain.repository.NativeAdLoader
import io.adn.sdk.internal.domain.repository.VastLoader

internal class AdLoaderModuleImpl : AdLoaderModule {
    private val vastParser: VastParser by lazy { VastParser() }

    override val fileLoader: AdFileLoader by lazy {
        with(SdkInjector.sdkModule) {
            AdFileLoaderImpl(
                remoteDataSource = remoteDataSource,
                storageRepository = storageRepository,
                assetMetricsRepository = assetDownloadMetricsRepository,
            )
        }
    }

    /**
     * The VAST loader gets a fresh VastTrackerImpl wrapping the shared adTrackerSender; because
     * the property is lazy, that tracker is created only once, together with the loader.
     */
    override val vastAdLoader: VastLoader by lazy {
        with(SdkInjector.sdkModule) {
            VastLoaderImpl(
                vastParser = vastParser,
                remoteDataSource = remoteDataSource,
                vastTracker = VastTrackerImpl(adTrackerSender)
            )
        }
    }

    /**
     * Reading videoLoader here, though it is declared below, works because lazy delegates
     * initialise on first access, not in declaration order.
     */
    override val fullscreenSceneLoader: FullscreenAdSceneLoader by lazy {
        FullscreenAdSceneLoaderImpl(
            fileLoader = fileLoader,
            videoLoader = videoLoader,
        )
    }

    override val fullscreenAdLoader: FullscreenAdLoader by lazy {
        FullscreenAdLoaderImpl(vastLoader = vastAdLoader, sceneLoader = fullscreenSceneLoader)
    }

    private val streamingVideoLoader: StreamingVideoLoader by lazy {
        with(SdkInjector.sdkModule) {
            StreamingVideoLoader(
                cacheDataSourceFactory = playerCacheDataSourceFactory,
            )
        }
    }

    private val videoLoader: AdVideoLoader by lazy {
        with(SdkInjector.sdkModule) {
            AdVideoLoader(
                fileLoader = fileLoader,
                streamingVideoLoader = streamingVideoLoader,
            )
        }
    }

    /**
     * The native loader builds its own AdJsonParser from the module's json and reuses the same
     * VAST, file and video loaders as the fullscreen path.
     */
    override val nativeAdLoader: NativeAdLoader by lazy {
        with(SdkInjector.sdkModule) {
            NativeAdLoaderImpl(
                parser = AdJsonParser(json),
                vastLoader = vastAdLoader,
                fileLoader = fileLoader,
                videoLoader = videoLoader,
            )
        }
    }
}
