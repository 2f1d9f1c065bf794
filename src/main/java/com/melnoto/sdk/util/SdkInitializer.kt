package com.melnoto.sdk.util

import android.content.Context
import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * The SDK's start: every ad object calls [initialize] with the application context. Calling it
 * again only keeps the latest context.
 */
object SdkInitializer {
    /** Run setting naming the ad exchange's bid endpoint (a URL). */
    const val ENDPOINT_PROPERTY = "melnoto.sdk.endpoint"

    /**
     * Volatile so a context set on one thread is seen on others.
     */
    @Volatile
    var appContext: Context? = null
        private set

    private val logTag = LogTag { "SdkInitializer" }

    fun initialize(context: Context) {
        // Identity compare: passing the same object again neither replaces nor logs.
        if (appContext !== context) {
            appContext = context
            Logger.logd(logTag) { "SDK initialized for ${context.packageName}" }
        }
    }

    /** The bid endpoint, or null when no setting names one. */
    val endpoint: String?
        get() = System.getProperty(ENDPOINT_PROPERTY)
}

/**
 * Uses the system display density: at 2.75, 16 dp becomes 44 px.
 */
val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
