/*
 * Runs a multi-scene fullscreen ad. show() reports a diagnostic start and launches the activity,
 * and onActivityCreated then makes this object the listener of every scene view model, loads each
 * scene in its own coroutine and shows the first. Scenes report display, clicks, errors and
 * closing through the listener methods. Closing moves on to the next scene that rendered
 * successfully and skips the rest, and closing the last scene dismisses the ad. UI changes are
 * published through uiState, while impressions, click-throughs and the dismiss are emitted on
 * adEvent.
 */
package io.adn.sdk.internal.ui.fullscreen.viewmodel

import android.app.Activity
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.data.service.ExternalLinkNavigator
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.DismissOrigin
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEvent
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.repository.AdTracker
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdUiState
import io.adn.sdk.internal.ui.fullscreen.model.OverlayMode
import io.adn.sdk.internal.ui.fullscreen.model.toOverlayMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class FullscreenAdViewModel(
    internal val ad: FullscreenAdEntity,
    val sceneViewModels: List<FullscreenSceneViewModel>,
    private val linkNavigator: ExternalLinkNavigator,
    private val diagnosticReporter: DiagnosticReporter,
    private val adTracker: AdTracker,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : FullscreenSceneListener, Destroyable {

    /**
     * Makes the dismiss path run once, so a user close followed by onActivityDestroyed yields one
     * diagnostic result and one Dismiss event.
     */
    private var isDismissHandled = false
    private val diagnosticAdShow = DiagnosticEventBuilder.FullscreenAdShow()
    /**
     * Keyed by scene index, so a scene that reports several errors still counts once when
     * onAdDismiss compares the size with ad.scenes.size.
     */
    private val failedScenes: HashMap<Int, AdException> = HashMap<Int, AdException>()

    /**
     * With no replay or extra buffer, emit suspends until current collectors take the event, and
     * an event emitted while nothing collects is dropped.
     */
    private val _adEvent = MutableSharedFlow<FullscreenAdEvent>()
    val adEvent: Flow<FullscreenAdEvent> = _adEvent

    private val _uiState = MutableStateFlow(FullscreenAdUiState())

    /**
     * Launching keeps the listener callbacks from suspending; each event gets its own coroutine on
     * the scope.
     */
    private fun emitAdEvent(event: FullscreenAdEvent): Job {
        return scope.launch {
            _adEvent.emit(event)
        }
    }

    val uiState: StateFlow<FullscreenAdUiState> = _uiState.asStateFlow()

    fun show(activity: Activity) {
        diagnosticReporter.updateShowStartedDate()
        diagnosticReporter.reportStart(diagnosticAdShow)

        scope.launch {
            showAd(activity, this@FullscreenAdViewModel)
        }
    }

    /**
     * Each listener is set before its load starts, so errors raised while loading are recorded.
     * The first scene's onShow runs at once without waiting for its load, and uiState keeps its
     * initial indices for it.
     */
    fun onActivityCreated(activity: Activity) {
        sceneViewModels.forEach { sceneViewModel ->
            sceneViewModel.setListener(this)
            scope.launch {
                prepareScene(sceneViewModel, activity)
            }
        }

        sceneViewModels.firstOrNull()?.onShow()
    }

    fun onActivityDestroyed() {
        onAdDismiss(DismissOrigin.System)
    }

    override fun onSceneDisplayed(scene: FullscreenAdScene) {
        // Called for every displayed scene, but Impression is emitted only when trackImpression
        // returns true.
        if (adTracker.trackImpression(ad.impressionTrackers)) {
            emitAdEvent(FullscreenAdEvent.Impression)
        }
    }

    override fun onPrivacyPolicyClicked() {
        linkNavigator.open("https://www.publisher.example/privacy")
    }

    override fun onSceneClicked(scene: FullscreenAdScene, clickData: ClickData) {
        handleClick(scene.link, clickData)
        // Only scenes with a later position than the clicked one are told about the click.
        notifyNextScenesOfAdClick(scene.index)
    }

    private fun handleClick(link: AdLink, clickData: ClickData) {
        adTracker.trackClick(link, clickData)

        link.url?.let { url ->
            linkNavigator.open(url)
        }

        emitAdEvent(FullscreenAdEvent.ClickThrough)
    }

    override fun onSceneError(scene: FullscreenAdScene, exception: AdException) {
        failedScenes[scene.index] = exception
    }

    override fun onSceneClose(scene: FullscreenAdScene) {
        // There is no next scene after the last one, so closing it dismisses the ad with User
        // origin.
        val nextScene = sceneViewModels.getOrNull(scene.index + 1) ?: run {
            onAdDismiss(DismissOrigin.User)
            return
        }
        val renderingState = nextScene.renderingState()
        // A next scene that did not render successfully is reported as skipped and then closed
        // through recursion. For example, with scenes 0 to 3 where 1 and 2 failed, closing 0 shows
        // 3. If every later scene failed, the chain reaches the end and dismisses.
        when {
            renderingState == RenderingState.Success -> showScene(nextScene)
            else -> {
                diagnosticReporter.reportEvent(
                    DiagnosticEventBuilder.FullscreenSceneSkipped(
                        scene = nextScene.scene,
                        sceneRenderingState = renderingState,
                    ),
                )
                onSceneClose(nextScene.scene)
            }
        }
    }

    private fun showScene(sceneViewModel: FullscreenSceneViewModel) {
        sceneViewModel.onShow()

        val scene: FullscreenAdScene = sceneViewModel.scene
        val overlayMode = scene.config.renderingMode.toOverlayMode()

        // A scene with an overlay display mode records its index in the overlay fields and leaves
        // activeSceneIndex on the scene underneath.
        _uiState.update { uiState ->
            if (overlayMode != OverlayMode.None) {
                uiState.copy(
                    overlaySceneIndex = scene.index,
                    overlayMode = overlayMode,
                )
            } else {
                uiState.copy(
                    activeSceneIndex = scene.index,
                )
            }
        }
    }

    private fun onAdDismiss(origin: DismissOrigin) {
        if (isDismissHandled) return
        isDismissHandled = true

        diagnosticAdShow.updateCloseSourceProperty(origin)

        // Success means at least one scene reported no error. For example, 3 scenes with 2
        // failures report success, and 3 failures report AdRenderingError.
        if (failedScenes.size < ad.scenes.size) {
            diagnosticReporter.reportSuccess(diagnosticAdShow)
        } else {
            diagnosticReporter.reportFailure(
                diagnosticAdShow,
                AdException(AdError.AdRenderingError),
            )
        }

        emitAdEvent(FullscreenAdEvent.Dismiss(origin))
    }

    private fun notifyNextScenesOfAdClick(currentSceneIndex: Int) {
        // This compares list position with scene.index, so the two must line up.
        sceneViewModels.forEachIndexed { index, sceneViewModel ->
            if (index > currentSceneIndex) sceneViewModel.onPeerSceneClicked()
        }
    }

    override fun destroy() {
        sceneViewModels.forEach { it.destroy() }
    }

    /**
     * The view model instance itself is passed to the activity start call.
     */
    private fun showAd(activity: Activity, viewModel: FullscreenAdViewModel) {
        FullscreenAdActivity.start(activity, viewModel)
    }

    private suspend fun prepareScene(sceneViewModel: FullscreenSceneViewModel, activity: Activity) {
        sceneViewModel.loadScene(activity)
    }

}
