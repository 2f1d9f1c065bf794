package io.adn.sdk.internal.data.repository

/** The session values kept in preferences, held in memory while the SDK runs. */
internal data class SdkSessionCache(
    var installDate: String?,
    var appOpenCount: Int,
    var sessionCount: Int,
    var lastAppOpenDate: String?,
)
