package com.melnoto.sdk.rewarded

import android.content.Context
import android.os.Handler
import android.widget.FrameLayout

/** A cached ad ready to be shown: its config, creative and the local media files. */
class AdUnit(
    val config: AdConfig,
    val adCreative: AdCreative?,
    val videoFilePath: String,
    val endCardData: EndCardData?,
    val endCardFilePath: String?
)

/** The slot the rewarded ad hands to the loader's response handler. */
class AdContainer

interface CacheListener {
    /**
     * The vendors are passed as well as the creative, although the creative also holds them.
     */
    fun onCacheSuccess(adCreative: AdCreative?, videoFilePath: String, endCardData: EndCardData?, endCardFilePath: String?, omidVendors: List<String>?)
    fun onCacheError(error: Throwable?)
}

/** Hands the loader's result to the cache listener on the main thread. */
class AdResponseHandler(container: AdContainer, context: Context, private val listener: CacheListener) {
    /**
     * Posting to the main looper means the listener is always called on the main thread.
     */
    private val handler = Handler(context.mainLooper)

    fun onCached(creative: AdCreative, videoFilePath: String, endCardData: EndCardData?, endCardFilePath: String?) {
        handler.post { listener.onCacheSuccess(creative, videoFilePath, endCardData, endCardFilePath, creative.omidVendors) }
    }

    fun onError(error: Throwable) {
        handler.post { listener.onCacheError(error) }
    }
}

/** The view that the video player draws in. */
class AdView(context: Context) : FrameLayout(context)

enum class PlayerState { INITIAL, PLAY, PAUSE, COMPLETE, ERROR }

/** Whether an ad is showing and the app is in front. */
class SdkState {
    var isRunning = false

    companion object {
        /**
         * The single shared state for isRunning.
         */
        val instance = SdkState()

        /**
         * Lets Java read it as a static field of SdkState.
         */
        @JvmStatic
        var isForeground = false
    }
}
