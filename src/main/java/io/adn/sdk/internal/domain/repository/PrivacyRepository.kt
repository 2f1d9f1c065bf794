package io.adn.sdk.internal.domain.repository

import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo

/** The user's privacy choices: the last synced ones, or synced now from the TCF mode. */
interface PrivacyRepository {
    /**
     * This returns the last synced state without reading the consent strings again.
     */
    fun getPrivacyInfo(): PrivacyInfo

    /**
     * This reads the consent strings now, as the TcfMode directs, and returns what was read.
     */
    fun fetchPrivacyInfo(): PrivacyInfo
}
