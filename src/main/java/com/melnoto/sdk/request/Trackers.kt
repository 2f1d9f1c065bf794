/*
 * Sends tracker URLs as GET requests whose answers are ignored, one at a time on a single
 * background thread. It opens click landing pages with an ACTION_VIEW intent.
 */
package com.melnoto.sdk.request

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Tracker hits (GET, answer ignored) and opening a click's landing page.
 */
object Trackers {
    private val logTag = LogTag { "Trackers" }
    private val executor = Executors.newSingleThreadExecutor()

    fun fire(urls: Collection<String?>) {
        // Null and empty entries are dropped. Each remaining URL is queued separately, so one
        // failure does not stop the others.
        urls.filterNotNull().filter { it.isNotEmpty() }.forEach { url ->
            executor.execute {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    // Reading the response code is what sends the request; the body is never read.
                    connection.responseCode
                    connection.disconnect()
                } catch (e: Exception) {
                    Logger.logd(logTag) { "Tracker $url failed: ${e.message}" }
                }
            }
        }
    }

    /** Opens [url] in the browser; false when nothing can. */
    fun open(context: Context, url: String): Boolean = try {
        // NEW_TASK lets a non-activity context start the browser. If no app handles the URL, the
        // call throws and open returns false.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        Logger.logd(logTag) { "Cannot open $url: ${e.message}" }
        false
    }
}
