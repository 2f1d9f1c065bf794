package com.melnoto.sdk.request

/** The interstitial's bid requester: the shared one. */
typealias RTBBidRequester = com.melnoto.sdk.request.AdRequester
