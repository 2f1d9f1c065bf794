/*
 * Encodes a bid-token error as Base64 JSON holding a fixed SDK version string and the error text.
 * The AdError and Throwable overloads reduce to the String one, and any exception during building
 * or encoding returns a fixed prebuilt token instead.
 */
package io.adn.sdk.internal.data.utils

import io.adn.sdk.internal.common.utils.toBase64
import io.adn.sdk.internal.data.repository.SDK_VERSION
import io.adn.sdk.internal.domain.error.AdError

import org.json.JSONObject

private const val TOKEN_ERROR = "token_error"
private const val UNKNOWN_ERROR_BASE_64 = "eyJ0b2tlbl9lcnJvciI6ICJ1bmtnb25lIGVycm9yIn0="

internal fun bidTokenError(error: AdError) = bidTokenError(error.toString())
internal fun bidTokenError(error: Throwable) = bidTokenError(error.message ?: "Unknown error")
internal fun bidTokenError(error: String): String {
    return try {
        JSONObject().apply {
            put(SDK_VERSION, "4.27.0")
            put(TOKEN_ERROR, error)
        }.toBase64()
    } catch (ex: Throwable) {
        UNKNOWN_ERROR_BASE_64
    }
}
