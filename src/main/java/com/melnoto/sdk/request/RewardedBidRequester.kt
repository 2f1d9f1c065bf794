package com.melnoto.sdk.request

import com.melnoto.sdk.RTBAbstractRequestConfiguration

/** The rewarded video's bid request, sent with the signals collected before it. */
class RewardedBidRequester {
    var loadCallback: BannerLoadCallback? = null
    private val requester = AdRequester()

    fun requestBid(configuration: RTBAbstractRequestConfiguration, signals: Map<String, String>) {
        // Copied on each call, so a loadCallback set later takes effect only from the next
        // requestBid.
        requester.callback = loadCallback
        requester.load(configuration, signals)
    }
}
