/*
 * Handles the outcome of a banner request and logs success or failure under RTBBannerAdProvider's
 * log tag.
 */
package com.melnoto.sdk

import com.melnoto.sdk.request.BannerLoadCallback
import com.melnoto.sdk.response.BannerResponse
import com.melnoto.sdk.util.Logger

// Callback for loading a test ad; it has no banner size and no listener
class TestBannerLoadCallback : BannerLoadCallback{
    override fun requestDidSuccess(response: BannerResponse) {
        RTBBannerBid(response, null!!).let {
            Logger.d(RTBBannerAdProvider.logTag, "Banner did load with bid: $it")
            (null as RTBBannerAdLoadDelegate?)!!.bannerAdDidReceiveAd(it)
        }
    }

    override fun requestDidFail(errorMessage: String) {
        // Shares the provider's log tag, so these entries sit with RTBBannerAdProvider's own.
        Logger.d(RTBBannerAdProvider.logTag, "Banner failed to load with error: $errorMessage")
        (null as RTBBannerAdLoadDelegate?)!!.bannerAdDidFailToReceiveAd(errorMessage)
    }
}
