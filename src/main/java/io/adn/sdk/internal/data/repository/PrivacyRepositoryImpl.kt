/*
 * Builds the current privacy consent state and stores it through PrivacyDataSource. The SDK
 * config's TCF mode decides where the state comes from: stored TCF and GPP strings, or fixed
 * consent flags. getPrivacyInfo only returns what the data source holds. fetchPrivacyInfo
 * recomputes the state and overwrites the stored copy.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.api.local.PrivacyDataSource
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.domain.model.config.TcfMode
import io.adn.sdk.internal.domain.model.privacy.PrivacyInfo
import io.adn.sdk.internal.domain.repository.PrivacyRepository

internal class PrivacyRepositoryImpl(
    private val privacyDataSource: PrivacyDataSource,
    private val sdkConfigsDataSource: SdkConfigDataSource
) : PrivacyRepository {

    override fun getPrivacyInfo(): PrivacyInfo {
        return privacyDataSource.getPrivacyInfo()
    }

    override fun fetchPrivacyInfo(): PrivacyInfo {
        // The when is used as a value, so Enabled, DisabledWithConsent and DisabledWithoutConsent
        // are all the cases. Only Enabled reads the stored strings. Both disabled modes set the EU
        // flag from the mode and set hasUSDoNotSell to false.
        val privacyInfo = when (sdkConfigsDataSource.getTcfMode()) {
            TcfMode.Enabled -> loadPrivacyInfo()
            TcfMode.DisabledWithConsent -> PrivacyInfo(
                hasEUPurposeConsent = true, hasUSDoNotSell = false
            )

            TcfMode.DisabledWithoutConsent -> PrivacyInfo(
                hasEUPurposeConsent = false, hasUSDoNotSell = false
            )
        }
        Logger.internal("PrivacyRepository", "Sync Privacy Info:\n$privacyInfo")
        // Saving before returning means later getPrivacyInfo calls see this result instead of an
        // earlier one.
        privacyDataSource.savePrivacyInfo(privacyInfo)
        return privacyInfo
    }

    private fun loadPrivacyInfo(): PrivacyInfo {
        val tcfPurposeConsents = privacyDataSource.getTcfPurposeConsents()
        val gppString = privacyDataSource.getGppString()

        // The raw strings are kept next to the flags parsed from them, so consumers can use
        // either.
        return PrivacyInfo(
            euPurposeConsents = tcfPurposeConsents,
            usDoNotSell = gppString,
            hasEUPurposeConsent = parseEUPurposeConsent(tcfPurposeConsents),
            hasUSDoNotSell = parseUSDoNotSell(gppString)
        )
    }

    // Consent is assumed unless the character at index 3 is present and not '1'
    private fun parseEUPurposeConsent(tcf: String?): Boolean {
        // For example, "0101" has '1' at index 3 and gives true, "0110" gives false, and "01" or
        // null gives true.
        val char = tcf?.getOrNull(3)
        return char == null || char == '1'
    }

    // GPP parsing is not implemented; always reports no opt-out
    private fun parseUSDoNotSell(gpp: String?): Boolean {
        return false
    }
}
