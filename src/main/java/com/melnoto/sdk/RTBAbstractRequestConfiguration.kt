package com.melnoto.sdk

/**
 * What every ad request carries.
 *
 * @param placementId Placement identifier.
 * @param bundleId Application bundle identifier.
 */
abstract class RTBAbstractRequestConfiguration(
    val placementId: Int,
    val bundleId: String
) {
    /** Seller (publisher) id at the exchange. */
    var sellerId: String? = null

    /** Lowest price accepted, in CPM. */
    var bidFloor: Float = 0f

    var userTargeting: RTBUserTargeting? = null

    /**
     * userTargeting is left out of this string.
     */
    override fun toString(): String =
        "${javaClass.simpleName}(placementId=$placementId, bundleId=$bundleId, sellerId=$sellerId, bidFloor=$bidFloor)"
}

/**
 * This adds nothing to the base class, so only the type tells a banner request from a native one.
 */
class RTBBannerRequestConfiguration(placementId: Int, bundleId: String) :
    RTBAbstractRequestConfiguration(placementId, bundleId)

class RTBNativeAdRequestConfiguration(placementId: Int, bundleId: String) :
    RTBAbstractRequestConfiguration(placementId, bundleId)
