package com.melnoto.sdk

/**
 * Configuration for video ads.
 *
 * @property muteOnStart Value used to set initial mute state.
 */
class RTBRewardedVideoRequestConfiguration(
    placementId: Int,
    bundleId: String,
    val muteOnStart: Boolean = false,
) : RTBAbstractRequestConfiguration(placementId, bundleId)
