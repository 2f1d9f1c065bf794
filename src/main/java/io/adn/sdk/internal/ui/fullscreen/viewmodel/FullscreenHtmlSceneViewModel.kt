/*
 * Drives a fullscreen HTML ad scene. It asks the inherited use case for the scene asset, then
 * loads that asset into the asset's MRAID controller unless it was preloaded. All screen state
 * lives in one MutableStateFlow, exposed read-only as uiState. A download failure maps to
 * AssetDownloadError and a load failure to AssetPreloadError, both through onError. The base class
 * changes the asset, click, error and promoted-app fields through the update overrides, and
 * destroy releases the controller that the load step stored.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.common.mraid.MraidController
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenHtmlSceneUiState
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class FullscreenHtmlSceneViewModel(
    private val htmlScene: FullscreenAdScene.Html,
    prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
    diagnosticReporter: DiagnosticReporter,
) : FullscreenSceneViewModel(
    scene = htmlScene,
    prepareAssetsUseCase = prepareAssetsUseCase,
    diagnosticReporter = diagnosticReporter,
) {

    private val sceneUiState = MutableStateFlow(mapToFullscreenHtmlSceneUiState(htmlScene))
    val uiState = sceneUiState.asStateFlow()

    /**
     * Kept only so destroy can release it. It is set once loadSceneAsset runs, so it stays null if
     * the download failed or the asset was not Html.
     */
    private var mraidController: MraidController? = null

    override suspend fun loadScene(activity: Activity) {
        // The card is hidden again only at the end of loadSceneAsset, which runs just for a
        // successful Html asset.
        updateLoadingCardVisibility(true)
        prepareAssetsUseCase.loadSceneAsset(activity, htmlScene)
            .onSuccess { asset ->
                if (asset is SceneAsset.Html) {
                    this.loadSceneAsset(activity, asset)
                }
            }
            .onFailure { error ->
                Logger.e("FullscreenHtmlSceneViewModel", error)
                onError(AdException(AdError.AssetDownloadError))
            }
    }

    private suspend fun loadSceneAsset(activity: Activity, asset: SceneAsset.Html) {
        val mraidController = asset.controller
        this.mraidController = mraidController
        // A preloaded asset counts as already loaded, so the load call is skipped and the result
        // is success at once.
        val loadResult = if (asset.isPreloaded) {
            Result.success(Unit)
        } else {
            when (asset) {
                is SceneAsset.Html.FileBased -> {
                    mraidController.load(activity, asset.resource.file)
                }

                is SceneAsset.Html.ContentBased -> {
                    mraidController.load(activity, asset.content)
                }
            }
        }
        // onLoadSceneSuccess runs before prepareForDisplay, so the base class's success handling
        // comes before the controller's display step.
        loadResult.onSuccess {
            onLoadSceneSuccess(asset)
            mraidController.prepareForDisplay()
        }.onFailure {
            onError(AdException(AdError.AssetPreloadError))
        }
        updateLoadingCardVisibility(false)
    }

    private suspend fun updateLoadingCardVisibility(visible: Boolean) {
        if (!htmlScene.config.loadingCardEnabled) return
        if (!visible) {
            // Hiding waits 600 ms so the card stays up briefly after loading ends, while showing
            // happens at once.
            delay(600)
        }
        sceneUiState.update {
            it.copy(showLoadingCard = visible)
        }
    }

    override fun updateAssetState(asset: SceneAsset) {
        (asset as? SceneAsset.Html)?.controller?.let { controller ->
            sceneUiState.update {
                it.copy(controller = controller)
            }
        }
    }

    /**
     * After a click the whole close area becomes clickable, with a ratio of 1.
     */
    override fun updateClickState() {
        sceneUiState.update {
            it.copy(
                effectiveCloseConfig = it.effectiveCloseConfig.copy(
                    clickableRatio = 1f
                ),
            )
        }
    }

    /**
     * On error the close control appears with no delay (0) and is fully clickable (1f).
     */
    override fun updateErrorState() {
        sceneUiState.update {
            it.copy(
                effectiveCloseConfig = it.effectiveCloseConfig.copy(
                    delay = 0,
                    clickableRatio = 1f,
                ),
            )
        }
    }

    /**
     * If promotedAppUiState is null it stays null, so the file is dropped when the scene has no
     * promoted app.
     */
    override fun updatePromotedAppState(file: File) {
        sceneUiState.update {
            it.copy(
                promotedAppUiState = it.promotedAppUiState?.copy(file = file),
            )
        }
    }

    override fun destroy() {
        // The controller is released before the base class tears down. It is a no-op if loading
        // never stored one.
        mraidController?.destroy()
        super.destroy()
    }
}
