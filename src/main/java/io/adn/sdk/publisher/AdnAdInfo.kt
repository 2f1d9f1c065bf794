package io.adn.sdk.publisher

/** What a publisher learns of a shown ad; [revenue] is the bid price. */
public data class AdnAdInfo(
    val impressionId: String?,
    val creativeId: String?,
    val campaignId: String?,
    val revenue: Double?,
)
