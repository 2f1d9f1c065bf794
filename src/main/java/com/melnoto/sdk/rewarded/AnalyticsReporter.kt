package com.melnoto.sdk.rewarded

import android.app.Activity
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger

/** Reports what became of a cached ad; the SDK has no analytics endpoint, so it goes to the log. */
object AnalyticsReporter {
    private val logTag = LogTag { "AnalyticsReporter" }

    fun report(activity: Activity?, trackingId: String, event: String, rewarded: Boolean, cached: Boolean) {
        // The message is built only when logging is on; a null activity shows as "null".
        Logger.logd(logTag) { "ad $trackingId: $event (rewarded=$rewarded, cached=$cached) in ${activity?.localClassName}" }
    }
}
