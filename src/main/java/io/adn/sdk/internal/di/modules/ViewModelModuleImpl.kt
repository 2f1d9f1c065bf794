/*
 * Builds the view models for fullscreen and native ads and wires each one to shared objects read
 * from SdkInjector.sdkModule: the tracker sender, scene loader, streaming video player factory and
 * storage repository. Trackers, link navigators and measurement controllers are created fresh on
 * every call. On the fullscreen path, one tracker and one asset-preparation use case are built
 * first, and every scene view model then shares them. On the native path, the type of the main
 * media asset selects a video or image media view model, each with its own measurement controller.
 * The class holds no state, and each method reads the module again when it is called.
 */
package io.adn.sdk.internal.di.modules

import android.app.Activity
import io.adn.sdk.internal.data.repository.AdTrackerImpl
import io.adn.sdk.internal.data.repository.AdVideoTrackerImpl
import io.adn.sdk.internal.data.service.ExternalLinkNavigatorImpl
import io.adn.sdk.internal.di.SdkInjector
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.NativeAdEntity
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.thirdparty.omsdk.NativeDisplayAdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementConfiguration
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidNativeSessionProvider
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidVideoSessionProvider
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenImageSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenPromotedAppCardViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.nativead.NativeAdViewModel
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * Internal implementation of [ViewModelModule] that creates all view-related ViewModels and
 * data-layer components for fullscreen and native ad view creation.
 *
 * **Behavior**
 * - Creates ViewModels using concrete implementations from the SDK
 * - Creates one fullscreen scene ViewModel per scene, chosen by scene type
 * - Creates native ad trackers and navigators
 */
internal class ViewModelModuleImpl : ViewModelModule {

    /**
     * The activity is used only to build the link navigator, while the same diagnosticReporter
     * reaches the parent view model and every scene view model.
     */
    override fun fullscreenAdViewModel(
        activity: Activity,
        ad: FullscreenAdEntity,
        diagnosticReporter: DiagnosticReporter,
    ): FullscreenAdViewModel {
        val appModule = SdkInjector.sdkModule
        val adTracker = AdTrackerImpl(appModule.adTrackerSender)
        // A single use case is built here and handed to every scene, so all scenes prepare their
        // assets through the same fullscreenSceneLoader.
        val prepareFullscreenSceneAssetsUseCase = PrepareFullscreenSceneAssetsUseCase(appModule.fullscreenSceneLoader)
        // Scene view models are built eagerly, before the parent, and the list keeps the order of
        // ad.scenes. For example, scenes [Video, PromotedAppCard] give
        // [FullscreenVideoSceneViewModel, FullscreenPromotedAppCardViewModel].
        return FullscreenAdViewModel(
            ad = ad,
            sceneViewModels = createFullscreenSceneViewModels(ad.scenes, prepareFullscreenSceneAssetsUseCase, diagnosticReporter),
            linkNavigator = ExternalLinkNavigatorImpl(activity),
            diagnosticReporter = diagnosticReporter,
            adTracker = adTracker,
        )
    }

    /**
     * The inAppBrowserLauncher may be null and is passed through unchanged.
     */
    override fun nativeAdViewModel(
        activity: Activity,
        ad: NativeAdEntity,
        inAppBrowserLauncher: AdnInAppBrowserLauncher?,
        diagnosticReporter: DiagnosticReporter,
    ): NativeAdViewModel {
        val appModule = SdkInjector.sdkModule
        val adTracker = AdTrackerImpl(appModule.adTrackerSender)

        // mediaViewModel is null when mainMedia is neither Video nor Image. The ad's verification
        // resources go only to the measurement controller inside it.
        return NativeAdViewModel(
            context = activity,
            ad = ad,
            mediaViewModel = createNativeAdMediaViewModel(
                ad.mainMedia,
                ad.adMeasurementVerificationResources,
                diagnosticReporter,
            ),
            adTracker = adTracker,
            externalLinkNavigator = ExternalLinkNavigatorImpl(activity),
            inAppBrowserLauncher = inAppBrowserLauncher,
            diagnosticReporter = diagnosticReporter,
        )
    }

    /**
     * Maps scenes one-to-one in their given order, so an empty list yields an empty list.
     */
    private fun createFullscreenSceneViewModels(
        scenes: List<FullscreenAdScene>,
        prepareFullscreenSceneAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
        diagnosticReporter: DiagnosticReporter,
    ): List<FullscreenSceneViewModel> {
        val appModule = SdkInjector.sdkModule
        // The when is used as a value and has no else branch, so it must stay exhaustive. A new
        // FullscreenAdScene subtype will not compile until a branch is added here. Each video
        // scene gets its own AdVideoTrackerImpl, built from that scene's url and tracking, but all
        // of them share the adTrackerSender.
        return scenes.map { scene -> when (scene) {
            is FullscreenAdScene.Html -> FullscreenHtmlSceneViewModel(scene, prepareFullscreenSceneAssetsUseCase, diagnosticReporter)
            is FullscreenAdScene.Image -> FullscreenImageSceneViewModel(scene, prepareFullscreenSceneAssetsUseCase, diagnosticReporter)
            is FullscreenAdScene.Video -> FullscreenVideoSceneViewModel(
                videoScene = scene,
                prepareAssetsUseCase = prepareFullscreenSceneAssetsUseCase,
                streamingVideoPlayerFactory = appModule.streamingVideoPlayerFactory,
                diagnosticReporter = diagnosticReporter,
                videoTracker = AdVideoTrackerImpl(scene.url, scene.tracking, appModule.adTrackerSender),
            )
            is FullscreenAdScene.PromotedAppCard -> FullscreenPromotedAppCardViewModel(scene, prepareFullscreenSceneAssetsUseCase, diagnosticReporter)
        } }
    }

    /**
     * Any Media subtype other than Video or Image falls to the else branch and returns null.
     */
    private fun createNativeAdMediaViewModel(
        asset: NativeAdAsset.Media,
        adMeasurementVerificationResources: List<AdMeasurementVerificationResource>,
        diagnosticReporter: DiagnosticReporter,
    ): NativeMediaViewModel? {
        val appModule = SdkInjector.sdkModule
        // Video media uses a video session provider configured as not embedded with player volume
        // 0F, and image media uses a native session provider. Both providers read from the same
        // storageRepository.
        return when (asset) {
            is NativeAdAsset.Media.Video -> NativeVideoMediaViewModel(
                asset = asset,
                streamingVideoPlayerFactory = appModule.streamingVideoPlayerFactory,
                videoTracker = AdVideoTrackerImpl(asset.url, asset.tracking, appModule.adTrackerSender),
                adMeasurementController = VideoAdMeasurementController(
                    adMeasurementSessionProvider = OmidVideoSessionProvider(
                        storageRepository = appModule.storageRepository,
                        adMeasurementConfiguration = AdMeasurementConfiguration(
                            isEmbedded = false,
                            playerVolume = 0F,
                        ),
                    ),
                    adMeasurementVerificationResources = adMeasurementVerificationResources,
                    diagnosticReporter = diagnosticReporter,
                ),
                diagnosticReporter = diagnosticReporter,
            )

            is NativeAdAsset.Media.Image -> NativeImageMediaViewModel(
                asset = asset,
                adMeasurementController = NativeDisplayAdMeasurementController(
                    adMeasurementSessionProvider = OmidNativeSessionProvider(
                        storageRepository = appModule.storageRepository,
                    ),
                    adMeasurementVerificationResources = adMeasurementVerificationResources,
                    diagnosticReporter = diagnosticReporter,
                ),
                diagnosticReporter = diagnosticReporter,
            )

            else -> null
        }
    }
}
