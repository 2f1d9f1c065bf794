/*
 * Turns the progress of SDK jobs into diagnostic events. DiagnosticReporterImpl builds each event
 * name from the builder's name, adding an underscore and a suffix for start, success and failure;
 * it takes the builder's tags, adds error details on failure, and hands one DiagnosticEvent per
 * call to DiagnosticTracker. Every event also carries a fresh id and creation date, the ids and
 * dates held in the shared DiagnosticAdCache at the moment of sending, and the device's current
 * thermal state.
 */
package io.adn.sdk.internal.domain.diagnostic

import io.adn.sdk.internal.common.utils.randomUUID
import io.adn.sdk.internal.common.utils.utcNow
import io.adn.sdk.internal.domain.constants.AnalyticsConstants
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.analytics.DiagnosticAdCache
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEvent
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.repository.DeviceMetricsRepository
import io.adn.sdk.internal.domain.repository.DiagnosticTracker

/** Reports the start, success and failure of SDK jobs, and single events. */
interface DiagnosticReporter {
    fun reportStart(context: DiagnosticEventBuilder)

    fun reportSuccess(context: DiagnosticEventBuilder)

    fun reportFailure(context: DiagnosticEventBuilder, error: AdException)

    fun reportEvent(context: DiagnosticEventBuilder)

    fun updateShowStartedDate()
}

internal class DiagnosticReporterImpl(
    private val diagnosticTracker: DiagnosticTracker,
    private val cache: DiagnosticAdCache,
    private val deviceMetricsRepository: DeviceMetricsRepository,
) : DiagnosticReporter {

    /**
     * A builder named load gives load_ followed by EVENT_START; reportSuccess and reportFailure
     * differ only in the suffix.
     */
    override fun reportStart(context: DiagnosticEventBuilder) =
        track("${context.name}_${AnalyticsConstants.EVENT_START}", context.tags())

    override fun reportSuccess(context: DiagnosticEventBuilder) =
        track("${context.name}_${AnalyticsConstants.EVENT_SUCCESS}", context.tags())

    /**
     * The error's enum name and its reason, which may be null, are added after the builder's tags,
     * so they replace any tag with the same key.
     */
    override fun reportFailure(context: DiagnosticEventBuilder, error: AdException) =
        track(
            "${context.name}_${AnalyticsConstants.EVENT_FAILURE}",
            context.tags() + mapOf(
                AnalyticsConstants.ERROR_NAME to error.error.name,
                AnalyticsConstants.ERROR_DESCRIPTION to error.reason,
            ),
        )

    /**
     * Uses the builder's name unchanged, with no suffix.
     */
    override fun reportEvent(context: DiagnosticEventBuilder) = track(context.name, context.tags())

    /**
     * Events sent after this call carry the new show start; those sent before keep what the cache
     * held then.
     */
    override fun updateShowStartedDate() {
        cache.showStartedDate = utcNow()
    }

    /**
     * The thermal state and show start are added last, so they override caller tags with the same
     * keys. The cache is read on each call, so a change to it shows in every later event.
     */
    private fun track(name: String, tags: Map<String, Any?>) {
        diagnosticTracker.track(
            DiagnosticEvent(
                id = randomUUID(),
                creationDate = utcNow(),
                name = name,
                bidId = cache.bidId,
                sdkInitDate = cache.initStartDate,
                sdkSessionId = cache.sessionId,
                adPlacement = cache.adPlacement,
                tags = tags + mapOf(
                    AnalyticsConstants.THERMAL_STATE to deviceMetricsRepository.thermalState(),
                    AnalyticsConstants.SHOW_STARTED to cache.showStartedDate,
                ),
            ),
        )
    }
}

/** Drops every event: diagnostics are off for this session. */
internal class NoOpDiagnosticReporterImpl : DiagnosticReporter {
    override fun reportStart(context: DiagnosticEventBuilder) = Unit

    override fun reportSuccess(context: DiagnosticEventBuilder) = Unit

    override fun reportFailure(context: DiagnosticEventBuilder, error: AdException) = Unit

    override fun reportEvent(context: DiagnosticEventBuilder) = Unit

    override fun updateShowStartedDate() = Unit
}
