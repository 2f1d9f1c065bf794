/*
 * Builds a native ad from bid JSON in a fixed order: parse the bid, load the VAST (wrappers
 * resolved by VastLoader), pick the first creative, prepare its media, then assemble the entity.
 * Each step's failure is rethrown by getOrThrow and turned into a failure result by runCatching,
 * so no entity is built around media that was not prepared.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.data.parser.AdJsonParser
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.VideoPreloadStrategy
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.data.mapper.mapToBidResponse
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.NativeAdEntity
import io.adn.sdk.internal.domain.model.ad.VastCreative
import io.adn.sdk.internal.domain.model.ad.VastResource
import io.adn.sdk.internal.domain.model.ad.mapToAdVideoTracking
import io.adn.sdk.internal.domain.repository.AdFileLoader
import io.adn.sdk.internal.domain.repository.NativeAdLoader
import io.adn.sdk.internal.domain.repository.VastLoader

/**
 * A native ad's media is its VAST's first creative: a linear one's video (downloaded or streamed
 * as its delivery says), else a companion's image; it is prepared before the ad counts as loaded.
 */
internal class NativeAdLoaderImpl(
    private val parser: AdJsonParser,
    private val vastLoader: VastLoader,
    private val fileLoader: AdFileLoader,
    private val videoLoader: AdVideoLoader,
) : NativeAdLoader {
    override suspend fun load(bidResponseJson: String): Result<NativeAdEntity> = runCatching {
        // The bid is mapped for the NATIVE placement, whatever the JSON holds.
        val bidResponse = mapToBidResponse(AdnAdPlacement.NATIVE, parser.parseBidResponse(bidResponseJson).getOrThrow())
        val vast = vastLoader.load(bidResponse.adm).getOrThrow()
        // Only the first creative is used; later ones are ignored, and an empty list fails as a
        // parsing error.
        val creative = vast.creatives.firstOrNull() ?: throw AdException(AdError.VastParsingError, "no creatives")
        // The video loader either downloads or streams, as the strategy derived from the
        // creative's delivery mode says.
        val media = when (creative) {
            is VastCreative.Linear -> NativeAdAsset.Media.Video(
                url = creative.mediaFileUrl,
                resource = videoLoader.load(creative.mediaFileUrl, VideoPreloadStrategy.from(creative.deliveryMode)).getOrThrow(),
                tracking = creative.tracking.mapToAdVideoTracking(),
            )
            is VastCreative.Companion -> {
                // Only image resources count; a companion offering only other resource kinds fails
                // with NoCompanionCreativesError.
                val url = creative.resources.filterIsInstance<VastResource.Image>().firstOrNull()?.url
                    ?: throw AdException(AdError.NoCompanionCreativesError)
                // Going through the file loader reuses a cached copy of the same image URL.
                NativeAdAsset.Media.Image(url, fileLoader.loadAdFile(url, FileContentType.Image).getOrThrow())
            }
        }
        // The link gets an empty redirection list, so for native ads AdTrackerImpl fires only the
        // click trackers, even on an external redirection.
        NativeAdEntity(
            mainMedia = media,
            impressionTrackers = vast.impressionTracking,
            link = AdLink.Fullscreen(creative.clickThroughUrl, creative.clickTracking, emptyList()),
            extra = bidResponse.extras,
            adMeasurementVerificationResources = vast.adVerifications,
        )
    }
}
