package io.adn.sdk.internal.data.api.local

import android.content.Context
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo

/**
 * The IAB strings that the app's consent tool writes to its default preferences, and the privacy
 * info last synced from them.
 */
class PrivacyDataSource(private val context: Context) {
    /**
     * Both flags start false, so canUseData is false until savePrivacyInfo is called.
     */
    @Volatile
    private var privacyInfo = PrivacyInfo(hasEUPurposeConsent = false, hasUSDoNotSell = false)

    private val iabPreferences
        get() = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * Null while the consent tool has not written the key.
     */
    fun getTcfPurposeConsents(): String? = iabPreferences.getString("IABTCF_PurposeConsents", null)

    fun getGppString(): String? = iabPreferences.getString("IABGPP_HDR_GppString", null)

    fun getPrivacyInfo(): PrivacyInfo = privacyInfo

    fun savePrivacyInfo(info: PrivacyInfo) {
        privacyInfo = info
    }

    /** Consent-based signals are sent only with EU purpose consent and no US opt-out. */
    fun canUseData(): Boolean = privacyInfo.hasEUPurposeConsent && !privacyInfo.hasUSDoNotSell
}
