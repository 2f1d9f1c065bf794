package com.melnoto.sdk.rewarded

/**
 * How a VAST ad is shown.
 *
 * @param vast the VAST document.
 */
class AdConfig(vast: String) {
    /**
     * Both are off unless set. skippable is fixed at construction by a plain text search, so a
     * skipoffset attribute anywhere in the document counts.
     */
    var muteOnStart = false
    var omidEnabled = false

    /** The linear creative may be skipped (it gives a skipoffset). */
    val skippable: Boolean = vast.contains("skipoffset=\"")
}

/** The companion shown after the video: its text, landing page and image. */
class EndCardData(val text: String?, val clickThroughUrl: String?, val imageUrl: String)
