/*
 * Callback interfaces through which the SDK reports an ad's outcome: a load success or failure, a
 * click, a pause when the ad takes the user out of the app, a resume after the return and, for
 * rewarded video, the reward. Most of them also pass the name of the network that served the ad.
 * For a native ad, RTBNativeAd calls the click callback on every tap and the pause callback only
 * when the link opened. It calls the resume callback when its container's window regains focus
 * after such a pause.
 */
package com.melnoto.sdk

import com.melnoto.sdk.protocols.RTBDSP

/**
 * Unlike the other methods here, bannerViewDidFailToRender receives no banner view, only the error
 * and the network name.
 */
interface RTBBannerViewDelegate {
    fun bannerViewDidReceiveAd(bannerView: RTBBannerView, bidInfo: RTBBidInfo, networkName: String)
    fun bannerViewDidFailToReceiveAd(bannerView: RTBBannerView, error: String, networkName: String)
    fun bannerViewDidRecordClick(bannerView: RTBBannerView, networkName: String)
    fun bannerViewDidPauseForAd(bannerView: RTBBannerView, networkName: String)
    fun bannerViewDidResumeAfterAd(bannerView: RTBBannerView, networkName: String)
    fun bannerViewDidFailToRender(error: String, networkName: String)
}

/**
 * Loading and interaction for a banner are split across two interfaces, and neither one passes a
 * network name.
 */
interface RTBBannerAdLoadDelegate {
    fun bannerAdDidReceiveAd(bannerBid: RTBBannerBid)
    fun bannerAdDidFailToReceiveAd(errorMessage: String)
}

interface RTBBannerAdInteractionDelegate {
    fun bannerAdDidRecordClick()
    fun bannerAdDidFailToRender(error: String)
    fun bannerAdDidPauseForAd()
    fun bannerAdDidResumeAfterAd()
}

interface RTBNativeAdLoadDelegate {
    fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String)
    fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String)
}

interface RTBNativeAdInteractionDelegate {
    fun nativeAdDidRecordClick(nativeAd: RTBNativeAd, networkName: String)
    fun nativeAdDidPauseForAd(nativeAd: RTBNativeAd, networkName: String)
    fun nativeAdDidResumeAfterAd(nativeAd: RTBNativeAd, networkName: String)
}

/** Answers of a DSP asked for its signals (see RTBDSPSignalCollector). */
interface RTBDSPDelegate {
    /**
     * Signals arrive as a string-to-string map; a failure gives only an error message.
     */
    fun didCollectSignals(dsp: RTBDSP, signals: Map<String, String>)
    fun didFailToCollectSignals(dsp: RTBDSP, error: String)
}

interface RTBFullscreenDelegate {
    fun fullscreenAdDidReceiveAd(adView: RTBFullscreenAd, fullscreenInfo: RTBBidInfo, networkName: String)
    fun fullscreenAdDidFailToReceiveAd(adView: RTBFullscreenAd, errorMessage: String, networkName: String)
    fun fullscreenAdDidRecordClick(adView: RTBFullscreenAd, networkName: String)
    fun fullscreenAdDidPauseForAd(adView: RTBFullscreenAd, networkName: String)
    fun fullscreenAdDidResumeAfterAd(adView: RTBFullscreenAd, networkName: String)
}

interface RTBRewardedVideoDelegate {
    fun rewardedVideoAdDidReceiveAd(rewardedVideoAd: RTBRewardedVideoAd, bidInfo: RTBBidInfo, networkName: String)
    fun rewardedVideoAdDidFailToReceiveAd(rewardedVideoAd: RTBRewardedVideoAd, errorMessage: String, networkName: String)
    fun rewardedVideoAdDidRecordClick(rewardedVideoAd: RTBRewardedVideoAd, networkName: String)
    fun rewardedVideoAdDidPauseForAd(rewardedVideoAd: RTBRewardedVideoAd, networkName: String)
    fun rewardedVideoAdDidResumeAfterAd(rewardedVideoAd: RTBRewardedVideoAd, networkName: String)
    /**
     * The reward has its own callback, separate from the load, click, pause and resume callbacks.
     */
    fun rewardedVideoAdDidReceiveReward(rewardedVideoAd: RTBRewardedVideoAd, networkName: String)
}
