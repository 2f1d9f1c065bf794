package com.melnoto.sdk

/**
 * Request configuration for an ad.
 *
 * @param bundleId Application bundle identifier.
 * @param placementId Placement identifier.
 * @param forceCloseButtonForMraid Should interstitial add close button.
 */
class RTBFullscreenRequestConfiguration(
    placementId: Int,
    bundleId: String,
    val forceCloseButtonForMraid: Boolean = false
) : RTBAbstractRequestConfiguration(placementId, bundleId)
