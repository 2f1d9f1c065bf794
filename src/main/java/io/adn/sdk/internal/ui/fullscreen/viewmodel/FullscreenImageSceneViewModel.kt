/*
 * Holds the UI state for a fullscreen image scene in a MutableStateFlow, seeded from the scene
 * mapper and exposed read-only as uiState. Loading is left to the base class, which calls these
 * overrides. Asset updates store the image file, click and error updates widen the close config,
 * and promoted-app updates attach a file.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenImageSceneUiState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class FullscreenImageSceneViewModel(
    imageScene: FullscreenAdScene.Image,
    prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
    diagnosticReporter: DiagnosticReporter,
) : FullscreenSceneViewModel(
    scene = imageScene,
    prepareAssetsUseCase = prepareAssetsUseCase,
    diagnosticReporter = diagnosticReporter,
) {

    private val sceneUiState = MutableStateFlow(mapToFullscreenImageSceneUiState(imageScene))
    val uiState = sceneUiState.asStateFlow()

    /**
     * Only an Image asset whose resource file is non-null changes state. Any other asset leaves
     * the state as it was.
     */
    override fun updateAssetState(asset: SceneAsset) {
        (asset as? SceneAsset.Image)?.resource?.file?.let { file ->
            sceneUiState.update {
                it.copy(file = file)
            }
        }
    }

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
     * Error drops the close delay to 0 and sets clickableRatio to 1f, so the user can leave at
     * once.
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
     * A scene without promoted-app state keeps null here, so the file is ignored.
     */
    override fun updatePromotedAppState(file: File) {
        sceneUiState.update {
            it.copy(
                promotedAppUiState = it.promotedAppUiState?.copy(file = file),
            )
        }
    }
}
