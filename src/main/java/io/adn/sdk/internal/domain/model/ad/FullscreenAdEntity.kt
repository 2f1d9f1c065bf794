package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.publisher.AdnAdPlacement

/**
 * Orientation is null when none is set for the ad.
 */
internal data class FullscreenAdEntity(
    val placement: AdnAdPlacement,
    val scenes: List<FullscreenAdScene>,
    val impressionTrackers: List<String>,
    val extra: BidExtra,
    val orientation: AdOrientation? = null,
)
