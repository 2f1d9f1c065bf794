/*
 * Turns one ad's impression and click events into sender calls, with macros describing the click;
 * the once-only impression flag belongs to the instance, so each ad needs its own tracker.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.repository.AdTracker
import io.adn.sdk.internal.domain.repository.AdTrackerSender

/**
 * One ad's impression (fired once) and clicks: each click fires the link's click trackers, and
 * its redirection trackers when the click opens the link.
 */
internal class AdTrackerImpl(private val sender: AdTrackerSender) : AdTracker {
    private var impressionTracked = false

    @Synchronized
    override fun trackImpression(urls: List<String>): Boolean {
        // Synchronized, so two concurrent calls cannot both get past the flag; false tells the
        // caller the impression was already sent.
        if (impressionTracked) return false
        impressionTracked = true
        sender.track(urls)
        return true
    }

    override fun trackClick(link: AdLink, clickData: ClickData) {
        // Null fields add no entry, so their bracketed placeholders stay in the URL unreplaced.
        // Example: coordinates (12, 40) give CLICKPOS "12,40".
        val macros = buildMap {
            put("CLICKELEMENT", clickData.element.name)
            clickData.clickCoordinates?.let { put("CLICKPOS", "${it.x},${it.y}") }
            clickData.dwellTime?.let { put("DWELLTIME", it.toString()) }
            clickData.assetType?.let { put("ASSETTYPE", it) }
        }
        when (link) {
            is AdLink.Fullscreen -> {
                sender.track(link.clickTrackingUrls, macros)
                // Click trackers always fire first; redirection trackers fire only when the click
                // leaves the app.
                if (clickData.isExternalRedirection) sender.track(link.redirectionTrackingUrls, macros)
            }
        }
    }
}
