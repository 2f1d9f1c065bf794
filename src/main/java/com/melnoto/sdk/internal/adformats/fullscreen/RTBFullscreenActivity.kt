/*
 * Shows fullscreen MRAID ad markup in an MraidAdView that fills the activity's banner frame. The
 * markup comes from the shared pageContent field, and intent extras set a close-button delay in
 * seconds and whether a native close button is forced. Both back press and closeAd go through one
 * dismissal path. That path clears pageContent, destroys the ad view, sends a finish broadcast and
 * ends the activity.
 */
package com.melnoto.sdk.internal.adformats.fullscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import com.telralix.solitaireverse.R
import com.melnoto.sdk.fullscreen.CloseButtonTimerTask
import com.melnoto.sdk.fullscreen.FullscreenMraidListener
import com.melnoto.sdk.fullscreen.FullscreenViewListener
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.webview.MraidAdView
import java.util.Timer

internal class RTBFullscreenActivity : Activity() {

    companion object {
        /**
         * Static and shared by all instances; onCreate reads it as the ad markup, so it must hold
         * content before the activity starts, and dismissal resets it to empty.
         */
        internal var pageContent: String = ""
    }

    private val logTag = LogTag { "RTBFullscreenActivity" }
    private var closeButtonDelay: Int = 0
    private var forceNativeCloseButton: Boolean = false
    private var closeButton: Button? = null
    private var adView: MraidAdView? = null
    private val viewListener = FullscreenViewListener(this)
    private val mraidListener = FullscreenMraidListener(this)

    fun closeAd(view: View) {
        dismissFullscreenAd()
    }

    override fun onBackPressed() {
        // Back press takes the same dismissal path, so the finish broadcast is sent here as well.
        dismissFullscreenAd()
    }

    private fun dismissFullscreenAd() {
        pageContent = ""
        adView?.let { ad ->
            (ad.parent as ViewGroup).removeView(adView)
            ad.destroy()

        }
        adView = null
        val intent = Intent().apply {
            action = "MRAID_FULLSCREEN_ACTIVITY_FINISH"
        }
        // The broadcast carries only an action and no extras, so receivers listening for
        // MRAID_FULLSCREEN_ACTIVITY_FINISH learn only that the ad closed.
        sendBroadcast(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.rtbsdk_fullscreen_activity)

        closeButtonDelay = intent.getIntExtra("Close_button_delay", 0)
        forceNativeCloseButton = intent
            .getBooleanExtra("Force_native_close_button", false)
        adView =
            MraidAdView(
                this,
                pageContent,
                arrayListOf("inlineVideo"),
                viewListener,
                mraidListener
            )

        val bannerFrame = findViewById<FrameLayout>(R.id.bannerFrame)
        bannerFrame.addView(adView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // With a zero delay, the close button is left as the layout defines it.
        if (closeButtonDelay != 0) {
            // The method returns early when the ad view reports custom close as true or null and a
            // native button is not forced.
            if (adView?.useCustomClose != false && !forceNativeCloseButton) {
                return
            }
            closeButton = findViewById(R.id.closeButton)
            closeButton?.visibility = View.GONE
            closeButton?.let { adView?.setCloseButton(it) }

            // The delay is in seconds, so 5 schedules the task after 5000 ms, and the button stays
            // hidden until then.
            Timer().schedule(CloseButtonTimerTask(this), closeButtonDelay * 1000L)
        }
    }
}
