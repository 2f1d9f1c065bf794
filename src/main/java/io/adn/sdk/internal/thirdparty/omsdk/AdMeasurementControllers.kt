package io.adn.sdk.internal.thirdparty.omsdk

import android.view.View
import com.iab.omid.library.odeeoio.adsession.AdEvents
import com.iab.omid.library.odeeoio.adsession.AdSession
import com.iab.omid.library.odeeoio.adsession.media.InteractionType
import com.iab.omid.library.odeeoio.adsession.media.MediaEvents
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidSessionProvider
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidVideoSessionProvider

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
    /**
     * This is protected so that the video subclass can build its media events from it.
     */
    protected var session: AdSession? = null
    /**
     * This is null until the session starts.
     */
    private var events: AdEvents? = null

    override fun createAdSession(creativeType: String) {
        // A failure is reported and leaves the session null, so every later call does nothing and
        // the ad shows unmeasured.
        session = runCatching { adMeasurementSessionProvider.createSession(adMeasurementVerificationResources) }
            .onFailure {
                diagnosticReporter.reportFailure(DiagnosticEventBuilder.MeasurementSession(creativeType), AdException(AdError.MeasurementError, it.message))
            }.getOrNull()
    }

    override fun startAdSession(creativeType: String) {
        session?.run {
            start()
            // Inside run, this is the AdSession, so the label is needed to set the controller's
            // field.
            this@NativeDisplayAdMeasurementController.events = AdEvents.createAdEvents(this)
        }
    }

    override fun trackAdLoad() {
        // Any exception from OM is dropped; with no events, nothing happens.
        runCatching { events?.loaded() }
    }

    override fun registerAdSessionView(view: View) {
        session?.registerAdView(view)
    }

    override fun trackImpression() {
        runCatching { events?.impressionOccurred() }
    }

    override fun stopSession() {
        // Nulling the session makes a second stop do nothing, and a later start does nothing until
        // createAdSession runs again.
        session?.finish()
        session = null
    }
}

/**
 * The video variant: its player events go to the OM session's media events (made before the session
 * starts): volume, pause and resume, start and quartiles as the progress passes them, and clicks.
 */
internal class VideoAdMeasurementController(
    adMeasurementSessionProvider: OmidVideoSessionProvider,
    adMeasurementVerificationResources: List<AdMeasurementVerificationResource>,
    diagnosticReporter: DiagnosticReporter,
) : NativeDisplayAdMeasurementController(adMeasurementSessionProvider, adMeasurementVerificationResources, diagnosticReporter) {
    private var mediaEvents: MediaEvents? = null
    /**
     * The volume starts from the configured player volume until the first mute change.
     */
    private var volume = adMeasurementSessionProvider.adMeasurementConfiguration.playerVolume
    /**
     * This counts the quartile events sent, from 0 to 5; start counts as the first.
     */
    private var quartilesSent = 0

    override fun startAdSession(creativeType: String) {
        // Media events must be made before the session starts, so this runs before super. A
        // failure leaves them null, and then only the media calls do nothing.
        mediaEvents = session?.let { runCatching { MediaEvents.createMediaEvents(it) }.getOrNull() }
        super.startAdSession(creativeType)
    }

    fun trackMute(isMuted: Boolean) {
        // Unmuting sets the volume to 1, not back to the configured starting volume.
        volume = if (isMuted) 0f else 1f
        media { volumeChange(volume) }
    }

    fun trackPlaybackStateChange(isPlaying: Boolean) = media { if (isPlaying) resume() else pause() }

    fun trackPlaybackProgress(progress: PlaybackProgress) = media {
        // Start counts as quartile 0; each quartile reached is sent once, in order.
        while (quartilesSent <= (progress.percentage * 4).toInt().coerceAtMost(4)) {
            when (quartilesSent++) {
                // OM takes the duration in seconds, so 30000 ms becomes 30.0.
                0 -> start(progress.duration / 1000f, volume)
                1 -> firstQuartile()
                2 -> midpoint()
                3 -> thirdQuartile()
                else -> complete()
            }
        }
    }

    fun trackAdClick() = media { adUserInteraction(InteractionType.CLICK) }

    private fun media(event: MediaEvents.() -> Unit) {
        // With no media events this does nothing, and exceptions from OM are dropped.
        runCatching { mediaEvents?.event() }
    }
}
