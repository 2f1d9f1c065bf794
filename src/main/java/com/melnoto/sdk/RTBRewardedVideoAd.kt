/*
 * Loads and shows a rewarded video ad won through a real-time bid. load() collects signals from
 * any DSP adapters and sends a bid request, and the result arrives at requestDelegate. That
 * callback either hands the winning markup to the adapter whose bidderName matches, or caches the
 * video locally and prepares a RewardedPresenter. show() plays the adapter's ad if one reported
 * itself loaded, and otherwise presents the cached unit through the presenter. The fields
 * response, presenter, pendingAd and dspAd hold one ad at a time, and delegate events are either
 * posted through mainHandler or called on the thread that raised them.
 */
package com.melnoto.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melnoto.sdk.rewarded.ScreenSize
import com.melnoto.sdk.rewarded.AdCreative
import com.melnoto.sdk.rewarded.AdLoader
import com.melnoto.sdk.rewarded.AdConfig
import com.melnoto.sdk.rewarded.EndCardData
import com.melnoto.sdk.rewarded.RewardedPresenter
import com.melnoto.sdk.rewarded.RewardedPresenterListener
import com.melnoto.sdk.rewarded.BaseAdActivity
import com.melnoto.sdk.request.BannerLoadCallback
import com.melnoto.sdk.request.RewardedBidRequester
import com.melnoto.sdk.response.BannerResponse
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SdkInitializer
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoDelegate
import com.melnoto.sdk.protocols.RTBDSPRewardedVideoProtocol
import com.melnoto.sdk.rewarded.VideoListener
import com.melnoto.sdk.rewarded.AdContainer
import com.melnoto.sdk.rewarded.AdResponseHandler
import com.melnoto.sdk.rewarded.AdUnit
import com.melnoto.sdk.rewarded.CacheListener

/**
 * One instance handles one ad at a time; after a close or failure the same instance can load
 * again.
 */
public class RTBRewardedVideoAd(context: Context) {
    private val logTag: LogTag = LogTag { "RTBRewardedVideoAd" }
    /**
     * Posts delegate callbacks and adapter rendering to the main thread, whatever thread the bid
     * or cache result arrives on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bidRequester = RewardedBidRequester()
    private val signalCollector = RTBDSPSignalCollector()

    /**
     * Fixed network name passed with every delegate event that this class raises itself; adapter
     * events carry the adapter's own name instead.
     */
    private val networkName: String = "Gravite"

    /**
     * Copied from the configuration in load() and applied to the AdConfig only once the bid
     * succeeds, so a later load overrides it for the next ad.
     */
    private var muteOnStart: Boolean = false
    private var response: BannerResponse? = null
    private var presenter: RewardedPresenter? = null
    /**
     * Cached video unit built in onCacheSuccess, handed to BaseAdActivity in show().
     */
    private var pendingAd: AdUnit? = null

    public var delegate: RTBRewardedVideoDelegate? = null
    /**
     * The setter gives each adapter the shared dspDelegate, so the adapter's load, show and reward
     * events come back through this class. Adapters assigned here are also the ones asked for
     * signals in load().
     */
    public var dspAdapters: List<RTBDSPRewardedVideoProtocol>? = null
        set(value) {
            field = value
            value?.forEach { it.adDelegate = dspDelegate }
        }
    /**
     * Set only when an adapter reports a loaded ad; while it is non-null, show() goes to the
     * adapter and skips the presenter.
     */
    private var dspAd: RTBDSPRewardedVideoProtocol? = null

    /**
     * Returns true as soon as the request is started, not when an ad is ready; readiness is
     * reported later through rewardedVideoAdDidReceiveAd or rewardedVideoAdDidFailToReceiveAd.
     */
    public fun load(configuration: RTBRewardedVideoRequestConfiguration): Boolean {
        // A non-null response means a bid is already held. clearAd resets it on close, finish,
        // dismiss, skip, error and failure (a DSP adapter's too), which allows another load.
        if (response != null) {
            Logger.log(Log.ERROR, logTag) { "Cannot load a new ad when ad is already loaded, to present the ad call show(activity) method." }
            return false
        }
        Logger.log(Log.DEBUG, logTag) { "Will load with placementId: ${configuration.placementId}, for appId: ${configuration.bundleId}" }
        muteOnStart = configuration.muteOnStart
        // The bid request waits for signal collection to finish, and the collector's second
        // callback value is not used.
        signalCollector.collectSignal(dspAdapters) { signals, _ ->
            bidRequester.requestBid(configuration, signals)
        }
        return true
    }

    public fun show(activity: Activity): Boolean {
        if (dspAd != null) {
            // If the adapter returns null from show, this returns false.
            return dspAd?.show(activity) ?: false
        }
        if (response == null) {
            Logger.log(Log.DEBUG, logTag) { "Cannot show rewarded video, ad not loaded" }
            return false
        }
        presenter?.let {
            if (it.ready) {
                // BaseAdActivity reads the cached unit from its pendingAd property, so it is set
                // before present() starts the activity.
                BaseAdActivity.pendingAd = pendingAd
                if (it.decorator != null && it.ready) {
                    // An expired ad is torn down and reported by the presenter instead of being shown
                    if (it.checkForExpiration()) return false
                    it.decorator!!.present()
                } else {
                    Logger.log(Log.ERROR, it.logTag) { "Can't display ad. Rewarded ad not ready." }
                    return false
                }
                // The pause event is posted only after present() returns, and only on this path;
                // adapter pauses arrive through dspDelegate.
                mainHandler.post { delegate?.rewardedVideoAdDidPauseForAd(this@RTBRewardedVideoAd, networkName) }
                return true
            }
        }
        return false
    }

    /**
     * Leaves dspAd untouched, so the failure and close paths that use an adapter also set dspAd to
     * null themselves.
     */
    private fun clearAd() {
        response = null
        presenter = null
        pendingAd = null
    }

    private val requestDelegate = object : BannerLoadCallback {
        override fun requestDidSuccess(response: BannerResponse) {
            Logger.log(Log.DEBUG, logTag) { "Ad request success!" }
            // Fills the price placeholder with the winning price, matching case exactly. For
            // example, a price of 1.5 turns every placeholder in the markup into "1.5".
            response.markup = response.markup.replace(REPLACE_BUYER_PRICE, response.price.toString(), false)
            this@RTBRewardedVideoAd.response = response
            // Drops any adapter from an earlier bid, so show() does not go to it for this
            // response.
            dspAd = null
            // If a configured adapter's bidderName matches the winner, the adapter renders on the
            // main thread and local caching is skipped. The response is still kept, so load()
            // stays blocked until the adapter fails or its ad is closed.
            dspAdapters?.firstOrNull { it.bidderName == response.bidderName }?.let {
                Logger.log(Log.DEBUG, logTag) { "Will pass the ad to ${response.bidderName}" }
                val extraInfo = response.extraInfo?.replace(REPLACE_BUYER_PRICE, response.price.toString(), false)
                mainHandler.post { renderAd(it, response, extraInfo) }
                return
            }

            val rewardedListener = object: RewardedPresenterListener {
                override fun onRewardedLoaded() {
                    Logger.log(Log.VERBOSE, logTag) { "onRewardedLoaded" }
                }
                override fun onRewardedOpened() {
                    Logger.log(Log.VERBOSE, logTag) { "onRewardedOpened" }
                }
                override fun onRewardedClick() {
                    Logger.log(Log.VERBOSE, logTag) { "onRewardedClick" }
                    delegate?.rewardedVideoAdDidRecordClick(this@RTBRewardedVideoAd, networkName)
                }
                // Closing frees the instance for a new load before the app hears that the ad has
                // ended.
                override fun onRewardedClosed() {
                    Logger.log(Log.VERBOSE, logTag) { "onRewardedClosed" }
                    clearAd()
                    delegate?.rewardedVideoAdDidResumeAfterAd(this@RTBRewardedVideoAd, networkName)
                }
                override fun onRewardedLoadFailed(error: Throwable?) {
                    Logger.log(Log.VERBOSE, logTag) { "onRewardedLoadFailed" }
                    clearAd()
                    delegate?.rewardedVideoAdDidFailToReceiveAd(this@RTBRewardedVideoAd, "Error: ${error?.message}", networkName)
                }
                override fun onReward() {
                    Logger.log(Log.VERBOSE, logTag) { "onReward" }
                    delegate?.rewardedVideoAdDidReceiveReward(this@RTBRewardedVideoAd, networkName)
                }
            }

            presenter = RewardedPresenter(context = context, listener = rewardedListener)
            presenter?.videoListener = object : VideoListener {
                override fun onVideoStarted() {
                    Logger.log(Log.VERBOSE, logTag) { "onVideoStarted" }
                }
                // Every way the video can end clears the held ad, so load() is allowed again even
                // if onRewardedClosed never fires.
                override fun onVideoFinished() {
                    Logger.log(Log.VERBOSE, logTag) { "onVideoFinished" }
                    clearAd()
                }
                override fun onVideoDismissed(progressPercentage: Int) {
                    Logger.log(Log.VERBOSE, logTag) { "onVideoDismissed" }
                    clearAd()
                }
                override fun onVideoSkipped() {
                    Logger.log(Log.VERBOSE, logTag) { "onVideoSkipped" }
                    clearAd()
                }
                override fun onVideoError(progressPercentage: Int) {
                    Logger.log(Log.WARN, logTag) { "onVideoError" }
                    clearAd()
                }
            }

            val ad = response.markup
            val config = AdConfig(ad)
            config.muteOnStart = muteOnStart
            val container = AdContainer()
            val cacheListener = object : CacheListener {
                override fun onCacheSuccess(adCreative: AdCreative?, videoFilePath: String, endCardData: EndCardData?, endCardFilePath: String?, omidVendors: List<String>?) {
                    // The bid's skip offset replaces the creative's only when it is positive. A
                    // bid value of 5 sets skipOffset to 5, while 0 keeps the creative's own value.
                    response.skipOffset.takeIf { it > 0 }?.let { adCreative?.skipOffset = it }
                    val hasOmidVendors = !adCreative?.omidVendors.isNullOrEmpty()
                    val pendingAd = AdUnit(config, adCreative, videoFilePath, endCardData, endCardFilePath)
                    // OMID is turned on only when the parsed creative lists at least one vendor.
                    config.omidEnabled = hasOmidVendors
                    // Stored before presenter.load and the delegate post, so an app calling show()
                    // from rewardedVideoAdDidReceiveAd finds the unit present.
                    this@RTBRewardedVideoAd.pendingAd = pendingAd
                    presenter?.load(config)
                    val rtbBidInfo = RTBBidInfo(
                        response.price,
                        response.bidderName.orEmpty(),
                        response.currency,
                        response.creativeId
                    )
                    mainHandler.post { delegate?.rewardedVideoAdDidReceiveAd(this@RTBRewardedVideoAd, rtbBidInfo, networkName) }
                }

                override fun onCacheError(error: Throwable?) {
                    // A caching failure clears the held bid, so the app may call load() again once
                    // it gets the failure event.
                    clearAd()
                    mainHandler.post { delegate?.rewardedVideoAdDidFailToReceiveAd(this@RTBRewardedVideoAd, "Error: ${error?.message}", networkName) }
                }
            }
            // The creative is loaded for the full display size in pixels, taken from the context's
            // display metrics.
            val adSize = context.resources.displayMetrics.run { ScreenSize(widthPixels, heightPixels) }
            val loader = AdLoader(context, adSize)
            loader.load(ad, AdResponseHandler(container, context, cacheListener))
        }

        override fun requestDidFail(errorMessage: String) {
            Logger.log(Log.DEBUG, logTag) { "Failure: $errorMessage" }
            // A failed bid leaves no held ad or adapter, so load() can be called again at once.
            clearAd()
            dspAd = null
            mainHandler.post { delegate?.rewardedVideoAdDidFailToReceiveAd(this@RTBRewardedVideoAd, errorMessage, networkName) }
        }
    }

    private fun renderAd(adapter: RTBDSPRewardedVideoProtocol, response: BannerResponse, extraInfo: String?) {
        // The adapter gets the raw markup along with the bidder id and the price-filled extra
        // info, and then reports back through dspDelegate.
        adapter.renderCreative(response.markup, RTBBidderExtraInfo(response.bidderId, extraInfo))
    }

    private val dspDelegate = object : RTBDSPRewardedVideoDelegate {
        override fun dspAdViewDidReceiveAd(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            // Built from the held response; if that is null, the price is 0.0 and the bidder name
            // is empty.
            val bidInfo = RTBBidInfo(response?.price ?: 0.0f, response?.bidderName ?: "", response?.currency, response?.creativeId)
            Logger.log(Log.DEBUG, logTag) { "ad loaded for DSP adapter with name: $networkName and bid info: $bidInfo" }
            // From here on show() calls this adapter instead of the presenter.
            dspAd = ad
            mainHandler.post { delegate?.rewardedVideoAdDidReceiveAd(this@RTBRewardedVideoAd, bidInfo, networkName) }
        }

        override fun dspAdViewDidFailToReceiveAd(ad: RTBDSPRewardedVideoProtocol, errorMessage: String, networkName: String) {
            Logger.log(Log.DEBUG, logTag) { "error: $errorMessage - for DSP adapter with name: $networkName" }
            clearAd()
            dspAd = null
            // Unlike the bid failure path, this is called directly on the adapter's thread rather
            // than posted to the main thread.
            delegate?.rewardedVideoAdDidFailToReceiveAd(this@RTBRewardedVideoAd, errorMessage, networkName)
        }

        override fun dspAdViewDidPauseForAd(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            Logger.log(Log.DEBUG, logTag) { "for DSP adapter with name: $networkName" }
            delegate?.rewardedVideoAdDidPauseForAd(this@RTBRewardedVideoAd, networkName)
        }

        override fun dspAdViewDidResumeAfterAd(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            Logger.log(Log.DEBUG, logTag) { "for DSP adapter with name: $networkName" }
            // The adapter's ad is closed and used up, so load() can be called again.
            clearAd()
            dspAd = null
            delegate?.rewardedVideoAdDidResumeAfterAd(this@RTBRewardedVideoAd, networkName)
        }

        override fun dspAdViewDidReceiveReward(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            Logger.log(Log.DEBUG, logTag) { "for DSP adapter with name: $networkName" }
            delegate?.rewardedVideoAdDidReceiveReward(this@RTBRewardedVideoAd, networkName)
        }

        override fun dspAdViewDidRecordClick(ad: RTBDSPRewardedVideoProtocol, networkName: String) {
            Logger.log(Log.DEBUG, logTag) { "for DSP adapter with name: $networkName" }
            delegate?.rewardedVideoAdDidRecordClick(this@RTBRewardedVideoAd, networkName)
        }
    }

    /**
     * This block runs after the property initializers above it, so requestDelegate already exists
     * when it is assigned as the bid callback. Moving the block above that property would assign
     * null.
     */
    init {
        SdkInitializer.initialize(context.applicationContext)
        bidRequester.loadCallback = requestDelegate
    }

    private companion object {
        /**
         * The markup and extraInfo text that requestDidSuccess replaces with the winning price.
         */
        private const val REPLACE_BUYER_PRICE = "\${AUCTION_PRICE}"
    }
}
