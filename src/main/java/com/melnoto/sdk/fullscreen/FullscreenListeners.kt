package com.melnoto.sdk.fullscreen

import android.app.Activity
import android.content.Intent
import android.view.View
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.request.Trackers
import com.telralix.solitaireverse.R
import java.util.TimerTask

/**
 * What the fullscreen ad's page does to the app: a followed link is a click, told to the ad as the
 * MRAID_AD_CLICKED broadcast, and opened outside the app.
 */
internal class FullscreenViewListener(private val activity: Activity) {
    fun onClick(url: String) {
        // setPackage keeps the broadcast inside this app.
        activity.sendBroadcast(Intent("MRAID_AD_CLICKED").setPackage(activity.packageName))
        // The click is broadcast even when no app can open the url.
        Trackers.open(activity, url)
    }
}

/** MRAID commands that act on the fullscreen activity. */
internal class FullscreenMraidListener(private val activity: RTBFullscreenActivity) {
    fun onClose(view: View) {
        activity.closeAd(view)
    }
}

/** Shows the native close button once its delay has passed. */
internal class CloseButtonTimerTask(private val activity: Activity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            // A TimerTask runs on the timer's thread, so the view change goes to the UI thread; a
            // finishing activity, or a layout without the button, is left as it is.
            if (!activity.isFinishing) activity.findViewById<View>(R.id.closeButton)?.visibility = View.VISIBLE
        }
    }
}
