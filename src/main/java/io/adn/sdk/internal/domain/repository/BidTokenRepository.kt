package io.adn.sdk.internal.domain.repository

import io.adn.sdk.publisher.AdnAdPlacement

/** Builds bid tokens: the device, app, privacy and session signals as a Base64 protobuf. */
interface BidTokenRepository {
    suspend fun buildBidToken(placement: AdnAdPlacement): String
}
