package com.melnoto.sdk.rewarded

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import com.melnoto.sdk.util.LogTag

enum class AdEvent { START, CLICK, VIDEO_COMPLETE, SKIP, CLOSE, ERROR, VIDEO_ERROR }

/** Receives what happens in the ad's activity. */
interface AdEventHandler {
    fun onEvent(event: AdEvent, params: Bundle? = null)
}

interface RewardedPresenterListener {
    fun onRewardedLoaded()
    fun onRewardedOpened()
    fun onRewardedClick()
    fun onRewardedClosed()
    fun onRewardedLoadFailed(error: Throwable?)
    fun onReward()
}

/** Shows a loaded rewarded ad: starts its activity, which takes the pending ad. */
class RewardedDecorator(private val context: Context, private val handler: AdEventHandler) {
    fun present() {
        // The handler goes through a shared static field because the activity is started by
        // intent. A later present() replaces the handler of an earlier one.
        BaseAdActivity.adEventHandler = handler
        // NEW_TASK lets a non-Activity context start the activity; without it such a start throws.
        context.startActivity(Intent(context, VastRewardedActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * A rewarded ad from load to close: ready once its media is cached, expired after
 * [EXPIRATION_MILLIS]; turns the activity's events into listener calls (the reward when the video
 * completes).
 */
class RewardedPresenter(private val context: Context, private val listener: RewardedPresenterListener) {
    val logTag = LogTag { "RewardedPresenter" }
    var videoListener: VideoListener? = null
    var ready = false
        private set
    var decorator: RewardedDecorator? = null
        private set
    private var loadedAt = 0L
    private var completed = false
    private var progress = 0

    private val events = object : AdEventHandler {
        override fun onEvent(event: AdEvent, params: Bundle?) {
            when (event) {
                AdEvent.START -> {
                    listener.onRewardedOpened()
                    videoListener?.onVideoStarted()
                }
                AdEvent.CLICK -> listener.onRewardedClick()
                AdEvent.VIDEO_COMPLETE -> {
                    // Ended videos are not reported as dismissed on CLOSE.
                    completed = true
                    videoListener?.onVideoFinished()
                    // Only a full completion pays the reward; SKIP marks the video ended but gives
                    // none.
                    listener.onReward()
                }
                AdEvent.SKIP -> {
                    completed = true
                    videoListener?.onVideoSkipped()
                }
                AdEvent.CLOSE -> {
                    // The progress of the last CLOSE that carried a bundle is kept; a bundle
                    // without the key reads 0.
                    params?.let { progress = it.getInt("rtbsdk_video_progress") }
                    if (!completed) videoListener?.onVideoDismissed(progress)
                    listener.onRewardedClosed()
                }
                // An activity error is reported as a close, not as a load failure.
                AdEvent.ERROR -> listener.onRewardedClosed()
                AdEvent.VIDEO_ERROR -> videoListener?.onVideoError(params?.getInt("rtbsdk_video_progress") ?: 0)
            }
        }
    }

    fun load(config: AdConfig) {
        loadedAt = SystemClock.elapsedRealtime()
        ready = true
        decorator = RewardedDecorator(context, events)
        listener.onRewardedLoaded()
    }

    /** True when the ad is too old to show: it is dropped and the load reported failed. */
    fun checkForExpiration(): Boolean {
        // This uses elapsedRealtime, so deep sleep counts toward expiry. EXPIRATION_MILLIS = 30 ×
        // 60 × 1000 = 1,800,000 ms. Before load(), loadedAt is 0, so any time 30 minutes after
        // boot reads as expired.
        if (SystemClock.elapsedRealtime() - loadedAt < EXPIRATION_MILLIS) return false
        ready = false
        decorator = null
        listener.onRewardedLoadFailed(IllegalStateException("Ad expired"))
        return true
    }

    companion object {
        const val EXPIRATION_MILLIS = 30 * 60 * 1000L
    }
}
