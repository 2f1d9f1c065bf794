/*
 * Runs the on-screen part of a VAST rewarded ad. ViewController puts a VideoPlayer into the host's
 * content view, and start, showContent and stopPlayback act only through that player, so setPlayer
 * has to run first. VideoPlayer prepares a MediaPlayer asynchronously. A 200 ms runnable on the
 * main looper then updates the bars, fires each quartile tracker once and shows the skip button.
 * Completion or skip hands control back to showEndCard, which puts up the end card and, after a
 * CountdownTimer, the close button. ViewRegistry holds every player built, so pauseAll reaches the
 * players of any controller.
 */
package com.melnoto.sdk.rewarded

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.melnoto.sdk.internal.vast.rewarded.activity.VastRewardedActivity
import com.melnoto.sdk.request.Trackers
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import java.util.LinkedList

/**
 * Runs one VAST ad in its activity: plays the cached video in the player view, fires the VAST
 * trackers, and after the video shows the end card (or the close button).
 */
class ViewController(
    private val host: BaseAdActivity,
    val adConfig: AdConfig?,
    val contentActivity: Activity,
    private val context: Context
) {
    private val logTag = LogTag { "ViewController" }
    var rewardedMode = false
    /**
     * The setter adds the callback only to the player that exists at that moment. If it is set
     * before setPlayer it is never added, since a new VideoPlayer starts with an empty listener
     * list. Setting it again adds the new callback beside the old one.
     */
    var playbackCallback: PlaybackCallback? = null
        set(value) {
            field = value
            value?.let { videoPlayer?.eventListeners?.add(it) }
        }
    var activityCallback: ActivityCallback? = null
    var adUnit: AdUnit? = null
    var isActive = true
    var expirationTimer: CountdownTimer? = null
    var onResultCode = 0
    var videoPlayer: VideoPlayer? = null
    val adSessionTracker = AdSessionTracker()
    /**
     * True only after the MediaPlayer's prepared listener has run, so it is false before setPlayer
     * and before play.
     */
    val videoReady: Boolean get() = videoPlayer?.prepared == true

    /**
     * A null adView leaves the controller without a player. host.contentView is cast to ViewGroup
     * unchecked, so it must be one. VideoPlayer's init adds its layout to adView and registers the
     * player in ViewRegistry.
     */
    fun setPlayer(adView: AdView?) {
        adView ?: return
        (host.contentView as ViewGroup).addView(adView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoPlayer = VideoPlayer(this, adView, context)
    }

    /** Starts the video. */
    fun start() {
        val unit = adUnit ?: return
        if (adConfig?.omidEnabled == true) adSessionTracker.startAdSession()
        videoPlayer?.play(unit.videoFilePath, adConfig?.muteOnStart == true)
    }

    fun showContent() {
        host.contentView?.visibility = View.VISIBLE
        // resume acts only on a paused player, so a completed or failed video stays as it is.
        videoPlayer?.takeIf { isActive }?.resume()
    }

    fun stopPlayback() {
        videoPlayer?.mediaPlayer?.takeIf { videoPlayer?.state == PlayerState.PLAY }?.stop()
    }

    fun release() {
        // Closed by the user (an ad that failed is not closeable).
        if (host.closeable) Trackers.fire(adUnit?.adCreative?.tracking?.get("close").orEmpty())
        // The controller is marked inactive before the views go, so a later showContent cannot
        // resume the player; stopProgress ends the 200 ms tick loop.
        isActive = false
        videoPlayer?.stopProgress()
        (host.contentView as? ViewGroup)?.removeAllViews()
    }

    fun logDebug(message: String) = Logger.logd(logTag) { message }

    /** A tap on the video or the end card: click trackers, then the landing page. */
    internal fun click(url: String?, trackers: List<String>) {
        // Trackers fire first, and the callback is told even when url is null; only opening the
        // landing page needs a url.
        Trackers.fire(trackers)
        activityCallback?.onClick()
        url?.let { Trackers.open(contentActivity, it) }
    }

    /** The video is over: the end card, if any, with its close countdown; else the close button. */
    internal fun showEndCard(player: VideoPlayer) {
        val unit = adUnit
        val card = unit?.endCardData
        val image = unit?.endCardFilePath
        val layout = player.videoLayout ?: return
        // Both the end card's data and its cached image are needed; if either is missing, the
        // close button shows at once with no countdown.
        if (card == null || image == null) {
            player.closeOverlay?.show()
            return
        }
        host.hasEndCard = true
        val view = ImageView(context).apply {
            setBackgroundColor(Color.BLACK)
            setImageBitmap(android.graphics.BitmapFactory.decodeFile(image))
            contentDescription = card.text
            setOnClickListener { click(card.clickThroughUrl, emptyList()) }
        }
        // Above the video (a surface clears what lies under it, and takes the taps), under the bars.
        layout.addView(view, 1, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // With no top bar there is no countdown, and this path never shows the close button.
        layout.topProgress?.let { top ->
            top.remainingTimer = CountdownTimer(END_CARD_CLOSE_MILLIS, { left -> top.label.text = "${(left + 999) / 1000}" }) {
                player.closeOverlay?.show()
            }.also { it.start() }
        }
    }

    companion object {
        const val END_CARD_CLOSE_MILLIS = 3000L
    }
}

/** The OM measurement session of a shown ad (started when the creative lists OM vendors). */
class AdSessionTracker {
    var active = false
        private set

    fun startAdSession() {
        active = true
    }

    fun stopAdSession() {
        active = false
    }
}

/** Counts down to [endTimeMillis] on the main thread; message 1 is a tick. */
class CountdownTimer(durationMillis: Long, private val onTick: (Long) -> Unit, private val onFinish: () -> Unit) {
    /**
     * The end is fixed when the timer is built, not when start runs, so a timer started late ticks
     * for less time.
     */
    var endTimeMillis = SystemClock.elapsedRealtime() + durationMillis
    /**
     * This class never changes either value. The tick loop reads only endTimeMillis, and a tick
     * that arrives while isPaused is dropped without being rescheduled, so after clearing it,
     * start must be called again for ticks to go on.
     */
    var remainingMillis = durationMillis
    var isPaused = false
    private var stopped = false
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (stopped || isPaused || msg.what != 1) return
            val left = endTimeMillis - SystemClock.elapsedRealtime()
            if (left <= 0) {
                stopped = true
                onFinish()
            } else {
                onTick(left)
                // The next tick comes after min(left, 250) ms: with 600 ms left it waits 250, with
                // 100 left it waits 100, so the last tick lands on the end time.
                sendMessageDelayed(obtainMessage(1), minOf(left, 250L))
            }
        }
    }

    fun start() {
        // The first tick is immediate, so onTick gets nearly the full duration at once; each
        // further call starts another chain of ticks.
        handler.sendMessage(handler.obtainMessage(1))
    }

    fun stop() {
        stopped = true
        handler.removeMessages(1)
    }
}

/** A control that shows over the video. */
class Overlay(private val view: View) {
    fun show() {
        view.visibility = View.VISIBLE
    }

    fun hide() {
        view.visibility = View.GONE
    }
}

/** A bar over or under the video: a label or progress in [container], and a close button. */
class ProgressLayout(context: Context, top: Boolean) : FrameLayout(context) {
    val label = TextView(context).apply { setTextColor(Color.WHITE) }
    val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    var container: FrameLayout? = FrameLayout(context).apply { addView(if (top) label else bar) }
    var closeButton: ImageView? = null
    var elapsedTimer: CountdownTimer? = null
    var remainingTimer: CountdownTimer? = null

    init {
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        if (top) {
            closeButton = ImageView(context).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                contentDescription = "Close"
                visibility = View.GONE
            }
            addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END))
        }
    }
}

/** The player's views: the video surface with a top and a bottom bar. */
class VideoLayout(context: Context) : FrameLayout(context) {
    val surface = SurfaceView(context)
    var topProgress: ProgressLayout? = ProgressLayout(context, true)
    var bottomProgress: ProgressLayout? = ProgressLayout(context, false)

    init {
        // Children are added in drawing order with the surface at index 0, so showEndCard's insert
        // at index 1 lands above the video and below both bars.
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(topProgress, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(bottomProgress, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}

/** The players on screen, so that all can be paused together. */
object ViewRegistry {
    private val players = mutableSetOf<VideoPlayer>()

    fun register(player: VideoPlayer) {
        players.add(player)
    }

    fun unregister(player: VideoPlayer, activity: Activity?) {
        players.remove(player)
    }

    fun pauseAll() = players.forEach { it.pushState(PlayerState.PAUSE) }
}

/**
 * Plays the cached video with a MediaPlayer: VAST start, quartile and complete trackers, the
 * remaining time, skip after the skip offset, a tap as a click.
 */
class VideoPlayer(val viewController: ViewController?, adView: AdView, context: Context) {
    private val logTag = LogTag { "VideoPlayer" }
    var mediaPlayer: MediaPlayer? = null
    var state = PlayerState.INITIAL
    var prepared = false
    var isReleased = false
    val isRewarded: Boolean get() = viewController?.rewardedMode == true
    val adCreative: AdCreative? get() = viewController?.adUnit?.adCreative
    var videoLayout: VideoLayout? = VideoLayout(context)
    var skipOverlay: Overlay? = null
    var closeOverlay: Overlay? = null
    val eventListeners = mutableListOf<PlaybackCallback>()
    /**
     * Holds states asked for, by key. Only the PLAY entry is read, by the prepared listener, which
     * removes it and pushes its states once.
     */
    val queuedStates = mutableMapOf<PlayerState, MutableList<PlayerState>>()
    val viewRegistry: ViewRegistry? = ViewRegistry
    private val fired = mutableSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())
    private val progress = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, 200)
        }
    }

    init {
        val layout = videoLayout!!
        adView.addView(layout)
        layout.surface.setOnClickListener { viewController?.click(adCreative?.clickThrough, adCreative?.clickTrackers.orEmpty()) }
        closeOverlay = layout.topProgress?.closeButton?.let { button ->
            button.setOnClickListener { viewController?.activityCallback?.onClose() }
            Overlay(button)
        }
        val skip = Button(context).apply {
            text = "Skip"
            visibility = View.GONE
            setOnClickListener { skip() }
        }
        layout.addView(skip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        skipOverlay = Overlay(skip)
        layout.surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer?.setDisplay(holder)
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        viewRegistry?.register(this)
    }

    fun play(path: String, muted: Boolean) {
        val player = MediaPlayer()
        mediaPlayer = player
        // The surface may be there already: surfaceCreated hands on only a later one.
        videoLayout?.surface?.holder?.takeIf { it.surface?.isValid == true }?.let { player.setDisplay(it) }
        player.setOnPreparedListener {
            prepared = true
            val volume = if (muted) 0f else 1f
            it.setVolume(volume, volume)
            pushState(PlayerState.PLAY)
            adCreative?.let { ad -> Trackers.fire(ad.impressions + ad.tracking["start"].orEmpty()) }
            eventListeners.forEach { it.onStarted() }
            // What was asked for while the video was still preparing.
            queuedStates.remove(PlayerState.PLAY)?.forEach { pushState(it) }
        }
        player.setOnCompletionListener { complete() }
        player.setOnErrorListener { _, what, extra ->
            fail("media error $what/$extra")
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and complete() does not run after fail.
            true
        }
        // setDataSource fails on a bad path and prepareAsync on a wrong state; either goes to
        // fail, which reports progress 0 since nothing is prepared yet.
        try {
            player.setDataSource(path)
            player.prepareAsync()
        } catch (e: Exception) {
            fail(e.message)
        }
    }

    fun pushState(next: PlayerState) {
        val player = mediaPlayer ?: return
        when (next) {
            PlayerState.PLAY -> {
                player.start()
                handler.post(progress)
            }
            // PAUSE applies only to a playing video; otherwise it returns early, so a completed,
            // skipped or failed video keeps its state. Other states are recorded with no player
            // call.
            PlayerState.PAUSE -> if (state == PlayerState.PLAY) {
                player.pause()
                stopProgress()
            } else return
            else -> {}
        }
        state = next
    }

    fun pauseAll() {
        viewRegistry?.pauseAll()
    }

    fun resume() {
        if (state == PlayerState.PAUSE) pushState(PlayerState.PLAY)
    }

    fun stopProgress() {
        handler.removeCallbacks(progress)
    }

    fun logError(message: String) = Logger.loge(logTag) { message }

    /**
     * Whole percent, rounded down: 7500 ms of 30000 gives 25. It is 0 before preparing and while
     * the duration is unknown.
     */
    val progressPercentage: Int
        get() = mediaPlayer?.takeIf { prepared && it.duration > 0 }?.let { it.currentPosition * 100 / it.duration } ?: 0

    private fun tick() {
        val player = mediaPlayer ?: return
        if (!prepared || state != PlayerState.PLAY) return
        val percent = progressPercentage
        videoLayout?.bottomProgress?.bar?.progress = percent
        videoLayout?.topProgress?.label?.text = "${(player.duration - player.currentPosition + 999) / 1000}"
        // fired.add returns false after the first time, so each quartile fires once; a jump from
        // 20 to 80 percent fires all three in one tick, in order.
        listOf(25 to "firstQuartile", 50 to "midpoint", 75 to "thirdQuartile").forEach { (at, event) ->
            if (percent >= at && fired.add(event)) Trackers.fire(adCreative?.tracking?.get(event).orEmpty())
        }
        val skipAt = adCreative?.skipOffset ?: 0
        // The skip button shows only in a VastRewardedActivity that allows skipping, with a skip
        // offset above 0 seconds, once the position reaches it: an offset of 5 shows it from 5000
        // ms.
        if ((viewController?.contentActivity as? VastRewardedActivity)?.skipAllowed == true && skipAt > 0 && player.currentPosition >= skipAt * 1000) skipOverlay?.show()
    }

    private fun complete() {
        stopProgress()
        state = PlayerState.COMPLETE
        videoLayout?.bottomProgress?.bar?.progress = 100
        Trackers.fire(adCreative?.tracking?.get("complete").orEmpty())
        eventListeners.forEach { it.onCompleted() }
        viewController?.showEndCard(this)
    }

    private fun skip() {
        // Setting COMPLETE keeps tick and PAUSE from acting on the stopped player. A skip is
        // reported to the activity callback, not to eventListeners.
        stopProgress()
        mediaPlayer?.stop()
        state = PlayerState.COMPLETE
        skipOverlay?.hide()
        Trackers.fire(adCreative?.tracking?.get("skip").orEmpty())
        viewController?.activityCallback?.onSkip()
        viewController?.showEndCard(this)
    }

    private fun fail(message: String?) {
        logError("Video failed: $message")
        stopProgress()
        // Read before the state changes, while prepared is still true: an error at 12 s of a 40 s
        // video reports 30. fail shows neither the end card nor the close button.
        val percent = progressPercentage
        state = PlayerState.ERROR
        Trackers.fire(adCreative?.errors.orEmpty())
        eventListeners.forEach { it.onError(percent) }
    }
}
