package com.melnoto.sdk

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.melnoto.sdk.banner.AbstractBannerDelegate
import com.melnoto.sdk.banner.AbstractBannerView
import com.melnoto.sdk.loader.BannerAdLoader
import com.melnoto.sdk.request.BannerLoadCallback
import com.melnoto.sdk.response.BannerResponse
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SdkInitializer
import com.melnoto.sdk.util.dpToPx

/**
 * Shared entry point for loading banner bids and turning a received bid into a view; its log tag
 * is also used by TestBannerLoadCallback.
 */
object RTBBannerAdProvider {
    val logTag = LogTag { "RTBBannerAdProvider" }
    /**
     * Provides a banner view for the given context and bid
     * @param context Context - used to create the banner view
     * @param bannerBid RTBBannerBid - the banner bid to render
     * @param listener RTBBannerAdInteractionDelegate - the delegate to notify state changes
     * @return View - a view to render banner view
     */
    fun getBannerView(
        context: Context,
        bannerBid: RTBBannerBid,
        listener: RTBBannerAdInteractionDelegate?
    ): View {
        Logger.d(logTag, "Returning banner view")
        // The banner delegate only forwards each event to the optional listener after logging it,
        // so a null listener still gets the log lines.
        val bannerView = AbstractBannerView(
            context,
            bannerBid.bannerSize,
            bannerBid.response,
            object : AbstractBannerDelegate {
                override fun abstractBannerDidClick(networkName: String) {
                    Logger.d(logTag, "Banner recorded click")
                    listener?.bannerAdDidRecordClick()
                }

                override fun abstractBannerDidFailToRender(error: String, networkName: String) {
                    Logger.d(logTag, "Banner did fail to render with error: $error")
                    listener?.bannerAdDidFailToRender(error)
                }

                override fun abstractBannerDidPauseForAd(networkName: String) {
                    Logger.d(logTag, "Banner did pause for ad")
                    listener?.bannerAdDidPauseForAd()
                }

                override fun abstractBannerDidResumeAfterAd(networkName: String) {
                    Logger.d(logTag, "Banner did resume after ad")
                    listener?.bannerAdDidResumeAfterAd()
                }
            }
        ).apply {
            // Keeps any existing layout params object and only overwrites its size; new
            // FrameLayout params are created only when none are set. The sizes are converted from
            // dp to pixels.
            if (layoutParams != null) {
                layoutParams.width = bannerBid.bannerSize.width.dpToPx
                layoutParams.height = bannerBid.bannerSize.height.dpToPx
            } else {
                layoutParams = FrameLayout.LayoutParams(
                    bannerBid.bannerSize.width.dpToPx,
                    bannerBid.bannerSize.height.dpToPx
                )
            }
        }
        // No winning adapter is passed here, unlike RTBBannerView, which passes the adapter chosen
        // by its DSP loader.
        bannerView.loadContent(null)
        return bannerView
    }

    /**
     * Loads a RTBBannerBid for the given context and RTBBannerRequestConfiguration
     * @param context Context - its application context is used to initialize the sdk
     * @param bannerSize RTBBannerSize - the size of banner to render
     * @param configuration RTBBannerRequestConfiguration
     * @param loadListener RTBBannerAdLoadDelegate - the delegate to notify state changes
     */
    fun loadBannerAd(
        context: Context,
        bannerSize: RTBBannerSize,
        configuration: RTBBannerRequestConfiguration,
        loadListener: RTBBannerAdLoadDelegate
    ) {
        // Initialization runs before anything else, using the application context so the Activity
        // passed in is not what the SDK holds on to.
        SdkInitializer.initialize(context.applicationContext)
        Logger.d(logTag, "Load method called with configuration $configuration")
        val bidLoader = BannerAdLoader().apply {
            callback = object : BannerLoadCallback {
                override fun requestDidFail(errorMessage: String) {
                    Logger.d(logTag, "Banner failed to load with error: $errorMessage")
                    loadListener.bannerAdDidFailToReceiveAd(errorMessage)
                }

                override fun requestDidSuccess(response: BannerResponse) {
                    // The bid pairs the response with the size that was requested, so
                    // getBannerView can later size the view without a new request.
                    RTBBannerBid(response, bannerSize).let {
                        Logger.d(logTag, "Banner did load with bid: $it")
                        loadListener.bannerAdDidReceiveAd(it)
                    }
                }
            }
        }
        // The loader gets no adapter list here, so this path requests the bid without any DSP
        // adapters.
        bidLoader.load(configuration, bannerSize, null)
    }
}
