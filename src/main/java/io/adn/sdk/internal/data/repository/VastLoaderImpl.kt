package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.parser.VastParser
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.VastAdEntity
import io.adn.sdk.internal.domain.model.ad.VastCreative
import io.adn.sdk.internal.domain.repository.VastLoader
import io.adn.sdk.internal.domain.repository.VastTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parses a bid's VAST; a Wrapper is fetched from its VASTAdTagURI (up to [MAX_WRAPPERS] deep) and
 * its impressions, extensions and verifications join those of the ad it wraps; its linear click
 * trackers and tracking events join each linear creative's, its companion click trackers each
 * companion's. A failure fires the document's Error URLs: 100 for XML that can't be read, 301 for a
 * wrapper that can't be fetched.
 */
internal class VastLoaderImpl(
    private val vastParser: VastParser,
    private val remoteDataSource: RemoteDataSource,
    private val vastTracker: VastTracker,
) : VastLoader {

    /**
     * Parsing and wrapper fetches block, so they run on IO; any exception becomes a failed Result.
     */
    override suspend fun load(adm: String): Result<VastAdEntity> = withContext(Dispatchers.IO) {
        runCatching { load(adm, depth = 0) }
    }

    /**
     * depth counts wrappers already followed. With MAX_WRAPPERS at 5, five wrappers are followed,
     * and a sixth document that is still a wrapper fails with 302.
     */
    private fun load(xml: String, depth: Int): VastAdEntity {
        // A document that cannot be parsed has no Error URLs of its own to fire; the wrapper
        // around it fires 100 instead.
        val document = vastParser.parse(xml).getOrElse { throw it }
        // An InLine document is returned unchanged.
        val wrapperUri = document.wrapperUri ?: return document.ad
        if (depth >= MAX_WRAPPERS) {
            vastTracker.trackError(document.errorUrls, WRAPPER_LIMIT_ERROR)
            throw AdException(AdError.VastLoadingError, "more than $MAX_WRAPPERS wrappers")
        }
        val wrapped = remoteDataSource.get(wrapperUri).getOrElse {
            vastTracker.trackError(document.errorUrls, WRAPPER_FETCH_ERROR)
            throw AdException(AdError.VastLoadingError, it.message)
        }
        // An AdException with VastParsingError passes up through every enclosing wrapper, and each
        // one fires its own Error URLs with 100. Fetch and limit errors fire only at the wrapper
        // that met them.
        val inner = runCatching { load(String(wrapped, Charsets.UTF_8), depth + 1) }.getOrElse {
            if (it is AdException && it.error == AdError.VastParsingError) vastTracker.trackError(document.errorUrls, XML_ERROR)
            throw it
        }
        // Wrapper trackers come first: a wrapper click A and an inner click B give [A, B]. Every
        // inner linear gets all of the wrapper's linear trackers.
        val linears = document.ad.creatives.filterIsInstance<VastCreative.Linear>()
        val companionClicks = document.ad.creatives.filterIsInstance<VastCreative.Companion>().flatMap { it.clickTracking }
        // Outer lists come first at every level, so the outermost wrapper's impressions lead.
        return inner.copy(
            creatives = inner.creatives.map { creative ->
                when (creative) {
                    is VastCreative.Linear -> creative.copy(
                        clickTracking = linears.flatMap { it.clickTracking } + creative.clickTracking,
                        tracking = linears.flatMap { it.tracking } + creative.tracking,
                    )
                    is VastCreative.Companion -> creative.copy(clickTracking = companionClicks + creative.clickTracking)
                }
            },
            impressionTracking = document.ad.impressionTracking + inner.impressionTracking,
            extensions = document.ad.extensions + inner.extensions,
            adVerifications = document.ad.adVerifications + inner.adVerifications,
        )
    }

    private companion object {
        const val MAX_WRAPPERS = 5
        const val XML_ERROR = 100
        const val WRAPPER_FETCH_ERROR = 301
        const val WRAPPER_LIMIT_ERROR = 302
    }
}
