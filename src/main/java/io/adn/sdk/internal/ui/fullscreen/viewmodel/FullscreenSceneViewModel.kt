package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ad.creativeAnalyticsType
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToClickData
import io.adn.sdk.publisher.AdnClickElement
import java.io.File

/**
 * ViewModel for managing the lifecycle and data state of a fullscreen SDK scene.
 * This class handles asset preparation, rendering states (progress/success/error),
 * and delegates user interaction events to the registered listener.
 */
internal open class FullscreenSceneViewModel(
  val scene: FullscreenAdScene,
  protected val prepareAssetsUseCase: PrepareFullscreenSceneAssetsUseCase,
  private val diagnosticReporter: DiagnosticReporter,
) : Destroyable {

  /**
   * Nullable so it can be dropped on close or destroy; every notification goes through a safe
   * call, so events after that point are silently ignored.
   */
  private var sceneListener: FullscreenSceneListener? = null

  /* --- Analytics mechanisms --- */

  /** Timestamp of when the scene was shown, passed along with click data. */
  private var showTime: Long? = null
  /**
   * Starts as Progress, so closing before the load finishes reports neither success nor failure to
   * the diagnostic reporter.
   */
  private var renderingState: RenderingState = RenderingState.Progress
  /**
   * One builder lives for the whole scene, so the buffering position and auto-close flag set on it
   * later are carried into the single report made on close.
   */
  protected val diagnosticSceneShow = DiagnosticEventBuilder.FullscreenSceneShow(scene)
  /**
   * Reused across clicks; each click overwrites its element id before it is reported, so only the
   * latest element is carried.
   */
  private val diagnosticAdClick = DiagnosticEventBuilder.FullscreenAdClick(scene)

  /** Tracks whether the ad creative was clicked to prevent duplicate processing. */
  protected var adAlreadyClicked = false


  /**
   * Registers the listener to receive scene lifecycle events (display, click, close).
   *
   * @param listener The [FullscreenSceneListener] to notify.
   */
  fun setListener(listener: FullscreenSceneListener) {
    sceneListener = listener
  }

  /**
   * Returns the current state of scene rendering (Progress, Success, or Failure).
   */
  fun renderingState(): RenderingState = renderingState

  /**
   * Marks the scene as clicked from an external initiator (e.g., Next Scene).
   * Ensures [updateClickState] is only invoked once.
   */
  fun onPeerSceneClicked() {
    // Goes through the same once-only guard as a direct click, so a peer click followed by a real
    // click still triggers updateClickState just once.
    checkAndUpdateClickState()
  }


  /**
   * Asynchronously downloads and prepares the main scene assets.
   * Promoted app assets are loaded first.
   */
  open suspend fun loadScene(activity: Activity) {
    // Runs synchronously and cannot fail the scene: a null result from the promoted-app load
    // simply skips the hook.
    loadPromotedAppAssets()
    // Any failure here ends in onError, which sets Failure and shortens the close timer in
    // subclasses.
    loadSceneAssets(activity)
  }

  /**
   * Downloads display assets (video, image, etc.) for the current scene.
   *
   * If the download succeeds, updates the UI with the downloaded asset via
   * [onLoadSceneSuccess]; otherwise reports an asset download error through
   * [onError] and logs the underlying [Throwable] for diagnostics.
   *
   * @param activity the activity used to load the scene assets.
   */
  private suspend fun loadSceneAssets(activity: Activity) {
    // The raw throwable is only logged; listeners and diagnostics receive the generic
    // AssetDownloadError instead.
    prepareAssetsUseCase.loadSceneAsset(activity, scene).fold(
      onSuccess = ::onLoadSceneSuccess,
      onFailure = {
        Logger.e("FullscreenSceneViewModel", it)
        onError(AdException(AdError.AssetDownloadError))
      },
    )
  }

  /**
   * Processes a successfully downloaded scene [asset].
   *
   * Updates the rendering state to Success and notifies the UI layer to
   * render the downloaded asset.
   *
   * @param asset the successfully prepared [SceneAsset].
   */
  protected fun onLoadSceneSuccess(asset: SceneAsset) {
    // State is set before the hook runs, so a subclass reading renderingState() inside
    // updateAssetState already sees Success.
    renderingState = RenderingState.Success
    updateAssetState(asset)
  }


  /**
   * Called when the scene becomes visible to the user.
   * Records the display timestamp and reports the start of the diagnostic event.
   */
  fun onShow() {
    // Wall-clock milliseconds; stays null until this runs, so clicks made before show send a null
    // showTime.
    showTime = System.currentTimeMillis()
    // Opens the show event that onClose later completes with success or failure.
    diagnosticReporter.reportStart(diagnosticSceneShow)
  }

  /**
   * Notifies the [sceneListener] that the scene has been visually displayed.
   */
  fun onDisplayed() {
    // Separate from onShow, so display is signalled only when the view reports it, not when it
    // becomes visible.
    sceneListener?.onSceneDisplayed(scene)
  }

  /**
   * Routes interaction clicks on the privacy policy link to the [sceneListener].
   */
  fun onPrivacyPolicyClicked() {
    sceneListener?.onPrivacyPolicyClicked()
  }

  /**
   * Processes a click interaction, formats the data,
   * and sends it to the [sceneListener].
   *
   * @param element The UI component type that was clicked.
   * @param clickPosition Optional touch coordinates of the click event for analytics.
   * @param isUserInitiated `true` if triggered by the user; `false` if triggered automatically.
   */
  fun onClicked(
    element: AdnClickElement,
    clickPosition: ClickPosition? = null,
    isUserInitiated: Boolean = true,
  ) {
    // An automatic click is flagged as a system click, the inverse of isUserInitiated.
    val data = mapToClickData(
      assetId = scene.id,
      assetType = scene.creativeAnalyticsType(),
      element = element,
      clickPosition = clickPosition,
      isAutomatic = !isUserInitiated,
      showTime = showTime,
    )

    // The listener hears every click, including repeats; only the UI state change below is limited
    // to the first one.
    sceneListener?.onSceneClicked(scene, data)
    // Runs after the listener call, so a listener that closes the scene still leaves the click
    // state updated.
    checkAndUpdateClickState()
    // Every click is reported, not just the first.
    diagnosticAdClick.apply { updateElementIdProperty(element) }.let {
      diagnosticReporter.reportEvent(it)
    }
  }

  /**
   * Propagates an asset rendering error description to a standard AdException.
   *
   * @param error String description of the error.
   */
  fun onError(error: String) {
    // A string error comes from rendering, so it maps to AssetRenderingError, unlike the download
    // path.
    onError(AdException(AdError.AssetRenderingError, error))
  }

  /**
   * Transitions the rendering state to Failure and notifies the UI and listener.
   */
  fun onError(error: AdException) {
    // May overwrite an earlier Success, so a rendering failure after a good load is what onClose
    // reports.
    renderingState = RenderingState.Failure(error)
    updateErrorState()
    // The listener is told last, after the subclass has already released its close controls.
    sceneListener?.onSceneError(scene, error)
  }

  /**
   * Handles scene cleanup and dismissal.
   * Reports final diagnostic status (Success or Failure) and clears the listener reference.
   *
   * @param autoClose `true` if the scene is closing automatically, otherwise `false`.
   */
  fun onClose(autoClose: Boolean = false) {
    // Must be set before the report below so the outcome carries the auto-close flag.
    diagnosticSceneShow.updateAutoCloseProperty(autoClose)
    when (val state = renderingState) {
      is RenderingState.Failure -> diagnosticReporter.reportFailure(
        diagnosticSceneShow,
        state.exception
      )

      // A scene still in Progress when closed reports nothing.
      RenderingState.Success -> diagnosticReporter.reportSuccess(diagnosticSceneShow)
      else -> {}
    }
    // Notified once; clearing the reference afterwards makes later callbacks, including a second
    // close, no-ops for the listener.
    sceneListener?.onSceneClose(scene)
    sceneListener = null
  }

  /** Marks the scene as interacted with to prevent redundant UI state updates. */
  private fun checkAndUpdateClickState() {
    // Never reset, so the flag stays true for the rest of this view model's life.
    if (adAlreadyClicked) return

    adAlreadyClicked = true
    updateClickState()
  }

  /** Clears the listener and the cached assets tied to this scene. */
  override fun destroy() {
    // Unlike onClose, this does not notify the listener or report diagnostics.
    sceneListener = null
    // Releases the asset files kept for this scene, so no file handed to the UI should be used
    // after destroy.
    prepareAssetsUseCase.clearSceneAssets(scene)
  }


  /* --- Rendering --- */

  /**
   * Applies the [asset] to the specific UI state model.
   *
   * Optional hook called when the [asset] is successfully prepared.
   *
   * @param asset the successfully downloaded [SceneAsset].
   */
  open fun updateAssetState(asset: SceneAsset) {
    /* Optional hook meant to be used by subclasses. */
  }

  /**
   * Optional hook called when the scene enters an error state.
   */
  open fun updateErrorState() {
    /* Optional hook meant to be used by subclasses. */
  }

  /**
   * Optional hook called when the user clicks the ad for the first time,
   * allowing subclasses to update interface states.
   */
  open fun updateClickState() {
    /* Optional hook meant to be used by subclasses. */
  }

  /**
   * Optional hook called when the Promoted App asset is successfully loaded.
   *
   * @param file the locally downloaded file of the promoted app visual.
   */
  open fun updatePromotedAppState(file: File) {
    /* Optional hook meant to be used by subclasses. */
  }

  /** Attempts to load the promoted app assets using the [prepareAssetsUseCase]. */
  private fun loadPromotedAppAssets() {
    // Skipped when the scene has no promoted app or its asset load returns null.
    scene.promotedApp
      ?.let { prepareAssetsUseCase.loadPromotedAppAsset(it) }
      ?.let(::updatePromotedAppState)
  }

}
