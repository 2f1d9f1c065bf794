/*
 * Runs a DSP banner load in two steps: it first collects the adapters' signals, then sends one bid
 * request that carries them. It reports the outcome to the delegate on the main thread. The
 * winning adapter is the one whose bidder name equals the response's bidderName. winningAdapter()
 * returns it until the next load clears it.
 */
package com.melnoto.sdk.dsp

import android.os.Handler
import android.os.Looper
import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.RTBDSPSignalCollector
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.request.AdRequester
import com.melnoto.sdk.request.BannerLoadCallback
import com.melnoto.sdk.response.BannerResponse

interface DspLoadDelegate {
    fun loaderDidLoad(response: BannerResponse, networkName: String)
    fun loaderDidFailToLoad(error: String, networkName: String)
    fun dspDidRecordClick(networkName: String)
    fun dspDidPauseForAd(networkName: String)
    fun dspDidResumeAfterAd(networkName: String)
}

/**
 * Loads a banner bid with the DSP adapters' signals, and tells which adapter's bidder won, on the
 * main thread (the banner view is built from it).
 */
class DspAdLoader(val delegate: DspLoadDelegate) {
    var adapters: List<RTBDSPBannerProtocol>? = null
    private var winner: RTBDSPBannerProtocol? = null
    private val requester = AdRequester()
    private val signalCollector = RTBDSPSignalCollector()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun winningAdapter(): RTBDSPBannerProtocol? = winner

    fun load(configuration: RTBBannerRequestConfiguration, bannerSize: RTBBannerSize) {
        // Cleared first, so winningAdapter() returns null while a load is in flight and after a
        // failed load.
        winner = null
        // Each load replaces the callback. The requester calls it on a worker thread, so both
        // branches post to the main handler.
        requester.callback = object : BannerLoadCallback {
            override fun requestDidSuccess(response: BannerResponse) {
                mainHandler.post {
                    // If nothing matches, or adapters is null, winner stays null and the load is
                    // reported under NETWORK_NAME. For example, bidderName "x" with adapters named
                    // "a" and "b" gives NETWORK_NAME.
                    winner = adapters?.firstOrNull { it.getBidderName() == response.bidderName }
                    delegate.loaderDidLoad(response, winner?.getBidderName() ?: NETWORK_NAME)
                }
            }

            override fun requestDidFail(errorMessage: String) {
                mainHandler.post { delegate.loaderDidFailToLoad(errorMessage, NETWORK_NAME) }
            }
        }
        // The bid request goes out only when the collector calls back with signals. The callback's
        // second argument is ignored.
        signalCollector.collectSignal(adapters) { signals, _ ->
            requester.load(configuration, bannerSize, signals)
        }
    }

    companion object {
        const val NETWORK_NAME = "Gravite"
    }
}
