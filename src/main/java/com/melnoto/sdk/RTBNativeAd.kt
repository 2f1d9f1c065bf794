package com.melnoto.sdk

import android.view.View
import android.view.ViewGroup
import com.melnoto.sdk.request.Trackers

/**
 * The assets of a won native ad. The app lays them out, then calls [trackImpression] with its
 * views: the impression trackers fire once, and a tap on a clickable view fires the click
 * trackers and opens [link]; the app's window getting focus back is the user's return.
 */
class RTBNativeAd(
    val title: String?,
    val body: String?,
    val sponsored: String?,
    val iconUrl: String?,
    val imageUrl: String?,
    val rating: Int?,
    val callToAction: String?,
    val link: String,
    val impressionTrackers: List<String>,
    val clickTrackers: List<String>
) {
    private var listener: RTBNativeAdInteractionDelegate? = null
    private var impressionTracked = false
    private var pausedForAd = false

    fun setListener(listener: RTBNativeAdInteractionDelegate?) {
        this.listener = listener
    }

    fun trackImpression(container: ViewGroup, clickableViews: MutableList<View>) {
        // Impression trackers fire only on the first call, however many times the app calls this.
        if (!impressionTracked) {
            impressionTracked = true
            Trackers.fire(impressionTrackers)
        }
        // Each call adds one more focus listener. The reset of pausedForAd keeps it to one resume
        // per pause.
        container.viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
            if (hasFocus && pausedForAd) {
                pausedForAd = false
                listener?.nativeAdDidResumeAfterAd(this, NETWORK_NAME)
            }
        }
        // Each tap fires the click trackers and reports a click. The pause is reported only when
        // the link opened.
        clickableViews.forEach { view ->
            view.setOnClickListener {
                Trackers.fire(clickTrackers)
                listener?.nativeAdDidRecordClick(this, NETWORK_NAME)
                if (Trackers.open(container.context, link)) {
                    // The flag is set before the callback, so the next window focus ends this
                    // pause.
                    pausedForAd = true
                    listener?.nativeAdDidPauseForAd(this, NETWORK_NAME)
                }
            }
        }
    }

    override fun toString(): String = "RTBNativeAd(title=$title, body=$body, sponsored=$sponsored, " +
        "iconUrl=$iconUrl, imageUrl=$imageUrl, rating=$rating, callToAction=$callToAction, link=$link)"

    private companion object {
        /**
         * Every callback reports this fixed network name.
         */
        const val NETWORK_NAME = "SampleAdNetwork"
    }
}
