package com.melnoto.sdk.protocols

import android.app.Activity
import android.view.View
import com.melnoto.sdk.RTBDSPDelegate
import com.melnoto.sdk.dsp.DspLoadDelegate

/**
 * A demand-side partner handed in by the app: it gives signals for the bid request and, when its
 * bidder wins, renders the creative itself.
 */
interface RTBDSP {
    /**
     * Must be set before loadSignals(), since that call answers only to this delegate.
     */
    fun setSignalsDelegate(delegate: RTBDSPDelegate)

    /** Starts collecting; the answer goes to the signals delegate. */
    fun loadSignals()
}

/** What the exchange hands on to the winning DSP with its markup. */
data class RTBBidderExtraInfo(val bidderPayload: String?, val lurlCurrencyUnitsMicrosCpm: String?)

/**
 * A banner DSP is matched to the winning bid by exact equality of getBidderName() with the bid's
 * "bidder" value.
 */
interface RTBDSPBannerProtocol : RTBDSP {
    fun getBidderName(): String

    /**
     * Receives the creative's click, pause and resume events, tagged with the network name.
     */
    fun setAdDelegate(delegate: DspLoadDelegate)

    /** Renders the won markup; null when it cannot. */
    fun renderCreative(markup: String, extraInfo: RTBBidderExtraInfo): View?
}

/**
 * Unlike the banner, rendering answers asynchronously, through the ad delegate.
 */
interface RTBDSPInterstitialProtocol : RTBDSP {
    fun getBidderName(): String

    fun setAdDelegate(delegate: RTBDSPInterstitialDelegate)

    /** Loads the won markup; the answer goes to the ad delegate. */
    fun renderCreative(markup: String, extraInfo: RTBBidderExtraInfo)

    fun show(activity: Activity): Boolean
}

/**
 * Every call carries the ad, so one delegate can serve several DSPs.
 */
interface RTBDSPInterstitialDelegate {
    fun dspAdViewDidReceiveAd(ad: RTBDSPInterstitialProtocol, networkName: String)
    fun dspAdViewDidFailToReceiveAd(ad: RTBDSPInterstitialProtocol, errorMessage: String, networkName: String)
    fun dspAdViewDidPauseForAd(ad: RTBDSPInterstitialProtocol, networkName: String)
    fun dspAdViewDidResumeAfterAd(ad: RTBDSPInterstitialProtocol, networkName: String)
    fun dspAdViewDidRecordClick(ad: RTBDSPInterstitialProtocol, networkName: String)
}

/**
 * The same contract as the interstitial, but as properties rather than a getter and a setter.
 */
interface RTBDSPRewardedVideoProtocol : RTBDSP {
    val bidderName: String

    var adDelegate: RTBDSPRewardedVideoDelegate?

    /** Loads the won markup; the answer goes to the ad delegate. */
    fun renderCreative(markup: String, extraInfo: RTBBidderExtraInfo)

    fun show(activity: Activity): Boolean
}

interface RTBDSPRewardedVideoDelegate {
    fun dspAdViewDidReceiveAd(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    fun dspAdViewDidFailToReceiveAd(ad: RTBDSPRewardedVideoProtocol, errorMessage: String, networkName: String)
    fun dspAdViewDidPauseForAd(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    fun dspAdViewDidResumeAfterAd(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    fun dspAdViewDidReceiveReward(ad: RTBDSPRewardedVideoProtocol, networkName: String)
    fun dspAdViewDidRecordClick(ad: RTBDSPRewardedVideoProtocol, networkName: String)
}
