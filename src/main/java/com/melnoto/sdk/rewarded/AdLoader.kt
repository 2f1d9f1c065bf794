/*
 * Turns a VAST XML string into an AdCreative plus an optional end card. It downloads the chosen
 * mp4, the icon and the end-card image into the app cache, then hands the local paths, or the
 * first error, to an AdResponseHandler. All work runs on one shared single-thread executor, so
 * loads are processed one after another. parse reads the document once with a pull parser. It
 * keeps a stack of open element names so that each text is credited by its enclosing elements.
 */
package com.melnoto.sdk.rewarded

import android.content.Context
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.abs

/** What the VAST document says about its linear creative. */
class AdCreative(val trackingId: String) {
    /**
     * Set to the mp4 media file whose width is closest to the screen's width.
     */
    var mediaUrl: String? = null
    /** Seconds after which the video may be skipped; 0 when it may not. */
    var skipOffset = 0
    var omidVendors: List<String>? = null
    /** The cached icon image, when the creative has one. */
    var icon: String? = null
    var clickThrough: String? = null
    /**
     * These lists keep URLs in document order. tracking is keyed by event name, with "" for a
     * Tracking element that has no event.
     */
    val impressions = mutableListOf<String>()
    val clickTrackers = mutableListOf<String>()
    val errors = mutableListOf<String>()
    val tracking = mutableMapOf<String, MutableList<String>>()
}

/**
 * Reads a VAST document (inline ad: impressions, linear media, trackers, icon, companion end card)
 * and caches its media files, off the main thread; the result goes to the handler.
 */
class AdLoader(private val context: Context, private val screenSize: ScreenSize) {

    fun load(vast: String, handler: AdResponseHandler) {
        executor.execute {
            try {
                val (creative, endCard, iconUrl) = parse(vast)
                val dir = File(context.cacheDir, "rtbsdk").apply { mkdirs() }
                // Only a missing or failed video fails the load. Icon and end-card download errors
                // are swallowed and leave those values null.
                val video = fetch(creative.mediaUrl ?: throw IOException("VAST has no mp4 media file"), dir)
                creative.icon = iconUrl?.let { runCatching { fetch(it, dir) }.getOrNull() }
                val endCardFile = endCard?.let { runCatching { fetch(it.imageUrl, dir) }.getOrNull() }
                // The end card is passed only when its image was cached, so endCardData and
                // endCardFile are either both null or both set.
                handler.onCached(creative, video, endCard?.takeIf { endCardFile != null }, endCardFile)
            } catch (e: Exception) {
                handler.onError(e)
            }
        }
    }

    private fun parse(vast: String): Triple<AdCreative, EndCardData?, String?> {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(vast))
        var creative: AdCreative? = null
        // Stack of open element names. It lets text handling check ancestors such as Icon or
        // Companion.
        val path = ArrayDeque<String>()
        var trackingEvent: String? = null
        var mediaWidth = 0
        // The smallest distance from the screen width seen so far. Starting at Int.MAX_VALUE lets
        // the first mp4 win.
        var bestWidth = Int.MAX_VALUE
        var iconUrl: String? = null
        var endCardImage: String? = null
        var endCardText: String? = null
        var endCardClick: String? = null
        val vendors = mutableListOf<String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    path.addLast(parser.name)
                    when (parser.name) {
                        "Ad" -> creative = AdCreative(parser.getAttributeValue(null, "id") ?: "")
                        "Linear" -> creative?.skipOffset = seconds(parser.getAttributeValue(null, "skipoffset"))
                        "Tracking" -> trackingEvent = parser.getAttributeValue(null, "event")
                        "MediaFile" -> mediaWidth = if (parser.getAttributeValue(null, "type") == "video/mp4")
                            // Non-mp4 files are marked -1 so their URL is ignored. An mp4 without
                            // a readable width counts as width 0.
                            parser.getAttributeValue(null, "width")?.toIntOrNull() ?: 0 else -1
                        "Verification" -> parser.getAttributeValue(null, "vendor")?.let { vendors.add(it) }
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text.trim()
                    val ad = creative
                    // Whitespace, and any text before the Ad element, is skipped.
                    if (text.isEmpty() || ad == null) continue
                    when (path.lastOrNull()) {
                        "Impression" -> ad.impressions.add(text)
                        "Error" -> ad.errors.add(text)
                        "Tracking" -> if ("Companion" !in path) ad.tracking.getOrPut(trackingEvent ?: "") { mutableListOf() }.add(text)
                        "ClickThrough" -> ad.clickThrough = text
                        "ClickTracking" -> ad.clickTrackers.add(text)
                        "MediaFile" -> if (mediaWidth >= 0 && abs(mediaWidth - screenSize.width) < bestWidth) {
                            // Example: on a screen 1080 wide with files 720 and 1920 wide, the
                            // distances are 360 and 840, so the 720 file is kept. On a tie the
                            // earlier file stays.
                            bestWidth = abs(mediaWidth - screenSize.width)
                            ad.mediaUrl = text
                        }
                        "StaticResource" -> if ("Icon" in path) iconUrl = text else if ("Companion" in path) endCardImage = text
                        "CompanionClickThrough" -> endCardClick = text
                        "AltText" -> endCardText = text
                    }
                }
                XmlPullParser.END_TAG -> path.removeLastOrNull()
            }
        }
        // A document without an Ad element fails the whole load.
        val ad = creative ?: throw IOException("VAST has no ad")
        ad.omidVendors = vendors
        // The end card exists only when a companion StaticResource was found. Its text and click
        // URL may be null.
        return Triple(ad, endCardImage?.let { EndCardData(endCardText, endCardClick, it) }, iconUrl)
    }

    /** "HH:MM:SS(.mmm)" in whole seconds; 0 for none. */
    private fun seconds(time: String?): Int =
        time?.split(":")?.takeIf { it.size == 3 }?.let { (h, m, s) -> h.toInt() * 3600 + m.toInt() * 60 + s.toDouble().toInt() } ?: 0

    private fun fetch(url: String, dir: File): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Any status other than 200 throws and fails this fetch.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Cannot fetch $url: HTTP ${connection.responseCode}")
            }
            // The name is the URL's hash in hex plus its last path segment without the query. The
            // same URL always maps to the same file, and a new fetch overwrites it.
            val file = File(dir, Integer.toHexString(url.hashCode()) + "-" + url.substringAfterLast('/').substringBefore('?'))
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file.absolutePath
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}
