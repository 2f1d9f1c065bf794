/*
 * Expands macros in each tracking URL and fires it as an independent background request, with
 * failures only logged.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.domain.repository.AdTrackerSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Fires each tracking URL with a GET, in the background, after replacing its macros. */
internal class AdTrackerSenderImpl(
    private val remoteDataSource: RemoteDataSource,
) : AdTrackerSender {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun track(blueprints: List<String>, macros: Map<String, String>) {
        blueprints.forEach { blueprint ->
            val url = macros.entries.fold(blueprint) { acc, (macro, value) -> acc.replace("[$macro]", value) }
            // One coroutine per URL under a SupervisorJob, so one failing request does not cancel
            // the others; there is no retry.
            scope.launch {
                remoteDataSource.get(url).onFailure { Logger.e("AdTrackerSender", it) }
            }
        }
    }
}
