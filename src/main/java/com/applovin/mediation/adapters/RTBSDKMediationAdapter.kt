/*
 * Connects an RTB ad SDK to AppLovin MAX mediation for banner, interstitial, rewarded and native
 * formats. Each load method first needs an Activity, then turns the MAX response parameters into a
 * placement ID, bundle, optional seller ID and optional bid floor through parseParameters. It then
 * builds the SDK ad object with a delegate that turns SDK callbacks into MAX listener calls, and
 * starts the load. Interstitial and rewarded objects are kept in fields so the matching show
 * method can find them, so a show call must follow a load. Native ads download their icon and main
 * image inside the load callback before they are handed to MAX.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.sdk.AppLovinSdk
import com.melnoto.sdk.RTBBannerRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.RTBBannerView
import com.melnoto.sdk.RTBBannerViewDelegate
import com.melnoto.sdk.RTBBidInfo
import com.melnoto.sdk.RTBFullscreenAd
import com.melnoto.sdk.RTBFullscreenDelegate
import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import com.melnoto.sdk.RTBNativeAd
import com.melnoto.sdk.RTBNativeAdInteractionDelegate
import com.melnoto.sdk.RTBNativeAdLoadDelegate
import com.melnoto.sdk.RTBNativeAdLoader
import com.melnoto.sdk.RTBNativeAdRequestConfiguration
import com.melnoto.sdk.RTBRewardedVideoAd
import com.melnoto.sdk.RTBRewardedVideoDelegate
import com.melnoto.sdk.RTBRewardedVideoRequestConfiguration
import com.melnoto.sdk.RTBSDKManager
import java.net.URL

/**
 * One instance serves all four MAX adapter interfaces, so the two fullscreen fields below are its
 * only state between a load call and its show call.
 */
class RTBSDKMediationAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk),
  MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter {

  /**
   * Set by loadInterstitialAd once the load has started, and read by showInterstitialAd. Each new
   * load replaces the earlier object.
   */
  private var fullscreenAd: RTBFullscreenAd? = null
  /**
   * Set by loadRewardedAd once the load has started, and read by showRewardedAd, in the same way
   * as fullscreenAd.
   */
  private var rewardedAd: RTBRewardedVideoAd? = null

  override fun initialize(
    parameters: MaxAdapterInitializationParameters?,
    activity: Activity?,
    onCompletionListener: MaxAdapter.OnCompletionListener?
  ) {
    // Passes MAX's age-restricted flag to the SDK's global child-directed setting. This is null
    // when no parameters are given.
    RTBSDKManager.isChildDirected = parameters?.isAgeRestrictedUser
    // Completion is reported at once as DOES_NOT_APPLY, so MAX does not wait on any SDK start-up.
    onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, null)
  }

  override fun getSdkVersion(): String = RTBSDKManager.sdkVersion

  override fun getAdapterVersion(): String {
    return sdkVersion + ".0.1"
  }

  override fun onDestroy() {
    // Only drops the references used by the show methods, so a later show call fails with
    // INVALID_LOAD_STATE.
    fullscreenAd = null
    rewardedAd = null
  }


  /// MaxAdViewAdapter

  override fun loadAdViewAd(
    parameters: MaxAdapterResponseParameters?,
    format: MaxAdFormat?,
    activity: Activity?,
    listener: MaxAdViewAdapterListener?
  ) {
    // Every SDK ad object is built with the Activity, so its absence is checked before any
    // parsing.
    if (activity == null) {
      log("Invalid activity")
      listener?.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
      return
    }

    // A null result means the placement ID or bundle was missing or invalid, and parseParameters
    // has already logged which one.
    val parsedParameters = parseParameters(parameters)

    if (parsedParameters == null) {
      listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
      return
    }

    val ad = RTBBannerView(activity)

    // Only the three banner formats have a size; any other format, or null, fails. The view built
    // just above is then dropped without being loaded.
    val bannerSize = when (format) {
      MaxAdFormat.BANNER -> RTBBannerSize.banner320x50
      MaxAdFormat.MREC -> RTBBannerSize.banner300x250
      MaxAdFormat.LEADER -> RTBBannerSize.banner728x90
      else -> {
        log("Invalid format")
        listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
        return
      }
    }
    ad.bannerSize = bannerSize

    // Every load failure is reported as NO_FILL whatever the SDK's error text. Pause and resume
    // become MAX's expanded and collapsed events.
    val adDelegate = object : RTBBannerViewDelegate {
      override fun bannerViewDidReceiveAd(bannerView: RTBBannerView, bidInfo: RTBBidInfo, networkName: String) {
        log("Received banner ad")
        // The SDK's own banner view is handed to MAX as the view to place on screen.
        listener?.onAdViewAdLoaded(bannerView)
      }

      override fun bannerViewDidFailToReceiveAd(bannerView: RTBBannerView, error: String, networkName: String) {
        log("Failed to receive banner ad: $error")
        listener?.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL)
      }

      override fun bannerViewDidRecordClick(bannerView: RTBBannerView, networkName: String) {
        log("Banner received click")
        listener?.onAdViewAdClicked()
      }

      override fun bannerViewDidPauseForAd(bannerView: RTBBannerView, networkName: String) {
        log("Banner paused for ad")
        listener?.onAdViewAdExpanded()
      }

      override fun bannerViewDidResumeAfterAd(bannerView: RTBBannerView, networkName: String) {
        log("Banner resumed after ad")
        listener?.onAdViewAdCollapsed()
      }

      override fun bannerViewDidFailToRender(error: String, networkName: String) {
        log("Failed to render banner ad: $error")
        listener?.onAdViewAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED)
      }
    }
    // The delegate is attached before load so that every callback from that load reaches the
    // listener.
    ad.delegate = adDelegate
    val configuration = RTBBannerRequestConfiguration(parsedParameters.placementId, parsedParameters.bundle)
    // Seller ID and bid floor are set only when present, otherwise the configuration keeps its own
    // defaults.
    parsedParameters.sellerId?.let { configuration.sellerId = it }
    parsedParameters.bidFloor?.let { configuration.bidFloor = it }
    ad.load(configuration)
  }

  /// MaxInterstitialAdapter

  override fun loadInterstitialAd(
    parameters: MaxAdapterResponseParameters?,
    activity: Activity?,
    listener: MaxInterstitialAdapterListener?
  ) {
    if (activity == null) {
      log("Invalid activity")
      listener?.onInterstitialAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
      return
    }

    val parsedParameters = parseParameters(parameters)

    if (parsedParameters == null) {
      listener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
      return
    }

    val ad = RTBFullscreenAd(activity)
    // Pause and resume are reported as MAX's displayed and hidden events. This delegate has no
    // display-failure callback to forward.
    val adDelegate = object : RTBFullscreenDelegate {
      override fun fullscreenAdDidReceiveAd(fullscreenAd: RTBFullscreenAd, bidInfo: RTBBidInfo, networkName: String) {
        log("Received fullscreen ad")
        listener?.onInterstitialAdLoaded()
      }

      override fun fullscreenAdDidFailToReceiveAd(fullscreenAd: RTBFullscreenAd, error: String, networkName: String) {
        log("Failed to receive fullscreen ad: $error")
        listener?.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL)
      }

      override fun fullscreenAdDidRecordClick(fullscreenAd: RTBFullscreenAd, networkName: String) {
        log("Fullscreen ad received click")
        listener?.onInterstitialAdClicked()
      }

      override fun fullscreenAdDidPauseForAd(fullscreenAd: RTBFullscreenAd, networkName: String) {
        log("Fullscreen ad paused for ad")
        listener?.onInterstitialAdDisplayed()
      }

      override fun fullscreenAdDidResumeAfterAd(fullscreenAd: RTBFullscreenAd, networkName: String) {
        log("Fullscreen ad resumed after ad")
        listener?.onInterstitialAdHidden()
      }
    }
    ad.delegate = adDelegate
    val configuration = RTBFullscreenRequestConfiguration(parsedParameters.placementId, parsedParameters.bundle)
    parsedParameters.sellerId?.let { configuration.sellerId = it }
    parsedParameters.bidFloor?.let { configuration.bidFloor = it }
    ad.load(configuration)

    // Stored after load starts, so a non-null field means a load was requested, not that it was
    // filled.
    fullscreenAd = ad
  }

  override fun showInterstitialAd(
    parameters: MaxAdapterResponseParameters?,
    activity: Activity?,
    listener: MaxInterstitialAdapterListener?
  ) {
    if (activity == null) {
      log("Invalid activity")
      listener?.onInterstitialAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
      return
    }

    // Copied to a local so the null check smart-casts for the show call.
    val ad = fullscreenAd

    if (ad == null) {
      log("No fullscreen ad to show")
      listener?.onInterstitialAdDisplayFailed(MaxAdapterError.INVALID_LOAD_STATE)
      return
    }
    ad.show(activity)
  }

  /// MaxRewardedAdapter

  override fun loadRewardedAd(
    parameters: MaxAdapterResponseParameters?,
    activity: Activity?,
    listener: MaxRewardedAdapterListener?
  ) {
    if (activity == null) {
      log("Invalid activity")
      listener?.onRewardedAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
      return
    }

    val parsedParameters = parseParameters(parameters)

    if (parsedParameters == null) {
      listener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
      return
    }

    val ad = RTBRewardedVideoAd(activity)
    // Same mapping as the interstitial delegate, plus a reward callback.
    val adDelegate = object : RTBRewardedVideoDelegate {
      override fun rewardedVideoAdDidReceiveAd(rewardedVideoAd: RTBRewardedVideoAd, bidInfo: RTBBidInfo, networkName: String) {
        log("Received rewarded video ad")
        listener?.onRewardedAdLoaded()
      }

      override fun rewardedVideoAdDidFailToReceiveAd(rewardedVideoAd: RTBRewardedVideoAd, errorMessage: String, networkName: String) {
        log("Failed to receive rewarded video ad: $errorMessage")
        listener?.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL)
      }

      override fun rewardedVideoAdDidRecordClick(rewardedVideoAd: RTBRewardedVideoAd, networkName: String) {
        log("Rewarded video ad received click")
        listener?.onRewardedAdClicked()
      }

      override fun rewardedVideoAdDidPauseForAd(rewardedVideoAd: RTBRewardedVideoAd, networkName: String) {
        log("Rewarded video ad paused for ad")
        listener?.onRewardedAdDisplayed()
      }

      override fun rewardedVideoAdDidResumeAfterAd(rewardedVideoAd: RTBRewardedVideoAd, networkName: String) {
        log("Rewarded video ad resumed after ad")
        listener?.onRewardedAdHidden()
      }

      override fun rewardedVideoAdDidReceiveReward(rewardedVideoAd: RTBRewardedVideoAd, networkName: String) {
        log("Rewarded video ad received reward")
        // The reward is MAX's default reward, with no amount or label taken from the SDK.
        listener?.onUserRewarded(MaxRewardImpl.createDefault())
      }
    }
    ad.delegate = adDelegate
    val configuration = RTBRewardedVideoRequestConfiguration(parsedParameters.placementId, parsedParameters.bundle)
    parsedParameters.sellerId?.let { configuration.sellerId = it }
    parsedParameters.bidFloor?.let { configuration.bidFloor = it }
    ad.load(configuration)

    // Like fullscreenAd, this is kept for showRewardedAd and replaced on each load.
    rewardedAd = ad
  }

  override fun showRewardedAd(
    parameters: MaxAdapterResponseParameters?,
    activity: Activity?,
    listener: MaxRewardedAdapterListener?
  ) {
    if (activity == null) {
      log("Invalid activity")
      listener?.onRewardedAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
      return
    }

    val ad = rewardedAd

    if (ad == null) {
      log("No rewarded ad to show")
      listener?.onRewardedAdDisplayFailed(MaxAdapterError.INVALID_LOAD_STATE)
      return
    }
    ad.show(activity)
  }

  /// MaxNativeAdAdapter

  override fun loadNativeAd(
    parameters: MaxAdapterResponseParameters?,
    activity: Activity?,
    listener: MaxNativeAdAdapterListener?
  ) {
    if (activity == null) {
      log("Invalid activity")
      listener?.onNativeAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
      return
    }

    val parsedParameters = parseParameters(parameters)

    if (parsedParameters == null) {
      listener?.onNativeAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
      return
    }

    // The loader lives only in this call. Results arrive through the anonymous delegate, which
    // captures the activity and listener.
    val loader = RTBNativeAdLoader(activity, object : RTBNativeAdLoadDelegate {
      override fun nativeAdDidFailToReceiveAd(errorMessage: String, networkName: String) {
        log("Failed to receive native ad: $errorMessage")
        listener?.onNativeAdLoadFailed(MaxAdapterError.NO_FILL)
      }

      override fun nativeAdDidReceiveAd(nativeAd: RTBNativeAd, bidInfo: RTBBidInfo, networkName: String) {
        log("Received native ad")

        // Downloads the icon and wraps it as a drawable image. A null URL or a failed download
        // leaves the icon null, and the ad is still built.
        val icon = nativeAd.iconUrl?.let { loadBitmap(it)?.let { bitmap -> MaxNativeAd.MaxNativeAdImage(BitmapDrawable(activity.resources, bitmap)) } }
        // The main image becomes a plain ImageView used as the media view. It is null under the
        // same conditions as the icon.
        val image = nativeAd.imageUrl?.let {
          loadBitmap(it)?.let { bitmap -> ImageView(activity).apply { setImageBitmap(bitmap) } }
        }
        val builder = MaxNativeAd.Builder()
          .setAdFormat(MaxAdFormat.NATIVE)
          .setTitle(nativeAd.title)
          .setAdvertiser(nativeAd.sponsored)
          .setBody(nativeAd.body)
          .setCallToAction(nativeAd.callToAction)
          .setIcon(icon)
          .setMediaView(image)
        // The SDK ad and listener travel with the MAX ad so that prepareForInteraction can track
        // impressions and clicks. No extra info bundle is passed.
        listener?.onNativeAdLoaded(RTBSDKNativeAd(builder, nativeAd, listener), null)
      }
    })
    val configuration = RTBNativeAdRequestConfiguration(parsedParameters.placementId, parsedParameters.bundle)
    parsedParameters.sellerId?.let { configuration.sellerId = it }
    parsedParameters.bidFloor?.let { configuration.bidFloor = it }
    loader.load(configuration)
  }

  /// Parameters parsing

  private class ParsedParameters(val placementId: Int, val bundle: String, val sellerId: String?, val bidFloor: Float?)

  /**
   * The placement ID must parse as an Int: "12345" gives 12345, while "abc" or an empty string
   * gives null and fails the load. The bundle comes from the server parameter "app_id".
   */
  private fun parseParameters(parameters: MaxAdapterResponseParameters?): ParsedParameters? {
    val placementString = parameters?.getThirdPartyAdPlacementId()
    val bundle = parameters?.getServerParameters()?.getString("app_id", null)

    val placementId = placementString?.toIntOrNull()

    if (placementId == null) {
      log("Invalid placement ID")
      return null
    }

    if (bundle == null) {
      log("Invalid bundle")
      return null
    }

    /**
     * The seller ID is optional and read from custom parameters. Its absence does not fail
     * parsing.
     */
    val sellerId = parameters?.getCustomParameters()?.getString("sellerId", null)
    val bidFloor = getFloatParam(parameters, "bidFloor")

    return ParsedParameters(placementId, bundle, sellerId, bidFloor)
  }

  /**
   * Accepts the value stored as a String, Float, Double or Int, because Bundle's typed getters
   * return the given default on a type mismatch. The -1 defaults mark "absent", so a negative
   * number is treated as no value.
   */
  private fun getFloatParam(parameters: MaxAdapterResponseParameters?, key: String): Float? {
    if (parameters == null)
      return null

    // With no custom parameters the block is skipped and the method falls through to return null.
    parameters.getCustomParameters()?.let {
      val str = it.getString(key)
      val int = it.getInt(key, -1)
      val float = it.getFloat(key, -1.0f)
      val double = it.getDouble(key, -1.0)

      // A string wins first, and if it does not parse the result is null with no fallback: "0.5"
      // gives 0.5f, "x" gives null. Then float, double and int are tried in that order, so an Int
      // 2 gives 2.0f and 0 gives 0.0f.
      return if (str != null)
        str.toFloatOrNull()
      else if (float >= 0)
        float
      else if (double >= 0)
        double.toFloat()
      else if (int >= 0)
        int.toFloat()
      else
        null
    }

    return null
  }

  /// Assets preparing

  private fun loadBitmap(url: String): Bitmap? {
    // Opens the URL and decodes it synchronously, and use closes the stream. Any exception is
    // logged and returns null. decodeStream itself can also return null for data it cannot decode.
    return try {
      URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
      log("Decoding bitmap from url: $url failed!")
      null
    }
  }

  /// Native Ad

  private class RTBSDKNativeAd(builder: MaxNativeAd.Builder, private val nativeAd: RTBNativeAd, private val listener: MaxNativeAdAdapterListener) : MaxNativeAd(builder) {
    override fun prepareForInteraction(clickableViews: MutableList<View>, container: ViewGroup): Boolean {
      // Gives the SDK the container and clickable views so it can count the impression and handle
      // clicks on them.
      nativeAd.trackImpression(container, clickableViews)
      // Only clicks are forwarded to MAX, and the pause and resume callbacks are ignored.
      nativeAd.setListener(object : RTBNativeAdInteractionDelegate {
        override fun nativeAdDidRecordClick(nativeAd: RTBNativeAd, networkName: String) {
          listener.onNativeAdClicked()
        }

        override fun nativeAdDidPauseForAd(nativeAd: RTBNativeAd, networkName: String) {}

        override fun nativeAdDidResumeAfterAd(nativeAd: RTBNativeAd, networkName: String) {}
      })
      // Display is reported as soon as the views are prepared, and returning true tells MAX that
      // preparation succeeded.
      listener.onNativeAdDisplayed(null)
      return true
    }
  }
}
