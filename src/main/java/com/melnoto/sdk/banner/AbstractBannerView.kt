/*
 * Renders a won banner and reports its lifecycle to an AbstractBannerDelegate. loadContent picks
 * the content: the DSP adapter's view when one is given, otherwise a WebView of the response
 * markup. A null result is reported as a render failure, and a success fires the impression and
 * beacon trackers. A link followed in the markup goes through click, which fires the click
 * tracker, reports the click and, if the page opened, sets pausedForAd; the next gain of window
 * focus clears the flag and reports the resume. The markup and every tracker URL pass through
 * priced, which puts in the won price.
 */
package com.melnoto.sdk.banner

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.dsp.DspAdLoader
import com.melnoto.sdk.protocols.RTBBidderExtraInfo
import com.melnoto.sdk.protocols.RTBDSPBannerProtocol
import com.melnoto.sdk.request.Trackers
import com.melnoto.sdk.response.BannerResponse

interface AbstractBannerDelegate {
    fun abstractBannerDidClick(networkName: String)
    fun abstractBannerDidFailToRender(error: String, networkName: String)
    fun abstractBannerDidPauseForAd(networkName: String)
    fun abstractBannerDidResumeAfterAd(networkName: String)
}

/**
 * Shows a won banner: its markup in a WebView, or the view that the winning DSP renders. A link
 * followed in the markup is a click: its trackers fire and the page opens outside the app.
 */
@SuppressLint("ViewConstructor")
class AbstractBannerView(
    context: Context,
    val bannerSize: RTBBannerSize,
    private val response: BannerResponse,
    private val delegate: AbstractBannerDelegate
) : FrameLayout(context) {

    /**
     * Callbacks use this default name until loadContent replaces it with the adapter's bidder
     * name.
     */
    private var networkName = DspAdLoader.NETWORK_NAME
    private var pausedForAd = false

    fun loadContent(dspAdapter: RTBDSPBannerProtocol?) {
        val content = if (dspAdapter != null) {
            // The name is set before renderCreative, so a failed render is reported under the
            // adapter's bidder name.
            networkName = dspAdapter.getBidderName()
            dspAdapter.renderCreative(response.markup.priced(), RTBBidderExtraInfo(response.bidderPayload, response.bidderExtra?.priced()))
        } else {
            markupView()
        }
        if (content == null) {
            delegate.abstractBannerDidFailToRender("The creative could not be rendered", networkName)
            return
        }
        addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The trackers fire only after the content is added, so a failed render fires neither one.
        Trackers.fire(listOf(response.impressionTrackerUrl?.priced(), response.beaconUrl?.priced()))
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun markupView(): WebView? {
        // Blank markup gives null, which loadContent reports as a render failure.
        if (response.markup.isBlank()) return null
        return WebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // The form that every API level calls (the newer one hands on to it).
                @Deprecated("Kept for API 21 to 23")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    click(url)
                    // Returning true stops the WebView from navigating, so the banner keeps its
                    // page while the link opens outside the app.
                    return true
                }
            }
            loadDataWithBaseURL(null, response.markup.priced(), "text/html", "UTF-8", null)
        }
    }

    private fun click(url: String) {
        Trackers.fire(listOf(response.clickTrackerUrl?.priced()))
        delegate.abstractBannerDidClick(networkName)
        // clickThroughUrl, when present, is opened instead of the followed link, and the pause is
        // reported only when open returns true.
        if (Trackers.open(context, response.clickThroughUrl ?: url)) {
            pausedForAd = true
            delegate.abstractBannerDidPauseForAd(networkName)
        }
    }

    /** The won price in place of the exchange's price macro. */
    private fun String.priced() = replace("\${AUCTION_PRICE}", response.price.toString())

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Clearing the flag means each pause is followed by at most one resume callback.
        if (hasWindowFocus && pausedForAd) {
            pausedForAd = false
            delegate.abstractBannerDidResumeAfterAd(networkName)
        }
    }
}
