/*
 * Sends each diagnostic event as a JSON POST in the background, after logging it locally.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.mapper.DiagnosticEventBodyBuilder
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEvent
import io.adn.sdk.internal.domain.repository.DiagnosticTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Posts each diagnostic event to the ad server's `/diagnostic`, in the background. */
internal class DiagnosticTrackerImpl(
    private val remoteDataSource: RemoteDataSource,
    private val diagnosticBodyBuilder: DiagnosticEventBodyBuilder,
) : DiagnosticTracker {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun track(event: DiagnosticEvent) {
        // The body is built and logged on the caller's thread, so the log has the event even when
        // nothing is sent.
        val body = diagnosticBodyBuilder.build(event).toJson().toString()
        Logger.internal(TAG, "Diagnostic: $body")
        // Without a server URL the event is dropped after logging.
        val server = remoteDataSource.serverUrl() ?: return
        scope.launch {
            // The SupervisorJob keeps one failed post from cancelling later ones; a failure is
            // only logged.
            remoteDataSource.postJson("$server/diagnostic", body).onFailure { Logger.e(TAG, it) }
        }
    }

    private companion object {
        const val TAG = "DiagnosticTracker"
    }
}
