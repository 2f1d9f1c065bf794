/*
 * Holds the UI state of a promoted-app card scene, seeded from the scene by the mapper and exposed
 * read-only through uiState. The base FullscreenSceneViewModel drives it by calling the overridden
 * hooks. A loaded promoted-app file is written into the card state, the first click sets the close
 * config's clickableRatio to 1f, and an error also zeroes its delay. Loaded scene assets leave the
 * state unchanged.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenPromotedAppCardUiState
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdSceneUiState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class FullscreenPromotedAppCardViewModel(
  promotedAppCardScene: FullscreenAdScene.PromotedAppCard,
  prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
  diagnosticReporter: DiagnosticReporter,
) : FullscreenSceneViewModel(promotedAppCardScene, prepareAssetsUseCase, diagnosticReporter) {


  /* --- Reactive state flows --- */

  private val sceneUiState: MutableStateFlow<FullscreenAdSceneUiState.PromotedAppCard> =
    mapToFullscreenPromotedAppCardUiState(promotedAppCardScene).let(::MutableStateFlow)

  val uiState: StateFlow<FullscreenAdSceneUiState.PromotedAppCard> = sceneUiState.asStateFlow()


  /* --- FullscreenSceneViewModel overrides --- */

  override fun updateAssetState(asset: SceneAsset) { /* Nothing to apply for this type. */ }

  override fun updatePromotedAppState(file: File) {
    sceneUiState.update {
      // The nested copy replaces only the file and keeps every other promoted-app field.
      it.copy(promotedAppUiState = it.promotedAppUiState.copy(file = file))
    }
  }

  override fun updateClickState() {
    sceneUiState.update {
      // The base class's adAlreadyClicked guard lets this run at most once per scene, and it keeps
      // the existing delay.
      val config = it.effectiveCloseConfig.copy(clickableRatio = 1f)
      it.copy(effectiveCloseConfig = config)
    }
  }

  override fun updateErrorState() {
    sceneUiState.update {
      // Zeroing the delay is the only difference from the click case.
      val config = it.effectiveCloseConfig.copy(delay = 0, clickableRatio = 1f)
      it.copy(effectiveCloseConfig = config)
    }
  }

}
