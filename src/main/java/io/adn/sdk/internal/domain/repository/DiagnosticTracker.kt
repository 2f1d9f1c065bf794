/*
 * Declares the one sink that diagnostic events are handed to.
 */
package io.adn.sdk.internal.domain.repository

import io.adn.sdk.internal.domain.model.analytics.DiagnosticEvent

/** Sends diagnostic events. */
interface DiagnosticTracker {
    fun track(event: DiagnosticEvent)
}
