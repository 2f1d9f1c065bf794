package com.melnoto.sdk.d

import com.melnoto.sdk.RTBAbstractRequestConfiguration
import com.melnoto.sdk.request.AdRequester
import com.melnoto.sdk.request.BannerLoadCallback

/** The rewarded video's bid request, sent with the signals collected before it. */
class BidSignalCollector {
    var loadCallback: BannerLoadCallback? = null
    private val requester = AdRequester()

    fun requestBid(configuration: RTBAbstractRequestConfiguration, signals: Map<String, String>) {
        requester.callback = loadCallback
        requester.load(configuration, signals)
    }
}
