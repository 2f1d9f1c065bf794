/*
 * Top-level constants, so callers import each one by name instead of through an object.
 */
package io.adn.sdk.internal.domain.constants

/**
 * Internal SDK-wide constants shared across modules.
 */

const val ASSET_DEFAULT_TTL_MS: Long = 1000L * 60L * 60L * 24L * 7L
const val DEFAULT_DIAGNOSTIC_PERCENT_THRESHOLD: Int = 5

const val DEFAULT_PRIVACY_URL = "https://www.adnetwork.example/privacy"

/**
 * 5 × 60 × 1000 = 300000 ms, which is five minutes.
 */
const val DEFAULT_SESSION_TIMEOUT_MILLIS = 5L * 60L * 1000L
