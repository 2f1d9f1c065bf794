/*
 * Hosts a banner ad in a FrameLayout whose pixel size always follows bannerSize. A caller sets
 * dspAdapters, bannerSize and delegate, then calls load, which builds a DspAdLoader, gives it the
 * adapters and starts the request. The loader reports through adLoaderDelegate. On success the
 * view replaces its children with one AbstractBannerView. Events from that view and from the DSPs
 * pass through bannerDelegate to the public delegate.
 */
package com.melnoto.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.melnoto.sdk.dsp.DspAdLoader
import com.melnoto.sdk.dsp.DspLoadDelegate
import com.melnoto.sdk.banner.AbstractBannerDelegate
import com.melnoto.sdk.banner.AbstractBannerView
import com.melnoto.sdk.response.BannerResponse
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SdkInitializer
import com.melnoto.sdk.util.dpToPx
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol

class RTBBannerView : FrameLayout {
    /**
     * Loader from the latest load call; read on success so its winning adapter can be handed to
     * the new child.
     */
    private var adLoader: DspAdLoader? = null
    private val logTag = LogTag { "RTBBannerView" }

    /**
     * Read only when load runs; adapters assigned afterwards are not given to a loader until the
     * next load.
     */
    var dspAdapters: List<RTBDSPBannerProtocol>? = null
    var bannerSize: RTBBannerSize = RTBBannerSize.banner320x50
        set(value) {
            field = value
            // An existing params object is resized in place, so requestLayout is needed; e.g.
            // banner320x50 sets width to 320.dpToPx and height to 50.dpToPx.
            if (layoutParams != null) {
                layoutParams.width = field.width.dpToPx
                layoutParams.height = field.height.dpToPx
                requestLayout()
            } else {
                // Assigning goes through the setLayoutParams override, which applies the same size
                // again.
                layoutParams = LayoutParams(
                    field.width.dpToPx,
                    field.height.dpToPx
                )
            }
        }

    var delegate: RTBBannerViewDelegate? = null

    /**
     * Params from XML or a parent keep their type, but their width and height are forced to
     * bannerSize in pixels; the passed object itself is changed.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        if (layoutParams != null) {
            layoutParams.width = bannerSize.width.dpToPx
            layoutParams.height = bannerSize.height.dpToPx
        } else {
            // Re-enters this override once, and the new params then take the non-null branch.
            layoutParams = LayoutParams(
                bannerSize.width.dpToPx,
                bannerSize.height.dpToPx
            )
        }
    }

    /**
     * Each constructor initializes the SDK with the application context.
     */
    constructor(context: Context) : super(context) {
        SdkInitializer.initialize(context.applicationContext)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        SdkInitializer.initialize(context.applicationContext)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        SdkInitializer.initialize(context.applicationContext)
    }

    fun load(configuration: RTBBannerRequestConfiguration) {
        Logger.d(logTag, "Load method called with configuration $configuration")
        // A fresh loader is made per call, and the field keeps only the newest one.
        val adLoader = DspAdLoader(adLoaderDelegate)
        this.adLoader = adLoader
        adLoader.adapters = dspAdapters
        dspAdapters?.forEach {
            // Each adapter reports to the delegate of the loader just built.
            it.setAdDelegate(adLoader.delegate)
        }
        adLoader.load(configuration, bannerSize)
    }

    /**
     * Click, pause and resume events raised by DSPs are routed into bannerDelegate, so they reach
     * the public delegate the same way as events from the rendered banner.
     */
    private val adLoaderDelegate = object: DspLoadDelegate {
        override fun loaderDidLoad(response: BannerResponse, networkName: String) {
            val bidInfo = RTBBidInfo(
                response.bid,
                response.nwm ?: "",
                response.clickThroughUrl,
                response.beaconUrl
            )

            Logger.d(logTag, "Banner from network: $networkName did load with bid info: $bidInfo")
            // Drops any earlier banner so only the newest ad is shown.
            removeAllViews()
            val childView = AbstractBannerView(
                context,
                bannerSize,
                response,
                bannerDelegate
            ).apply {
                // Passes null if no loader is stored.
                loadContent(adLoader?.winningAdapter())
            }
            addView(childView)
            // The delegate is told only after the child is attached.
            delegate?.bannerViewDidReceiveAd(this@RTBBannerView, bidInfo, networkName)
        }

        override fun loaderDidFailToLoad(error: String, networkName: String) {
            Logger.d(logTag, "Banner from network: $networkName failed to load with error: $error")
            delegate?.bannerViewDidFailToReceiveAd(this@RTBBannerView, error, networkName)
        }

        override fun dspDidRecordClick(networkName: String) {
            bannerDelegate.abstractBannerDidClick(networkName)
        }

        override fun dspDidPauseForAd(networkName: String) {
            bannerDelegate.abstractBannerDidPauseForAd(networkName)
        }

        override fun dspDidResumeAfterAd(networkName: String) {
            bannerDelegate.abstractBannerDidResumeAfterAd(networkName)
        }
    }

    /**
     * Adds this view to each RTBBannerViewDelegate call except render failures, which carry only
     * the error and network name.
     */
    private val bannerDelegate = object: AbstractBannerDelegate {
        override fun abstractBannerDidClick(networkName: String) {
            Logger.d(logTag, "Banner from network: $networkName recorded click")
            delegate?.bannerViewDidRecordClick(this@RTBBannerView, networkName)
        }

        override fun abstractBannerDidFailToRender(error: String, networkName: String) {
            Logger.d(logTag, "Banner from network: $networkName did fail to render with error: $error")
            delegate?.bannerViewDidFailToRender(error, networkName)
        }

        override fun abstractBannerDidPauseForAd(networkName: String) {
            Logger.d(logTag, "Banner from network: $networkName did pause for ad")
            delegate?.bannerViewDidPauseForAd(this@RTBBannerView, networkName)
        }

        override fun abstractBannerDidResumeAfterAd(networkName: String) {
            Logger.d(logTag, "Banner from network: $networkName did resume after ad")
            delegate?.bannerViewDidResumeAfterAd(this@RTBBannerView, networkName)
        }
    }
}
