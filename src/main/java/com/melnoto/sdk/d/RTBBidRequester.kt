package com.melnoto.sdk.d

/** The interstitial's bid requester: the shared one. */
typealias RTBBidRequester = com.melnoto.sdk.request.AdRequester
