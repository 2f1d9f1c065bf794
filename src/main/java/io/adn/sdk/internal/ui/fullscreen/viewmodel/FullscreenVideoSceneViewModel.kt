package io.adn.sdk.internal.ui.fullscreen.viewmodel

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenVideoSceneUiState
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdSceneUiState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * videoTracker may be null, and then progress and mute events are dropped.
 */
internal class FullscreenVideoSceneViewModel(
  private val videoScene: FullscreenAdScene.Video,
  prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
  val streamingVideoPlayerFactory: StreamingVideoPlayerFactory,
  diagnosticReporter: DiagnosticReporter,
  private val videoTracker: AdVideoTracker?,
) : FullscreenSceneViewModel(videoScene, prepareAssetsUseCase, diagnosticReporter) {


  /* --- Reactive state flow --- */

  private val sceneUiState: MutableStateFlow<FullscreenAdSceneUiState.Video> = MutableStateFlow(
    mapToFullscreenVideoSceneUiState(videoScene)
  )
  /**
   * Read-only view of the state; only this class changes it.
   */
  val uiState: StateFlow<FullscreenAdSceneUiState.Video> = sceneUiState.asStateFlow()


  /* --- Media (video playback) related event callbacks --- */

  /**
   * Relays playback progress to the underlying video tracker.
   *
   * @param progress the current [PlaybackProgress].
   */
  fun onPlayerProgress(progress: PlaybackProgress) {
    // Progress goes only to the tracker, never to diagnostics.
    videoTracker?.trackProgress(progress)
  }

  /**
   * Evaluates the video playback lifecycle state to determine close behaviors.
   *
   * @param state the [VideoState] emitted by the player engine.
   */
  fun onPlaybackStateChange(state: VideoState) {
    // Any other state, and a finish that is not allowed to auto-close, leaves the scene open.
    if (state == VideoState.Finished && canAutoClose()) {
      // Goes through the normal close path, so diagnostics record autoClose = true.
      onClose(autoClose = true)
    }
  }

  /**
   * Updates the diagnostic reporter with the current video buffering position.
   *
   * @param positionSec the buffering position in seconds.
   */
  fun onPlayerBufferingUpdate(positionSec: Double) {
    // Each update replaces the last, so the report made on close carries the most recent position.
    diagnosticSceneShow.updateBufferingPosition(positionSec)
  }

  /** Ad can be automatically closed after a click or when auto-close is enabled. */
  private fun canAutoClose() = adAlreadyClicked || videoScene.config.autoCloseEnabled

  /**
   * Relays video muting state changes to the underlying video tracker.
   *
   * @param isMuted `true` if the video is muted, `false` otherwise.
   */
  fun onMuteToggle(isMuted: Boolean) {
    // Only tracked; the mute state is not kept in the UI state here.
    videoTracker?.trackMuteState(isMuted)
  }


  /* --- FullscreenSceneViewModel overrides --- */

  override fun updateAssetState(asset: SceneAsset) {
    (asset as? SceneAsset.Video)?.resource?.let { resource ->
      when (resource) {
        is FileResource.Local -> sceneUiState.update { it.copy(file = resource.file) }
        is FileResource.Streaming -> sceneUiState.update { it.copy(videoUrl = resource.url) }
      }
    }
  }

  /**
   * If the video scene has no promoted-app state, this stays null and the file is dropped.
   */
  override fun updatePromotedAppState(file: File) {
    sceneUiState.update {
      val updatedState = it.promotedAppUiState?.copy(file = file)
      it.copy(promotedAppUiState = updatedState)
    }
  }

  /**
   * Same close-control rule as the promoted-app card: fill the control after a click.
   */
  override fun updateClickState() {
    sceneUiState.update {
      val config = it.effectiveCloseConfig.copy(clickableRatio = 1f)
      it.copy(effectiveCloseConfig = config)
    }
  }

  /**
   * On error the skip delay drops to 0 as well, allowing immediate close.
   */
  override fun updateErrorState() {
    sceneUiState.update {
      val config = it.effectiveCloseConfig.copy(delay = 0, clickableRatio = 1f)
      it.copy(effectiveCloseConfig = config)
    }
  }

}
