/*
 * Shows a rewarded video ad full screen, wiring an AdView player and a ViewController built from
 * the base activity's adConfig and adUnit. onCreate locks the orientation and marks the shared
 * SdkState as running and in the foreground. It then starts the controller one second later
 * through the player's message queue. A missing config or any exception reports ERROR then
 * VIDEO_ERROR and finishes. onPause and onResume pause or resume playback, and freeze or restart
 * the end-card countdown timers on both progress bars. onDestroy clears the SdkState flags and
 * tears down the controller, media player, overlays, timers and listeners.
 */
package com.melnoto.sdk.internal.vast.rewarded.activity

import android.content.pm.ActivityInfo
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import com.melnoto.sdk.rewarded.AnalyticsReporter
import com.melnoto.sdk.rewarded.AdEvent
import com.melnoto.sdk.rewarded.ActivityCallback
import com.melnoto.sdk.rewarded.BaseAdActivity
import com.melnoto.sdk.rewarded.PlaybackCallback
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.rewarded.AdView
import com.melnoto.sdk.rewarded.PlayerState
import com.melnoto.sdk.rewarded.SdkState
import com.melnoto.sdk.rewarded.ViewController

import java.util.LinkedList

class VastRewardedActivity : BaseAdActivity() {
    val logTag = LogTag { "VastRewardedActivity" }
    var player: AdView? = null
    /**
     * Set in onCreate from adConfig.skippable, and only when the ad unit's end card has non-empty
     * text; otherwise it stays false.
     */
    var skipAllowed = false
    /**
     * Gates playback handling in onPause and onResume; this class never sets it to true and only
     * resets it in onDestroy.
     */
    var videoStarted = false
    /**
     * Holds SdkState.instance from onCreate; the later lifecycle methods dereference it with !!,
     * so they throw if onCreate never assigned it.
     */
    var sdkState: SdkState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requests the orientation the device is in right now, pinning the activity to it so a
        // later rotation does not change it while the ad runs; any other orientation value leaves
        // the request untouched.
        if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Set before super.onCreate runs, so the flag is already true during the base class's own
        // creation.
        isActivityCreated = true
        super.onCreate(savedInstanceState)
        // The player view that the controller plays in (nothing else assigns it).
        player = AdView(this)
        sdkState = SdkState.instance
        // Taken outside the try block: a null instance throws here, and the error events below are
        // not sent.
        val state = sdkState!!
        SdkState.isForeground = true
        state.isRunning = true
        try {
            // Without a config no controller is built, and the else branch reports failure and
            // closes.
            if (adConfig != null) {
                // The activity is passed as the context and as two further collaborators; rewarded
                // mode, the player and both callbacks are set before start is posted.
                viewController = ViewController(this, adConfig, this, this).apply {
                    rewardedMode = true
                    setPlayer(this@VastRewardedActivity.player)
                    playbackCallback = videoListener
                    activityCallback = adListener
                }
                contentView!!.visibility = View.VISIBLE

                adUnit?.let { adU ->
                    viewController?.adUnit = adU
                    adU.adCreative?.let {
                        it.icon?.let { icon ->
                            showIcon(icon)
                        }
                    }
                    // Skipping is allowed only when an end card with text exists; null or empty
                    // text keeps skipAllowed false.
                    adU.endCardData?.let {
                        if (!it.text.isNullOrEmpty()) {
                            skipAllowed = adConfig?.skippable ?: false
                        }
                    }
                }
                // Posted to the player view with a 1000 ms delay, so the controller starts on the
                // main thread after onCreate has returned.
                player!!.postDelayed({
                    startAd(this)
                }, 1000)
            } else {
                // ERROR is sent before VIDEO_ERROR, and the progress extra is 0 because nothing
                // has played; finishFlag makes onPause skip its playback work while finishing.
                adEventHandler?.let { handler ->
                    val params = Bundle()
                    handler.onEvent(AdEvent.ERROR)
                    params.putInt("rtbsdk_video_progress", 0)
                    handler.onEvent(AdEvent.VIDEO_ERROR, params)
                }
                finishFlag = true
                finish()
            }
        } catch (error: Exception) {
            logError("Error in onCreate(): ${error.message}")
            adEventHandler?.let { handler ->
                val params = Bundle()
                handler.onEvent(AdEvent.ERROR)
                params.putInt("rtbsdk_video_progress", 0)
                handler.onEvent(AdEvent.VIDEO_ERROR, params)
            }
            finishFlag = true
            finish()
        }
    }

    override fun onDestroy() {
        // Clears the shared flags before super.onDestroy, undoing what onCreate set.
        val state = sdkState!!
        SdkState.isForeground = false
        state.isRunning = false
        super.onDestroy()
        viewController?.let { vc ->
            vc.logDebug("Ad will be destroyed")
            vc.isActive = false
            // Stop video expiration timer
            if (vc.expirationTimer != null) {
                vc.logDebug("Stop schedule expiration")
                vc.expirationTimer?.stop()
                vc.expirationTimer = null
            }

            // Teardown runs in order: the expiration timer, then playback, then the controller
            // release, and only then the video player's own resources.
            vc.stopPlayback()
            vc.onResultCode = 200
            vc.release()
            vc.logDebug("Release ViewControllerVast")

            vc.videoPlayer?.let { player ->
                player.mediaPlayer?.let {
                    // A RuntimeException from releasing the media player is logged and swallowed,
                    // so the remaining cleanup still runs.
                    try {
                        it.release()
                    } catch (exception: RuntimeException) {
                        player.logError("Error releasing Gravite video player")
                    }
                }
                // A player still in INITIAL never began playback, so a notUsed report is sent with
                // the creative's trackingId; adCreative!! throws if the creative is null.
                if (player.state == PlayerState.INITIAL) {
                    AnalyticsReporter.report(
                        player.viewController?.contentActivity,
                        player.adCreative!!.trackingId,
                        "notUsed",
                        player.isRewarded,
                        true
                    )
                }
                player.isReleased = true
                player.skipOverlay?.hide()
                player.skipOverlay = null
                player.closeOverlay?.hide()
                player.closeOverlay = null
                // Both progress bars get the same treatment: their two timers are stopped, then
                // the container and close button are detached and their references dropped.
                player.videoLayout!!.let { videoLayout ->
                    videoLayout.topProgress?.let {
                        it.elapsedTimer?.stop()
                        it.remainingTimer?.stop()
                        it.container?.let { f ->
                            it.removeView(f)
                            it.container = null
                        }
                        it.closeButton?.let { b ->
                            it.removeView(b)
                            it.closeButton!!.setImageDrawable(null)
                            it.closeButton = null
                        }
                    }
                    videoLayout.bottomProgress?.let {
                        it.elapsedTimer?.stop()
                        it.remainingTimer?.stop()
                        it.container?.let { f ->
                            it.removeView(f)
                            it.container = null
                        }
                        it.closeButton?.let { b ->
                            it.removeView(b)
                            it.closeButton!!.setImageDrawable(null)
                            it.closeButton = null
                        }
                    }
                }
                // Clearing these leaves no queued PAUSE or listener attached to the player that
                // was just marked released.
                player.eventListeners.clear()
                player.queuedStates.clear()
                player.viewRegistry!!.unregister(player, player.viewController?.contentActivity)

                // With the reference cleared, any later onPause or onResume skips player work,
                // since both reach the player through vc.videoPlayer?.let.
                vc.videoPlayer = null
            }
            vc.adSessionTracker.stopAdSession()
            videoStarted = false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Back is consumed only when closeable; otherwise false is returned without calling
            // super, so the base onKeyDown back handling does not run.
            KeyEvent.KEYCODE_BACK -> {
                if (closeable) {
                    adEventHandler?.let { handler ->
                        if (!isFinishing) {
                            handler.onEvent(AdEvent.CLOSE)
                        }
                    }
                    finishFlag = true
                    finish()
                    true
                } else {
                    false
                }
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        // When finishFlag is set, all pause handling is skipped and only super.onPause runs.
        if (!finishFlag) {
            // Asserts that sdkState was set in onCreate and throws otherwise; the value itself is
            // not used.
            sdkState!!
            SdkState.isForeground = false
            viewController?.let { vc ->
                if (videoStarted && vc.videoReady) {
                    vc.videoPlayer?.let { videoPlayer ->
                        if (videoPlayer.state == PlayerState.INITIAL) {
                            // Playback has not started yet: queue the pause to run after play
                            synchronized(videoPlayer) {
                                // Appends PAUSE to an existing list under the PLAY key, or creates
                                // a one-element LinkedList; the lock makes the check and the
                                // insert one step for any code that also synchronizes on the
                                // player.
                                if (videoPlayer.queuedStates.containsKey(PlayerState.PLAY)
                                    && videoPlayer.queuedStates[PlayerState.PLAY] != null
                                ) {
                                    videoPlayer.queuedStates[PlayerState.PLAY]?.add(
                                        PlayerState.PAUSE
                                    )
                                } else {
                                    val list: MutableList<PlayerState> = LinkedList()
                                    list.add(PlayerState.PAUSE)
                                    videoPlayer.queuedStates[PlayerState.PLAY] = list
                                }
                            }
                        } else {
                            // Once past INITIAL, the pause state is pushed directly.
                            videoPlayer.pushState(PlayerState.PAUSE)
                        }
                        // pauseAll runs in both cases, after the state has been queued or pushed.
                        videoPlayer.pauseAll()
                    }
                }
                // End-card timers are frozen by storing how long was left; only a running timer
                // (isPaused false) is frozen, so a second pause cannot overwrite the saved value.
                if (hasEndCard) {
                    vc.logDebug("pause End Card Timer")
                    vc.videoPlayer?.let { videoPlayer ->
                        videoPlayer.videoLayout!!.let { videoLayout ->
                            videoLayout.topProgress?.let {
                                if (it.elapsedTimer?.isPaused == false) {
                                    it.elapsedTimer?.apply {
                                        // Example: endTimeMillis 10000 and elapsedRealtime 7500
                                        // store remainingMillis 2500. elapsedRealtime keeps
                                        // counting in deep sleep and ignores wall-clock changes.
                                        remainingMillis =
                                            endTimeMillis - SystemClock.elapsedRealtime()
                                        isPaused = true
                                    }
                                }
                                if (it.remainingTimer?.isPaused == false) {
                                    it.remainingTimer?.apply {
                                        remainingMillis =
                                            endTimeMillis - SystemClock.elapsedRealtime()
                                        isPaused = true
                                    }
                                }
                            }
                            videoLayout.bottomProgress?.let {
                                if (it.elapsedTimer?.isPaused == false) {
                                    it.elapsedTimer?.apply {
                                        remainingMillis =
                                            endTimeMillis - SystemClock.elapsedRealtime()
                                        isPaused = true
                                    }
                                }
                                if (it.remainingTimer?.isPaused == false) {
                                    it.remainingTimer?.apply {
                                        remainingMillis =
                                            endTimeMillis - SystemClock.elapsedRealtime()
                                        isPaused = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        super.onPause()
    }

    override fun onResume() {
        sdkState!!
        // Unlike onPause, the resume work is not gated by finishFlag.
        SdkState.isForeground = true
        super.onResume()
        viewController?.let { vc ->
            if (videoStarted) {
                if (vc.videoReady) {
                    // Resume happens only while the controller is active; onDestroy sets isActive
                    // to false.
                    vc.videoPlayer?.let { videoPlayer ->
                        if (vc.isActive) {
                            videoPlayer.resume()
                        }
                    }
                } else {
                    contentView!!.visibility = View.INVISIBLE
                    vc.showContent()
                }
            }
            if (hasEndCard) {
                vc.logDebug("resume End Card Timer")
                vc.videoPlayer?.let { videoPlayer ->
                    videoPlayer.videoLayout!!.let { videoLayout ->
                        videoLayout.topProgress?.let {
                            // Only timers frozen by onPause (isPaused true) are restarted; timers
                            // that never paused are left alone.
                            if (it.elapsedTimer?.isPaused == true) {
                                it.elapsedTimer?.apply {
                                    val delay = remainingMillis
                                    // The deadline is rebuilt from the saved remainder: with 2500
                                    // ms left and elapsedRealtime 20000, endTimeMillis becomes
                                    // 22500, so time spent paused is not counted.
                                    endTimeMillis = SystemClock.elapsedRealtime() + delay
                                    isPaused = false
                                    // After isPaused is cleared, a message with what = 1 is sent
                                    // to the timer's own handler.
                                    handler.sendMessage(
                                        handler.obtainMessage(1)
                                    )
                                }
                            }

                            if (it.remainingTimer?.isPaused == true) {
                                it.remainingTimer?.apply {
                                    val delay = remainingMillis
                                    endTimeMillis = SystemClock.elapsedRealtime() + delay
                                    isPaused = false
                                    handler.sendMessage(
                                        handler.obtainMessage(1)
                                    )
                                }
                            }
                        }
                        videoLayout.bottomProgress?.let {
                            if (it.elapsedTimer?.isPaused == true) {
                                it.elapsedTimer?.apply {
                                    val delay = remainingMillis
                                    endTimeMillis = SystemClock.elapsedRealtime() + delay
                                    isPaused = false
                                    handler.sendMessage(
                                        handler.obtainMessage(1)
                                    )
                                }
                            }

                            if (it.remainingTimer?.isPaused == true) {
                                it.remainingTimer?.apply {
                                    val delay = remainingMillis
                                    endTimeMillis = SystemClock.elapsedRealtime() + delay
                                    isPaused = false
                                    handler.sendMessage(
                                        handler.obtainMessage(1)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val INITIAL_VALUE = 0

        @JvmStatic
        fun startAd(activity: VastRewardedActivity) {
            // Throws if viewController is null; onCreate posts this only after the controller has
            // been assigned.
            activity.viewController!!.start()
        }
    }

    /**
     * Created during construction with this activity, before onCreate passes it to the controller
     * as its playback callback.
     */
    val videoListener = PlaybackCallback(this)

    /**
     * Also created during construction, and handed to the controller in onCreate as its activity
     * callback.
     */
    val adListener = ActivityCallback(this)
}
