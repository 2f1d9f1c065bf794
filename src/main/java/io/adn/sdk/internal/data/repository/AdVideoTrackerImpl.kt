/*
 * Sends video tracking requests for one ad asset. Mute/unmute and pause/resume events are sent
 * when they happen. Progress callbacks send the percentage and time milestones the playback has
 * reached. Two counters hold each list's progress between calls, and the last play position is
 * kept so that every request carries it as CONTENTPLAYHEAD, together with the asset URI.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.domain.model.ad.AdVideoTracking
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.repository.AdTrackerSender
import io.adn.sdk.internal.domain.repository.AdVideoTracker

internal class AdVideoTrackerImpl(
    private val assetUri: String,
    private val tracking: AdVideoTracking,
    private val tracker: AdTrackerSender
) : AdVideoTracker {

    /**
     * Each progress loop starts at its counter, so entries before it are not checked again on
     * later calls.
     */
    private var timeTrackerItemsHandled = 0
    private var percentageTrackerItemsHandled = 0
    /**
     * Holds 0 until the first trackProgress call, so mute or pause events sent before then report
     * a play head of 0.
     */
    private var contentPlayHead = 0

    override fun trackMuteState(isMuted: Boolean) {
        // runCatching swallows any exception from the sender, so a failed mute ping never reaches
        // the caller; trackProgress has no such wrapper.
        runCatching {
            tracker.track(
                blueprints = if (isMuted) tracking.mute else tracking.unMute,
                macros = buildVideoMacros()
            )
        }
    }

    override fun trackPlaybackState(isPlaying: Boolean) {
        runCatching {
            tracker.track(
                blueprints = if (isPlaying) tracking.resume else tracking.pause,
                macros = buildVideoMacros()
            )
        }
    }

    override fun trackProgress(progress: PlaybackProgress) {
        contentPlayHead = progress.currentPosition.toInt()
        // Truncates rather than rounds: 0.259 becomes 25, so a 26% tracker waits for a later
        // callback.
        val percent = (progress.percentage * 100).toInt()
        val urls = mutableListOf<String>()
        // by percents
        for (i in percentageTrackerItemsHandled until tracking.percentageProgressTrackers.size) {
            val tracker = tracking.percentageProgressTrackers[i]
            // Stops at the first tracker above the current percent, which relies on ascending
            // order; with trackers at 25, 50 and 75 and percent 60, the first two fire and the
            // counter moves to 2.
            if (tracker.percents > percent) break
            urls.add(tracker.url)
            percentageTrackerItemsHandled += 1
        }
        // by time
        for (i in timeTrackerItemsHandled until tracking.timeProgressTrackers.size) {
            val tracker = tracking.timeProgressTrackers[i]
            if (tracker.millis <= contentPlayHead) {
                urls.add(tracker.url)
                timeTrackerItemsHandled += 1
            }
        }
        // Every milestone reached in one callback goes out in a single track call that shares the
        // same macros.
        if (urls.isNotEmpty()) tracker.track(urls, buildVideoMacros())
    }

    private fun buildVideoMacros() = mapOf(
        "CONTENTPLAYHEAD" to contentPlayHead.toString(),
        "ASSETURI" to assetUri
    )
}
