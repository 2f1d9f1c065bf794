/*
 * Turns a VAST error code into the ERRORCODE macro for the error URLs.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.domain.repository.AdTrackerSender
import io.adn.sdk.internal.domain.repository.VastTracker

/** Fires VAST Error URLs with their `[ERRORCODE]` macro. */
internal class VastTrackerImpl(private val sender: AdTrackerSender) : VastTracker {
    override fun trackError(errorUrls: List<String>, errorCode: Int) {
        // An empty list skips the sender; otherwise, for example, code 301 turns "[ERRORCODE]"
        // into "301" in each URL.
        if (errorUrls.isNotEmpty()) sender.track(errorUrls, mapOf("ERRORCODE" to errorCode.toString()))
    }
}
