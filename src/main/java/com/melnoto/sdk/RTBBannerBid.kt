/*
 * Pairs a banner response with its size, passing the response's bid fields up to RTBBidInfo; a
 * null nwm becomes an empty string.
 */
package com.melnoto.sdk

import com.melnoto.sdk.response.BannerResponse
import java.io.Serializable

class RTBBannerBid(internal val response: BannerResponse, internal val bannerSize: RTBBannerSize): RTBBidInfo(
        response.bid,
        response.nwm ?: "",
        response.clickThroughUrl,
        response.beaconUrl
), Serializable
