/*
 * Creates diagnostic reporters and the ad tracking sender. Session identity and sampling are fixed
 * once, when the module is constructed. Each reporter gets its own cache seeded with those values
 * plus the bid and placement, while all reporters share one lazily built tracker. When diagnostics
 * are off, a no-op reporter is returned instead.
 */
package io.adn.sdk.internal.di.modules

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.randomUUID
import io.adn.sdk.internal.common.utils.utcNow
import io.adn.sdk.internal.data.mapper.DiagnosticEventBodyBuilder
import io.adn.sdk.internal.data.repository.AdTrackerSenderImpl
import io.adn.sdk.internal.data.repository.DiagnosticTrackerImpl
import io.adn.sdk.internal.di.SdkInjector
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporterImpl
import io.adn.sdk.internal.domain.diagnostic.NoOpDiagnosticReporterImpl
import io.adn.sdk.internal.domain.model.analytics.DiagnosticAdCache
import io.adn.sdk.internal.domain.repository.AdTrackerSender
import io.adn.sdk.internal.domain.repository.DiagnosticTracker

import kotlin.random.Random

internal class AnalyticsModuleImpl : AnalyticsModule {

    private val sdkInitDate: String = utcNow()
    private val sdkSessionId: String = randomUUID()
    /**
     * nextInt(until = 100) yields 0..99, so a rate of 10 puts ten of the hundred values, about 10%
     * of sessions, in the cohort; a rate of 0 never does and 100 always does.
     */
    private val isInDiagnosticCohort: Boolean = Random.nextInt(until = 100) < diagnosticSamplingRate()

    override fun createDiagnosticReporter(bidId: String?, adPlacement: String?): DiagnosticReporter {
        return if (isDiagnosticEnabled()) {
            val analyticsCache = DiagnosticAdCache().apply {
                this.initStartDate = sdkInitDate
                this.sessionId = sdkSessionId
                this.bidId = bidId
                this.adPlacement = adPlacement
            }
            DiagnosticReporterImpl(
                diagnosticTracker = diagnosticTracker,
                cache = analyticsCache,
                deviceMetricsRepository = SdkInjector.sdkModule.deviceMetricsRepository
            )
        } else {
            NoOpDiagnosticReporterImpl()
        }
    }

    override val adTrackerSender: AdTrackerSender by lazy {
        AdTrackerSenderImpl(remoteDataSource = SdkInjector.sdkModule.remoteDataSource)
    }

    private val diagnosticTracker: DiagnosticTracker by lazy {
        with(SdkInjector.sdkModule) {
            DiagnosticTrackerImpl(
                remoteDataSource = remoteDataSource,
                diagnosticBodyBuilder = DiagnosticEventBodyBuilder(
                    systemInfoDataSource = systemInfoDataSource,
                    appInfoDataSource = appInfoDataSource,
                    sdkConfigDataSource = sdkConfigsDataSource,
                )
            )
        }
    }

    /**
     * Verbose logging is checked on every call, so turning it on enables diagnostics even outside
     * the sampled cohort.
     */
    private fun isDiagnosticEnabled(): Boolean = Logger.isVerbose || isInDiagnosticCohort

    /**
     * Only called while initialising isInDiagnosticCohort, so later changes to the percentage have
     * no effect on this instance.
     */
    private fun diagnosticSamplingRate(): Int = getSdkConfigsDataSource().diagnosticSamplingPercentage
}
