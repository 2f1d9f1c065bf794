package com.melnoto.sdk.loader

/** The banner's bid requester: the shared one. */
typealias BannerAdLoader = com.melnoto.sdk.request.AdRequester
