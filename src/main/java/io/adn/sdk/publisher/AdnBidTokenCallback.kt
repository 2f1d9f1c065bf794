package io.adn.sdk.publisher

/**
 * Receives a bid token: a Base64 protobuf, or on failure an error token (Base64 JSON with
 * `token_error`) that can be sent to the bidder just the same.
 */
public interface AdnBidTokenCallback {
    public fun onBidTokenSuccess(bidToken: String)

    /**
     * Not a dead end: send errorToken wherever bidToken would go.
     */
    public fun onBidTokenFailure(errorToken: String)
}
