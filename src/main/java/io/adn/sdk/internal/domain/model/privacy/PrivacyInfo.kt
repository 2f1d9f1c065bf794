package io.adn.sdk.internal.domain.model.privacy

import io.adn.sdk.internal.data.api.local.AdvertisingInfo

/** The privacy state last synced: the raw TCF and GPP strings and what was read from them. */
data class PrivacyInfo(
    val euPurposeConsents: String? = null,
    val usDoNotSell: String? = null,
    val hasEUPurposeConsent: Boolean,
    val hasUSDoNotSell: Boolean,
)

/** The advertising id's authorization: unknown without info, denied when tracking is limited. */
fun AdvertisingInfo?.authorizationStatus(): String = when {
    /**
     * A null info or a null id both count as not determined, and this is checked before the limit
     * flag.
     */
    this?.advertisingId == null -> "not_determined"
    /**
     * The receiver is non-null here, because the branch above caught a null one.
     */
    limitAdTrackingEnabled -> "denied"
    else -> "authorized"
}
