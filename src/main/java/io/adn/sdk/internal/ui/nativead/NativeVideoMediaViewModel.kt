package io.adn.sdk.internal.ui.nativead

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.ui.nativead.mapper.mapToNativeAdVideoUiState
import io.adn.sdk.internal.ui.nativead.state.NativeAdVideoUiState
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for native video ads that manages playback and tracking.
 *
 * This class uses the template method pattern from its parent class [NativeMediaViewModel].
 * It overrides [onViewVisibilityChanged] to manage video playback states and track visibility
 * thresholds for autoplay decisions. See [NativeMediaViewModel] for details.
 */
@Suppress("TooManyFunctions")
internal class NativeVideoMediaViewModel(
    val asset: NativeAdAsset.Media.Video,
    val streamingVideoPlayerFactory: StreamingVideoPlayerFactory,
    private val videoTracker: AdVideoTracker,
    private val adMeasurementController: VideoAdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: ViewVisibilityTracker = ViewVisibilityTracker(),
) : NativeMediaViewModel(
    asset = asset,
    visibilityTracker = visibilityTracker,
    adMeasurementController = adMeasurementController,
    diagnosticReporter = diagnosticReporter,
) {
    /**
     * Private mutable state
     */
    private val _uiState = MutableStateFlow(mapToNativeAdVideoUiState(asset))

    /**
     * Public immutable uiState
     */
    val uiState: StateFlow<NativeAdVideoUiState> = _uiState.asStateFlow()

    // ===== Lifecycle & Visibility Hooks =====

    /**
     * Visibility is only notified by the view
     *
     * The ui state is marked visible only if visible more than 50%
     */
    override fun onViewVisibilityChanged(visiblePercent: Float) {
        // The base call runs first, so diagnostic show reporting happens before the ui state
        // changes.
        super.onViewVisibilityChanged(visiblePercent)
        // The ui state uses a stricter threshold than the base class: at 30% visible a show is
        // reported, but isVisible stays false.
        updateUiState { copy(isVisible = visiblePercent > 0.5f) }
    }

    /**
     * Called when view is detached.
     * Video-specific behavior: stops playback.
     */
    override fun onViewDetached() {
        super.onViewDetached()
        // Also clears isPlaying, so the ui does not keep showing playback after detach until a
        // player event arrives.
        updateUiState { copy(isPlaying = false, isVisible = false) }
    }

    // ===== Video Rendering Events =====

    /**
     * Called when video is rendered and ready.
     */
    fun onVideoRendered() {
        renderingState = RenderingState.Success
    }

    // ===== Player Control Actions (from UI/Compose) =====

    /**
     * Toggle audio mute state.
     *
     * Notifies:
     * - the ad measurement controller
     * - the tracker
     */
    fun onMuteToggle(isMuted: Boolean) {
        updateUiState { copy(isMuted = isMuted) }
        videoTracker.trackMuteState(isMuted)
        adMeasurementController.trackMute(isMuted)
    }

    /**
     * Toggle playback state.
     *
     * Notifies:
     * - the ad measurement controller
     * - the tracker
     */
    fun onPlayToggle(shouldPlay: Boolean) {
        // Only the request is recorded here; isPlaying changes when the player reports its state
        // through onPlaybackStateChange.
        updateUiState { copy(shouldPlay = shouldPlay) }

        // Report playback state change
        videoTracker.trackPlaybackState(shouldPlay)
        adMeasurementController.trackPlaybackStateChange(shouldPlay)
    }

    // ===== Player State Events (from player listeners) =====

    /**
     * Reports player playing/paused state
     */
    fun onPlaybackStateChange(state: VideoState) {
        if (state is VideoState.Paused) {
            // Paused states store their position, so playback can resume from it; other states
            // keep the previous lastPosition.
            updateUiState { copy(lastPosition = state.lastPosition) }
        }

        updateUiState {
            copy(
                isPlaying = state is VideoState.Playing,
            )
        }
    }

    /**
     * Report video playback progress.
     * Updates the video tracker and the ad measurement controller.
     */
    fun onPlayerProgress(progress: PlaybackProgress) {
        // TODO: refactor this as it is weird
        //  notifyMediaDisplayed() should be called with RenderingState.Success?
        if (progress.percentage > 0.0f) {
            // Any positive progress counts as successful rendering even without onVideoRendered,
            // and this is what lets the one-time impression fire; zero progress never triggers it.
            renderingState = RenderingState.Success
            notifyMediaDisplayed()
        }

        videoTracker.trackProgress(progress)
        adMeasurementController.trackPlaybackProgress(progress)
    }

    /**
     * Report video buffering position.
     *
     * @param positionSec Buffered position in seconds
     */
    fun onPlayerBufferingUpdate(positionSec: Double) {
        // The buffered position is kept on the shared show event, so it is included in the next
        // success or failure report and cleared when a new show starts.
        diagnosticAdShow.updateBufferingPosition(positionSec)
    }

    /**
     * Reports user interaction.
     * Track the interaction
     */
    override fun onClicked() {
        super.onClicked()

        // TODO should uses also sub methods such onClickStartTracking/onClickEndTracking
        //  right now there is only a onClickEndTracking
        adMeasurementController.trackAdClick()
    }

    // ===== Internal State Update Helper =====

    /**
     * Modify ui state immutably.
     */
    private fun updateUiState(update: NativeAdVideoUiState.() -> NativeAdVideoUiState) {
        // Uses an atomic read-modify-write, so concurrent updates to different fields do not
        // overwrite each other.
        _uiState.update { it.update() }
    }
}
