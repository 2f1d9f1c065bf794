package com.melnoto.sdk.rewarded

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger

/**
 * The activity that shows a cached ad: it takes the ad handed over in [pendingAd] and reports to
 * [adEventHandler].
 */
open class BaseAdActivity : Activity() {
    private val baseTag = LogTag { "BaseAdActivity" }
    var isActivityCreated = false
    var adUnit: AdUnit? = null
    var adConfig: AdConfig? = null
    var viewController: ViewController? = null
    private var frame: FrameLayout? = null
    /** The ad's root view. */
    val contentView: View? get() = frame
    var finishFlag = false
    var closeable = false
    var hasEndCard = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken once and then cleared, so the ad must be set before the activity starts, and a
        // recreated activity finds null.
        adUnit = pendingAd
        pendingAd = null
        adConfig = adUnit?.config
        // Starts invisible; nothing in the frame shows until it is made visible.
        frame = FrameLayout(this).apply { visibility = View.INVISIBLE }
        setContentView(frame)
    }

    /** Shows the creative's icon (a cached image) in a corner. */
    fun showIcon(icon: String) {
        val view = ImageView(this).apply { setImageBitmap(BitmapFactory.decodeFile(icon)) }
        // 96 is in pixels, not dp. An unreadable file decodes to null and leaves the view empty.
        frame?.addView(view, FrameLayout.LayoutParams(96, 96, Gravity.TOP or Gravity.START))
    }

    fun logError(message: String) = Logger.loge(baseTag) { message }

    companion object {
        /** The ad the next activity shows. */
        @JvmStatic
        var pendingAd: AdUnit? = null

        @JvmStatic
        var adEventHandler: AdEventHandler? = null
    }
}

/** What the user does in the ad: clicks, skips and closes. */
class ActivityCallback(private val activity: BaseAdActivity) {
    fun onClick() {
        BaseAdActivity.adEventHandler?.onEvent(AdEvent.CLICK)
    }

    fun onSkip() {
        // A skip makes the ad closeable before the event is sent.
        activity.closeable = true
        BaseAdActivity.adEventHandler?.onEvent(AdEvent.SKIP)
    }

    fun onClose() {
        // Falls back to 0 when there is no controller or no player.
        val progress = activity.viewController?.videoPlayer?.progressPercentage ?: 0
        BaseAdActivity.adEventHandler?.onEvent(AdEvent.CLOSE, Bundle().apply { putInt("rtbsdk_video_progress", progress) })
        // Set before finish(), so it is already true in the finishing callbacks.
        activity.finishFlag = true
        activity.finish()
    }
}

/** How the video plays, told to the activity and the ad. */
class PlaybackCallback(private val activity: VastRewardedActivity) {
    fun onStarted() {
        activity.videoStarted = true
        BaseAdActivity.adEventHandler?.onEvent(AdEvent.START)
    }

    fun onCompleted() {
        activity.closeable = true
        BaseAdActivity.adEventHandler?.onEvent(AdEvent.VIDEO_COMPLETE)
    }

    fun onError(progressPercentage: Int) {
        // Events are sent only when a handler is set, with ERROR always before VIDEO_ERROR; the
        // activity finishes either way.
        BaseAdActivity.adEventHandler?.let { handler ->
            handler.onEvent(AdEvent.ERROR)
            handler.onEvent(AdEvent.VIDEO_ERROR, Bundle().apply { putInt("rtbsdk_video_progress", progressPercentage) })
        }
        activity.finishFlag = true
        activity.finish()
    }
}
