/*
 * Loads one fullscreen ad through a bid request and shows it either through a matching DSP adapter
 * or through the SDK's own fullscreen activity. load gathers signals from the adapters, and the
 * bid requester's callback then stores the response and hands its markup to the adapter whose
 * bidder name matches; with no match, it reports the bid straight to the delegate. Adapter events
 * come back through dspAdDelegate and are forwarded to the public delegate. show uses the adapter
 * that reported a loaded ad, or else starts the built-in activity with the stored markup and
 * registers a receiver for click and finish broadcasts. The fields bidResponse and
 * loadedDspAdapter are shared by all these paths and decide whether load and show may proceed.
 */
package com.melnoto.sdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.melnoto.sdk.request.BannerLoadCallback
import com.melnoto.sdk.request.RTBBidRequester
import com.melnoto.sdk.response.BannerResponse
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SdkInitializer
import com.melnoto.sdk.internal.adformats.fullscreen.RTBFullscreenActivity
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPInterstitialDelegate
import com.melnoto.sdk.protocols.RTBDSPInterstitialProtocol

class RTBFullscreenAd(
    context: Context
) {
    companion object {
        private fun getTag(): String = "RTBFullscreenAd"

        /**
         * Unregisters the receiver from the activity it was registered on in showFullscreen. A
         * repeated unregister throws IllegalArgumentException, which is logged and ignored. Both
         * fields are cleared in every case, so broadcasts that arrive later are dropped by
         * onReceive's null check.
         */
        private fun tryUnregisterReceiver(ad: RTBFullscreenAd) {
            try {
                ad.broadcastReceiver?.let { ad.activity?.unregisterReceiver(it) }
            } catch (exc: IllegalArgumentException) {
                Logger.logd(ad.logTag) { "Broadcast receiver already unregistered!" }
            }
            ad.activity = null
            ad.broadcastReceiver = null
        }
    }

    private val logTag = LogTag { getTag() }
    private val bidRequester = RTBBidRequester()
    /**
     * Delegate callbacks and adapter rendering triggered from the bid callback are posted here so
     * they run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val signalCollector = RTBDSPSignalCollector()

    private val networkName: String
        get() = "Gravite"

    private var activity: Activity? = null

    var delegate: RTBFullscreenDelegate? = null

    /**
     * Set this before load(), since both signal collection and bidder matching read this list;
     * each adapter assigned here reports its events to dspAdDelegate.
     */
    var dspAdapters: List<RTBDSPInterstitialProtocol>? = null
        set(value) {
            field = value
            value?.forEach { dspAdapter ->
                dspAdapter.setAdDelegate(dspAdDelegate)
            }
        }
    private var broadcastReceiver: FullscreenBroadcastReceiver? = null
    private var bidResponse: BannerResponse? = null
    private var loadedDspAdapter: RTBDSPInterstitialProtocol? = null
    /**
     * Copied from the configuration on each load and passed to the fullscreen activity when the
     * built-in path shows the ad.
     */
    private var forceCloseButtonForMraid: Boolean = false

    /**
     * Receives events from whichever adapter rendered the creative and forwards each one to
     * delegate with that adapter's network name.
     */
    private val dspAdDelegate: RTBDSPInterstitialDelegate =
        object : RTBDSPInterstitialDelegate {
            override fun dspAdViewDidReceiveAd(ad: RTBDSPInterstitialProtocol, networkName: String) {
                // The bid info is built from the stored response; if that response has already
                // been cleared, cpm falls back to 0.0 and the bidder name to an empty string.
                val adInfo = RTBBidInfo(
                    cpm = bidResponse?.price ?: 0.0f,
                    bidderName = bidResponse?.bidderName ?: "",
                    bidderNetworkName = bidResponse?.bidderNetworkName,
                    lurlCurrencyUnitsMicrosCpm = bidResponse?.lurlCurrencyUnitsMicrosCpm
                )
                Logger.logd(logTag) { "ad loaded for DSP adapter with name: $networkName and bid info: $adInfo" }
                // Recording the adapter here is what makes show() route through it rather than
                // through the built-in activity.
                loadedDspAdapter = ad
                delegate?.fullscreenAdDidReceiveAd(adView = this@RTBFullscreenAd, fullscreenInfo = adInfo, networkName = networkName)
            }

            override fun dspAdViewDidFailToReceiveAd(ad: RTBDSPInterstitialProtocol, errorMessage: String, networkName: String) {
                Logger.logd(logTag) { "error: $errorMessage - for DSP adapter with name: $networkName" }
                // Nothing can be shown, so the response is dropped and load() can be called again.
                bidResponse = null
                delegate?.fullscreenAdDidFailToReceiveAd(adView = this@RTBFullscreenAd, errorMessage = errorMessage, networkName = networkName)
            }

            override fun dspAdViewDidPauseForAd(ad: RTBDSPInterstitialProtocol, networkName: String) {
                Logger.logd(logTag) { "for DSP adapter with name: $networkName" }
                delegate?.fullscreenAdDidPauseForAd(adView = this@RTBFullscreenAd, networkName = networkName)
            }

            override fun dspAdViewDidResumeAfterAd(ad: RTBDSPInterstitialProtocol, networkName: String) {
                Logger.logd(logTag) { "for DSP adapter with name: $networkName" }
                delegate?.fullscreenAdDidResumeAfterAd(adView = this@RTBFullscreenAd, networkName = networkName)
            }

            override fun dspAdViewDidRecordClick(ad: RTBDSPInterstitialProtocol, networkName: String) {
                Logger.logd(logTag) { "for DSP adapter with name: $networkName" }
                delegate?.fullscreenAdDidRecordClick(adView = this@RTBFullscreenAd, networkName = networkName)
            }
        }

    init {
        SdkInitializer.initialize(context.applicationContext)
        bidRequester.callback = object : BannerLoadCallback {
            override fun requestDidSuccess(response: BannerResponse) {
                Logger.logd(logTag) { "Ad request success!" }
                // The auction price macro in the markup is replaced by the clearing price, so a
                // price of 1.25 turns ${AUCTION_PRICE} into 1.25.
                response.adMarkup = response.adMarkup.replace("\${AUCTION_PRICE}", response.price.toString())
                bidResponse = response
                // Drops any adapter left from an earlier load, so show() cannot use a stale one
                // before the new adapter reports a loaded ad.
                loadedDspAdapter = null
                // The first adapter whose bidder name equals the response's bidder is chosen; with
                // no list or no match, the markup is kept for the built-in activity.
                val dspAdapter = dspAdapters?.firstOrNull { it.getBidderName() == response.bidderName }
                if (dspAdapter != null) {
                    Logger.logd(logTag) { "Will pass the ad to ${response.bidderName}" }
                    // The bidder extra gets the same price substitution and is sent to the adapter
                    // together with the bidder payload.
                    val lurlCurrencyMicrosExtra = response.bidderExtra?.replace("\${AUCTION_PRICE}", response.price.toString())
                    mainHandler.post { renderAdCreative(dspAdapter, response, lurlCurrencyMicrosExtra) }
                } else {
                    val adInfo = RTBBidInfo(
                        cpm = response.price,
                        bidderName = response.bidderName ?: "",
                        bidderNetworkName = response.bidderNetworkName,
                        lurlCurrencyUnitsMicrosCpm = response.lurlCurrencyUnitsMicrosCpm
                    )
                    // No adapter is involved, so the ad counts as received at once and is reported
                    // under this class's own network name.
                    mainHandler.post { notifyAdReceived(this@RTBFullscreenAd, adInfo) }
                }
            }

            override fun requestDidFail(errorMessage: String) {
                Logger.logd(logTag) { "Failure: $errorMessage" }
                // Clearing both fields lets load() run again after a failed request.
                bidResponse = null
                loadedDspAdapter = null
                mainHandler.post { notifyAdFailed(this@RTBFullscreenAd, errorMessage) }
            }

            private fun notifyAdReceived(ad: RTBFullscreenAd, bidInfo: RTBBidInfo) {
                ad.delegate?.fullscreenAdDidReceiveAd(
                    adView = ad,
                    fullscreenInfo = bidInfo,
                    networkName = ad.networkName
                )
            }

            private fun notifyAdFailed(ad: RTBFullscreenAd, errorMessage: String) {
                ad.delegate?.fullscreenAdDidFailToReceiveAd(adView = ad, errorMessage = errorMessage, networkName = ad.networkName)
            }

            private fun renderAdCreative(
                dspAdapter: RTBDSPInterstitialProtocol,
                bannerResponse: BannerResponse,
                lurlCurrencyMicrosExtra: String?
            ) {
                val bidderExtraInfo = RTBBidderExtraInfo(bannerResponse.bidderPayload, lurlCurrencyMicrosExtra)
                dspAdapter.renderCreative(bannerResponse.adMarkup, bidderExtraInfo)
            }
        }
    }

    /**
     * Request ad.
     */
    fun load(configuration: RTBFullscreenRequestConfiguration): Boolean {
        // Only one response is held at a time, so a second load is refused until show() consumes
        // it or the request or the matched DSP adapter fails.
        if (bidResponse != null) {
            Logger.loge(logTag) { "Cannot load a new ad when ad is already loaded, to present the ad call show(activity) method." }
            return false
        }
        Logger.logd(logTag) { "Will load with placementId: ${configuration.placementId}, for appId: ${configuration.bundleId}" }
        forceCloseButtonForMraid = configuration.forceCloseButtonForMraid
        // The bid request is sent only from the collector's callback, once signals are ready, so
        // returning true means loading has begun, not that an ad has arrived.
        signalCollector.collectSignal(dspAdapters) { signals, _ ->
            bidRequester.load(configuration, signals)
        }
        return true
    }

    /**
     * Present this fullscreen ad.
     * @param activity Activity from which will be presented.
     */
    fun show(activity: Activity): Boolean {
        // A bid matched to a DSP adapter that reported a loaded ad is shown by that adapter, and
        // is used up by it as by showFullscreen; otherwise the markup is shown in the SDK's own
        // fullscreen activity.
        return loadedDspAdapter?.show(activity)?.also {
            // Runs for any non-null result from the adapter, true or false, so the bid is used up
            // even if the adapter could not present it.
            bidResponse = null
            loadedDspAdapter = null
        } ?: showFullscreen(activity)
    }

    private fun showFullscreen(activity: Activity): Boolean {
        // A null response means nothing was loaded, or the ad has already been shown.
        val response = this.bidResponse ?: run {
            Logger.logd(logTag) { "Cannot show fullscreen, ad not loaded" }
            return false
        }
        // The receiver keeps a reference to this ad and is registered on the presenting activity,
        // which tryUnregisterReceiver later uses to detach it.
        broadcastReceiver = FullscreenBroadcastReceiver(this)
        val filter = IntentFilter().apply {
            addAction("MRAID_AD_CLICKED")
            addAction("MRAID_FULLSCREEN_ACTIVITY_FINISH")
        }
        // From API 33, registering requires an export flag; RECEIVER_NOT_EXPORTED keeps other apps
        // from sending these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(broadcastReceiver, filter)
        }
        this.activity = activity
        val mraidFullscreenIntent = Intent(this.activity, RTBFullscreenActivity::class.java)
        // The markup reaches the activity through a static field rather than an intent extra, so
        // only the most recently shown page content is available to it.
        RTBFullscreenActivity.pageContent = response.adMarkup
        mraidFullscreenIntent.putExtra("Close_button_delay", response.closeButtonDelay)
        mraidFullscreenIntent.putExtra("Force_native_close_button", forceCloseButtonForMraid)
        this.activity?.startActivity(mraidFullscreenIntent)
        // The pause event is posted after startActivity has been called, so the delegate hears of
        // it on the main looper.
        mainHandler.post { notifyPauseForAd(this) }
        // Clearing the response here lets a new load() start while this ad is still on screen.
        bidResponse = null
        return true
    }

    private fun notifyPauseForAd(ad: RTBFullscreenAd) {
        ad.delegate?.fullscreenAdDidPauseForAd(
            adView = ad,
            networkName = "Gravite"
        )
    }

    /**
     * Turns the activity's click and finish broadcasts into delegate callbacks for the ad it was
     * created for.
     */
    private class FullscreenBroadcastReceiver(private val ad: RTBFullscreenAd) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that arrive after tryUnregisterReceiver has cleared the ad's receiver
            // field are ignored.
            if (ad.broadcastReceiver == null || intent.action == null) {
                return
            }
            when (intent.action) {
                "MRAID_AD_CLICKED" -> ad.mainHandler.post { notifyRecordClick(ad) }
                "MRAID_FULLSCREEN_ACTIVITY_FINISH" -> {
                    // The receiver is unregistered before the delegate is told the app has
                    // resumed, so a repeated finish broadcast cannot report a second resume.
                    tryUnregisterReceiver(ad)
                    ad.delegate?.fullscreenAdDidResumeAfterAd(
                        adView = ad,
                        networkName = ad.networkName
                    )
                }
            }
        }

        private fun notifyRecordClick(ad: RTBFullscreenAd) {
            ad.delegate?.fullscreenAdDidRecordClick(
                adView = ad,
                networkName = ad.networkName
            )
        }
    }
}
