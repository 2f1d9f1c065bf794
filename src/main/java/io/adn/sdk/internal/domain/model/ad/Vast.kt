package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementVerificationResource

/** A VAST ad as parsed: its creatives in order, its impression URLs, its extensions and its OM verifications. */
internal data class VastAdEntity(
    val creatives: List<VastCreative>,
    val impressionTracking: List<String>,
    val extensions: List<VastExtension>,
    val adVerifications: List<AdMeasurementVerificationResource> = emptyList(),
)

sealed interface VastCreative {
    /**
     * The id is null when the creative has none.
     */
    val id: String?
    val clickThroughUrl: String?
    val clickTracking: List<String>

    /** A video creative; [tracking] holds its VAST tracking events; a Wrapper's has no media file (""). */
    data class Linear(
        override val id: String?,
        val mediaFileUrl: String,
        val deliveryMode: String?,
        val durationMillis: Long?,
        override val clickThroughUrl: String?,
        override val clickTracking: List<String>,
        val tracking: List<VastTrackingEvent>,
    ) : VastCreative

    /** A companion (end card or banner) with its resources; [type] is its renderingMode (VAST 4.1), else its adSlotID. */
    data class Companion(
        override val id: String?,
        val type: String?,
        val resources: List<VastResource>,
        override val clickThroughUrl: String?,
        override val clickTracking: List<String>,
    ) : VastCreative
}

/** A companion's resource; lower [priority] wins. */
sealed interface VastResource {
    /**
     * With the defaults, inline HTML (0) wins over an iframe (1), which wins over a static image
     * (2).
     */
    val priority: Int

    data class Image(val url: String, override val priority: Int = 2) : VastResource
    data class Html(val content: String, override val priority: Int = 0) : VastResource
    data class IFrame(val url: String, override val priority: Int = 1) : VastResource
}

data class VastExtension(val name: String?, val customEvents: List<String>)

/** One `<Tracking event="..." offset="...">` of a linear creative. */
data class VastTrackingEvent(val event: String, val url: String, val offset: String? = null)

/** A video's tracking URLs, by what fires them. */
data class AdVideoTracking(
    val mute: List<String> = emptyList(),
    val unMute: List<String> = emptyList(),
    val resume: List<String> = emptyList(),
    val pause: List<String> = emptyList(),
    val percentageProgressTrackers: List<PercentageTracker> = emptyList(),
    val timeProgressTrackers: List<TimeTracker> = emptyList(),
) {
    /**
     * percents is a whole percent (25 for a quarter), not a 0..1 fraction like
     * PlaybackProgress.percentage.
     */
    data class PercentageTracker(val percents: Int, val url: String)
    /**
     * millis is the offset parsed by toOffsetMillis.
     */
    data class TimeTracker(val millis: Long, val url: String)
}

/**
 * Start and quartiles become percentage trackers (sorted, as the video tracker needs them);
 * progress events with an `HH:MM:SS(.mmm)` or percent offset become time or percentage trackers.
 */
fun List<VastTrackingEvent>.mapToAdVideoTracking(): AdVideoTracking {
    // This keeps document order and duplicates; an event name given twice fires both URLs.
    fun urls(vararg events: String) = filter { it.event in events }.map { it.url }
    val percents = mutableListOf<AdVideoTracking.PercentageTracker>()
    val times = mutableListOf<AdVideoTracking.TimeTracker>()
    forEach { tracking ->
        val percent = when (tracking.event) {
            "start" -> 0
            "firstQuartile" -> 25
            "midpoint" -> 50
            "thirdQuartile" -> 75
            "complete" -> 100
            else -> null
        }
        when {
            // Quartile events become percentage trackers whatever their offset says.
            percent != null -> percents += AdVideoTracking.PercentageTracker(percent, tracking.url)
            // "10%" gives 10. A decimal such as "12.5%" fails toIntOrNull, and the event is
            // dropped.
            tracking.event == "progress" && tracking.offset?.endsWith("%") == true ->
                tracking.offset.removeSuffix("%").toIntOrNull()?.let { percents += AdVideoTracking.PercentageTracker(it, tracking.url) }
            // "00:00:05.500" gives 5500. A missing or unparseable offset drops the event, and any
            // other event name is ignored here.
            tracking.event == "progress" -> tracking.offset?.toOffsetMillis()?.let { times += AdVideoTracking.TimeTracker(it, tracking.url) }
        }
    }
    // sortedBy is stable, so trackers with the same value keep document order.
    return AdVideoTracking(
        mute = urls("mute"),
        unMute = urls("unmute"),
        resume = urls("resume"),
        pause = urls("pause"),
        percentageProgressTrackers = percents.sortedBy { it.percents },
        timeProgressTrackers = times.sortedBy { it.millis },
    )
}

/** `HH:MM:SS` or `HH:MM:SS.mmm` in milliseconds, or null. */
fun String.toOffsetMillis(): Long? {
    // Surrounding spaces are trimmed before the split.
    val parts = trim().split(":")
    // There must be exactly three fields, so "00:05" or "5.5" give null.
    if (parts.size != 3) return null
    val hours = parts[0].toLongOrNull() ?: return null
    val minutes = parts[1].toLongOrNull() ?: return null
    // Seconds may carry a fraction; only this field does.
    val seconds = parts[2].toDoubleOrNull() ?: return null
    // "01:02:03.5" gives (3600 + 120) * 1000 + 3500 = 3723500. Sub-millisecond digits are
    // truncated, so 1.2345 s gives 1234.
    return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
}
