package io.adn.sdk.internal.thirdparty.omsdk

import android.view.View
import com.iab.omid.library.odeeoio.adsession.AdEvents
import com.iab.omid.library.odeeoio.adsession.AdSession
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidSessionProvider

/**
 * An OM session for native media: created with the ad's verification resources, started, told
 * the view, the load and the impression, finished on stop. A session that cannot be made is
 * reported and the ad shows unmeasured.
 */
internal open class NativeDisplayAdMeasurementController(
    private val adMeasurementSessionProvider: OmidSessionProvider,
    private val adMeasurementVerificationResources: List<AdMeasurementVerificationResource>,
    private val diagnosticReporter: DiagnosticReporter,
) : AdMeasurementController {
    private var session: AdSession? = null
    private var events: AdEvents? = null

    override fun createAdSession(creativeType: String) {
        session = runCatching { adMeasurementSessionProvider.createSession(adMeasurementVerificationResources) }
            .onFailure {
                diagnosticReporter.reportFailure(DiagnosticEventBuilder.MeasurementSession(creativeType), AdException(AdError.MeasurementError, it.message))
            }.getOrNull()
    }

    override fun startAdSession(creativeType: String) {
        session?.run {
            start()
            this@NativeDisplayAdMeasurementController.events = AdEvents.createAdEvents(this)
        }
    }

    override fun trackAdLoad() {
        runCatching { events?.loaded() }
    }

    override fun registerAdSessionView(view: View) {
        session?.registerAdView(view)
    }

    override fun trackImpression() {
        runCatching { events?.impressionOccurred() }
    }

    override fun stopSession() {
        session?.finish()
        session = null
    }
}

/** The video variant: its player events have no OM counterpart in the OM library stand-in, so they end here. */
internal class VideoAdMeasurementController(
    adMeasurementSessionProvider: OmidSessionProvider,
    adMeasurementVerificationResources: List<AdMeasurementVerificationResource>,
    diagnosticReporter: DiagnosticReporter,
) : NativeDisplayAdMeasurementController(adMeasurementSessionProvider, adMeasurementVerificationResources, diagnosticReporter) {
    fun trackMute(isMuted: Boolean) = Unit

    fun trackPlaybackStateChange(isPlaying: Boolean) = Unit

    fun trackPlaybackProgress(progress: PlaybackProgress) = Unit

    fun trackAdClick() = Unit
}
