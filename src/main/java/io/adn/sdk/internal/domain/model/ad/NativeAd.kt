package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.common.utils.randomUUID
import io.adn.sdk.internal.domain.constants.AnalyticsConstants
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource

/** A native ad: its main media, its impression URLs, its link and the bid's ids. */
internal data class NativeAdEntity(
    val mainMedia: NativeAdAsset.Media,
    val impressionTrackers: List<String>,
    val link: AdLink.Fullscreen,
    val extra: BidExtra,
    val adMeasurementVerificationResources: List<AdMeasurementVerificationResource> = emptyList(),
)

internal sealed interface NativeAdAsset {
    /** The media, prepared: a video (downloaded or streamed) or a downloaded image. */
    sealed interface Media : NativeAdAsset {
        /**
         * The uuid defaults to a fresh random id for each instance. copy() keeps it, because it is
         * a constructor parameter, but two loads of the same URL get different ids.
         */
        val uuid: String
        val url: String

        /**
         * The resource may be remote when the video streams; tracking holds the URLs its player
         * events fire.
         */
        data class Video(
            override val url: String,
            val resource: FileResource,
            val tracking: AdVideoTracking,
            override val uuid: String = randomUUID(),
        ) : Media

        /**
         * An image is only ever a stored file.
         */
        data class Image(
            override val url: String,
            val resource: FileResource.Local,
            override val uuid: String = randomUUID(),
        ) : Media
    }
}

/**
 * This is the same mapping as the fullscreen ad: the bid price is reported as revenue.
 */
internal fun NativeAdEntity.toPublicAdInfo(): AdnAdInfo =
    AdnAdInfo(impressionId = extra.id, creativeId = extra.creativeId, campaignId = extra.campaignId, revenue = extra.price)

/** The media's kind, as diagnostics and the OM session name it. */
internal fun NativeAdAsset.Media.toAnalyticsType(): String = when (this) {
    is NativeAdAsset.Media.Video -> AnalyticsConstants.CREATIVE_TYPE_VIDEO
    is NativeAdAsset.Media.Image -> AnalyticsConstants.CREATIVE_TYPE_IMAGE
}
