/*
 * Builds a multi-line report of the SDK's settings, test and mute flags, mediation and TCF mode,
 * parameters and publisher signals. App, privacy and session lines from the SDK components are
 * added only when the caller says the SDK is initialized. The joined text is then written to the
 * Android info log and returned.
 */
package io.adn.sdk.internal.domain.usecase

import android.util.Log
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.modules.getPublisherSignalsDataSource
import io.adn.sdk.internal.di.modules.getSdkConfigsDataSource
import io.adn.sdk.internal.di.sdkComponents

/**
 * The SDK's state as text, logged and returned: the settings always; once initialized, the app,
 * privacy and session too.
 */
internal class LogSdkDebugInfoUseCase {
    operator fun invoke(isInitialized: Boolean): String {
        val configs = getSdkConfigsDataSource()
        val signals = getPublisherSignalsDataSource()
        val lines = mutableListOf(
            "ADN SDK debug info",
            "sdk_version: 4.27.0",
            "initialized: $isInitialized",
            "verbose: ${Logger.isVerbose}",
            "test_mode: ${configs.isTestMode()}",
            "ads_muted: ${configs.adsMuted}",
            "mediation_type: ${configs.mediationType.value}",
            "tcf_mode: ${configs.getTcfMode().value}",
            "sdk_parameters: ${configs.getParameters()}",
            "publisher_signals_json: ${signals.signalsJson}",
            "publisher_signals_map: ${signals.signalsMap()}",
        )
        // The SDK components are read only after initialization; before it, the report holds the
        // settings and signal lines alone.
        if (isInitialized) {
            with(sdkComponents()) {
                lines += "app: ${appInfoDataSource.appBundleId} ${appInfoDataSource.getAppVersion()}"
                lines += "privacy: ${privacyRepository.getPrivacyInfo()}"
                lines += "install_date: ${sdkSessionRepository.getInstallDate()}"
                lines += "app_open_count: ${sdkSessionRepository.getAppOpenCount()}"
                lines += "session_count: ${sdkSessionRepository.getSessionCount()}"
                lines += "session_duration_s: ${sdkSessionRepository.getSessionDuration()}"
            }
        }
        // The lines are joined with newlines, so each entry is its own line; the same text is
        // logged under the ADN/SdkDebugInfo tag and returned, so callers can show or copy it.
        return lines.joinToString("\n").also { Log.i("ADN/SdkDebugInfo", it) }
    }
}
