package io.adn.sdk.internal.ui.nativead

import android.view.View
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.toAnalyticsType
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker

/**
 * Base ViewModel for native video/GIF media with visibility tracking and lifecycle management.
 *
 * Coordinates:
 * - Visibility change notifications (ad shown/hidden)
 * - Ad measurement session lifecycle (OMSDK)
 * - Quality/performance tracking (internal/diagnostic)
 * - View attachment/detachment handling
 * - Error reporting
 *
 * **Not responsible for:**
 * - Player state management (mute/play) - handled by NativeVideoMediaViewModel
 * - UI state (isMuted, isPlaying) - handled by NativeVideoMediaViewModel
 *
 * Template Method Pattern: subclasses can override the open hook methods ([onViewVisibilityChanged],
 * [onViewDetached], [onClicked], [destroy]) to customize behavior while maintaining the overall flow defined in the base
 * class. The base class handles common logic (visibility tracking, ad shown/hidden notifications, quality reporting, error handling) while subclasses
 * provide specialized behavior (e.g., video playback states, autoplay triggers).
 *
 * ## Ad Measurement Session Lifecycle:
 * Session lifecycle is managed as follows:
 * - **Creation**: Session is created during NativeMediaViewModel init
 * - **Start**: Session starts during NativeMediaViewModel init (via createAndLoadAdMeasurementSession)
 * - **Registration**: View is registered when view is attached
 * - **Impression**: Ad impression is tracked once when media is displayed after successful rendering (via notifyMediaDisplayed)
 * - **Stop**: When NativeMediaViewModel is destroyed (via destroy)
 *
 * For video ads, specific video metric events and playback state changes
 * are tracked by VideoAdMeasurementController via NativeVideoMediaViewModel.
 *
 * @param asset Native ad media asset (video or GIF)
 * @param visibilityTracker Tracks view visibility and reports ad shown/hidden events
 * @param adMeasurementController Container for all measurement providers (OMSDK, etc.)
 * @param diagnosticReporter Reporter for tracking internal/diagnostic events (load, show, close)
 */
@Suppress("detekt:TooManyFunctions")
internal open class NativeMediaViewModel(
    private val asset: NativeAdAsset.Media,
    private val visibilityTracker: ViewVisibilityTracker,
    private val adMeasurementController: AdMeasurementController,
    private val diagnosticReporter: DiagnosticReporter,
) : Destroyable {
    private var mediaListener: NativeAdMediaListener? = null
    /**
     * Starts false, so the first visible update always reports a start and a hidden update before
     * any visible one reports nothing.
     */
    private var lastIsVisible = false
    private var mediaDisplayedNotified = false

    protected var renderingState: RenderingState = RenderingState.Progress
    protected val diagnosticAdShow =
        DiagnosticEventBuilder.NativeAdShow(
            asset = asset,
        )

    init {
        // Runs during construction, before subclass properties are initialized, so this path must
        // not depend on subclass state.
        createAndLoadAdMeasurementSession()
    }

    private fun createAndLoadAdMeasurementSession() {
        val analyticsType = asset.toAnalyticsType()

        adMeasurementController.createAdSession(analyticsType)
        // The session is created and started before the load event is tracked, so the load is
        // recorded inside an active session.
        adMeasurementController.startAdSession(analyticsType)

        // Track ad loaded event
        adMeasurementController.trackAdLoad()
    }

    // ===== Public Listener Management =====

    fun setListener(listener: NativeAdMediaListener) {
        mediaListener = listener
    }

    /**
     * Notify view visibility percentage update.
     * This is a template method hook - can be overridden in subclasses.
     *
     * Default implementation:
     * - Treats the view as visible above 1% and reports visibility changes to the diagnostic reporter
     */
    protected open fun onViewVisibilityChanged(visiblePercent: Float) {
        // The threshold is a fraction, not a percent: 0.02 counts as visible, while 0.01 and below
        // count as hidden.
        val isVisible = visiblePercent > 0.01f
        notifyMediaVisibilityChange(isVisible)
    }

    // ===== View Lifecycle Hooks =====

    /**
     * Called when view is attached to window.
     * Starts visibility tracking and registers view with measurement controller.
     *
     * @param view The view that was attached
     */
    fun onViewAttached(view: View) {
        // The view is registered before visibility tracking starts, so any measurement triggered
        // by the first visibility callback already has the view.
        adMeasurementController.registerAdSessionView(view)

        visibilityTracker.start(view) { percentage ->
            onViewVisibilityChanged(percentage.toFloat())
        }
    }

    /**
     * Called when view is detached from window.
     * Stops visibility tracking.
     */
    open fun onViewDetached() {
        visibilityTracker.stop()
        // Forces a hidden transition, so a show that was in progress is closed with success or
        // failure when the view leaves the window.
        notifyMediaVisibilityChange(false)
    }

    // ===== Hooks for Subclasses =====

    /**
     * Notify that media has been displayed.
     * Once rendering succeeded, tracks the impression and triggers the listener callback (only once).
     */
    protected fun notifyMediaDisplayed() {
        // The impression fires at most once per instance, and only after rendering succeeded;
        // calls while rendering is still in progress or failed do nothing and can succeed later.
        if (!mediaDisplayedNotified && renderingState is RenderingState.Success) {
            // The flag is set before the listener runs, so a listener that triggers another
            // display notification cannot cause a second impression.
            mediaDisplayedNotified = true
            mediaListener?.onMediaDisplayed()
            adMeasurementController.trackImpression()
        }
    }

    private fun notifyMediaVisibilityChange(isVisible: Boolean) {
        // Only real transitions are reported, so repeated percentages on the same side of the
        // threshold never produce duplicate start or end events.
        if (isVisible != lastIsVisible) {
            lastIsVisible = isVisible
            // The rendering state is read at the moment visibility changes, so a failure recorded
            // by onError before the view hides is reported as a failure for that show.
            reportAdShow(isVisible, renderingState)
        }
    }

    /**
     * Report ad shown event to the diagnostic reporter.
     *
     * - For shown ads: resets diagnostic state, updates show start date, reports start event
     * - For hidden ads: reports failure if rendering failed, or success otherwise
     *
     * @param isVisible Whether the ad is currently visible
     * @param state Current rendering state of the ad
     */
    @Suppress("TooGenericExceptionCaught")
    private fun reportAdShow(
        isVisible: Boolean,
        state: RenderingState,
    ) {
        if (isVisible) {
            // Each visible period starts a fresh show event, so state from an earlier visible
            // period does not leak into the next report.
            diagnosticAdShow.resetState()
            diagnosticReporter.updateShowStartedDate()
            diagnosticReporter.reportStart(diagnosticAdShow)
        } else {
            when (state) {
                is RenderingState.Failure -> diagnosticReporter.reportFailure(diagnosticAdShow, state.exception)
                else -> diagnosticReporter.reportSuccess(diagnosticAdShow)
            }
        }
    }

    /**
     * Update error state.
     */
    fun onError(error: String) {
        // Only the state changes here; the failure is reported when the view next becomes hidden,
        // and a later success can overwrite it.
        renderingState = RenderingState.Failure(AdException(AdError.AssetRenderingError, error))
    }

    /**
     * Notify that media was clicked.
     * Can be overridden by subclasses.
     *
     * TODO: remove open modifier?
     *  Refactor: if not possible, explain with comment
     */
    open fun onClicked() {
        // Default implementation - can be overridden by subclasses
    }

    /**
     * Clean up resources.
     * Subclasses should call super.destroy() if they override this.
     */
    @Suppress("TooGenericExceptionCaught")
    override fun destroy() {
        // Any throwable from cleanup is swallowed, so destroy never propagates errors; if the
        // tracker throws, the session is not stopped.
        try {
            visibilityTracker.destroy()
            adMeasurementController.stopSession()
        } catch (_: Throwable) {
        }
    }
}
