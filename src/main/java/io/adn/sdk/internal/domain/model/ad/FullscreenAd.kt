/*
 * Holds a fullscreen ad's parsed data and maps it to what publishers and analytics see. Extension
 * functions turn the bid extra into public ad info and label each scene with a creative type and,
 * for video scenes only, a delivery mode.
 */
package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.domain.constants.AnalyticsConstants
import io.adn.sdk.internal.domain.model.VideoPreloadStrategy
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdPlacement

internal data class FullscreenAdEntity(
    val placement: AdnAdPlacement,
    val scenes: List<FullscreenAdScene>,
    val impressionTrackers: List<String>,
    val extra: BidExtra,
    val orientation: AdOrientation? = null,
)

internal fun FullscreenAdEntity.toPublicAdInfo(): AdnAdInfo =
    AdnAdInfo(
        impressionId = extra.id,
        creativeId = extra.creativeId,
        campaignId = extra.campaignId,
        revenue = extra.price,
    )

/**
 * HTML scenes flagged as end cards get the same end-card label as promoted app cards, so analytics
 * does not tell those two apart.
 */
internal fun FullscreenAdScene.creativeAnalyticsType(): String =
    when (this) {
        is FullscreenAdScene.Html -> if (isEndCard) AnalyticsConstants.CREATIVE_TYPE_END_CARD else AnalyticsConstants.CREATIVE_TYPE_HTML
        is FullscreenAdScene.Image -> AnalyticsConstants.CREATIVE_TYPE_IMAGE
        is FullscreenAdScene.Video -> AnalyticsConstants.CREATIVE_TYPE_VIDEO
        is FullscreenAdScene.PromotedAppCard -> AnalyticsConstants.CREATIVE_TYPE_END_CARD
    }

/**
 * Only video scenes report a delivery mode; every other scene kind gives null.
 */
internal fun FullscreenAdScene.deliveryAnalyticsMode(): String? =
    when (this) {
        is FullscreenAdScene.Video ->
            when (preloadStrategy) {
                VideoPreloadStrategy.Download -> AnalyticsConstants.DELIVERY_DOWNLOAD_MODE
                VideoPreloadStrategy.Streaming -> AnalyticsConstants.DELIVERY_STREAMING_MODE
            }

        else -> null
    }
