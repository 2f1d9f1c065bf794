/*
 * Requests a native ad through an AdRequester and turns the winning response into an RTBNativeAd
 * for the caller's RTBNativeAdLoadDelegate. The constructor initializes the SDK and installs a
 * callback on the requester, so load only forwards the configuration and every result comes back
 * through that callback. On success the price macro is substituted in the markup and both tracker
 * URLs, and bid details are gathered into RTBBidInfo. The markup is then parsed as JSON, and a
 * parse failure is reported to the delegate as a failed load rather than thrown. Each delegate
 * call carries the same fixed network name.
 */
package com.melnoto.sdk

import android.content.Context
import android.util.Log
import com.melnoto.sdk.request.AdRequester
import com.melnoto.sdk.request.BannerLoadCallback
import com.melnoto.sdk.response.BannerResponse
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SdkInitializer
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Loader class to fetch native ad assets using certain configuration
 *
 * @param context context whose application context is used to initialize the SDK.
 * @property loadListener instance of the class conforming to [RTBNativeAdLoadDelegate]
 */
class RTBNativeAdLoader(
    context: Context,
    val loadListener: RTBNativeAdLoadDelegate
) {

    private val logTag = LogTag { "RTBNativeAdLoader" }
    /**
     * One requester per loader, and its callback is set once in init, so repeated load calls share
     * the same result handling.
     */
    private val requester = AdRequester()

    /**
     * Fixed label passed with each success and failure reported to the delegate.
     */
    private val networkName: String
        get() = "SampleAdNetwork"

    init {
        SdkInitializer.initialize(context.applicationContext)

        val callback = object : BannerLoadCallback {
            override fun requestDidFail(errorMessage: String) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.log(Log.DEBUG, Logger.format(logTag, "Native ad failed to load with error: $errorMessage"))
                }
                // Request errors reach the delegate with the requester's message unchanged.
                loadListener.nativeAdDidFailToReceiveAd(errorMessage, networkName)
            }

            override fun requestDidSuccess(res: BannerResponse) {
                // Replace the price macro in the markup and impression/click trackers with the price
                val price = res.price
                // Each literal ${AUCTION_PRICE} is replaced with the price text, so if the price
                // prints as 2.5, "p=${AUCTION_PRICE}" becomes "p=2.5". Tracker URLs are rewritten
                // only when present and stay null otherwise.
                res.markup = res.markup.replace("\${AUCTION_PRICE}", price.toString())
                res.impressionTrackerUrl = res.impressionTrackerUrl?.replace(
                    "\${AUCTION_PRICE}",
                    price.toString()
                )
                res.clickTrackerUrl = res.clickTrackerUrl?.replace(
                    "\${AUCTION_PRICE}",
                    price.toString()
                )

                // A missing bid id becomes an empty string, while creative and deal ids pass
                // through as given.
                val bidInfo = RTBBidInfo(
                    res.price,
                    res.bidId.orEmpty(),
                    res.creativeId,
                    res.dealId
                )
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.log(Log.DEBUG, Logger.format(logTag, "Native ad did load with bid: $bidInfo"))
                }
                // Parsing receives the already substituted markup and trackers, so the ad's
                // tracker lists carry the real price.
                val ad = parseNativeAdAssets(
                    res.markup,
                    res.clickTrackerUrl,
                    res.impressionTrackerUrl
                )

                // A null parse result is turned into a failure callback, so each successful
                // response still ends in one delegate call.
                ad?.also {
                    loadListener.nativeAdDidReceiveAd(it, bidInfo, networkName)
                } ?: run {
                    loadListener.nativeAdDidFailToReceiveAd("Failed to parse native ad response",
                        networkName)
                }
            }
        }
        requester.callback = callback
    }

    /**
     * Nothing is returned here; the outcome arrives only through the callback installed in init.
     */
    fun load(configuration: RTBNativeAdRequestConfiguration) {
        requester.load(configuration)
    }

    private fun parseNativeAdAssets(
        markup: String,
        clickTrackerUrl: String?,
        impTrackerUrl: String?
    ): RTBNativeAd? {

        return try {
            // Each list starts with the tracker from the bid response, if any, followed by those
            // in the markup; one response click tracker plus two markup click trackers gives three
            // entries, with the response one first.
            val clickTrackers = mutableListOf<String>()
                .also { clickTrackerUrl?.also(it::add) }
            val impTrackers = mutableListOf<String>()
                .also { impTrackerUrl?.also(it::add) }

            // The markup must be a JSON object with link (holding url and clicktrackers),
            // imptrackers and assets; a missing key or wrong type throws, and the catch below
            // turns the whole ad into null.
            val root = JSONObject(JSONTokener(markup))
            val link = root.getJSONObject("link")
            val adLandingPageUrl = link.getString("url")

            link.getJSONArray("clicktrackers").let { cTrackers ->
                for (i in 0 until cTrackers.length()) {
                    clickTrackers.add(cTrackers.getString(i))
                }
            }
            root.getJSONArray("imptrackers").let { iTrackers ->
                for (i in 0 until iTrackers.length()) {
                    impTrackers.add(iTrackers.getString(i))
                }
            }
            val assets = root.getJSONArray("assets")
            var headline: String? = null
            var proprietaryRating: Int? = null
            var sponsoredBy: String? = null
            var CTAText: String? = null
            var mediaImageUrl: String? = null
            var appIconUrl: String? = null
            var description: String? = null
            // Assets are matched by numeric id, a later asset with the same id overwrites the
            // earlier value, and unmatched ids are skipped. An asset without an id throws and
            // fails the whole ad.
            for (index in 0 until assets.length()) {
                val asset = assets.getJSONObject(index)
                when (asset.getInt("id")) {
                    // A missing title, img or data object leaves the field null, but a present
                    // object lacking its text, url or value key throws.
                    1 -> headline = asset.optJSONObject("title")?.getString("text")
                    3 -> mediaImageUrl = asset.optJSONObject("img")?.getString("url")
                    2 -> appIconUrl = asset.optJSONObject("img")?.getString("url")
                    7 -> description = asset.optJSONObject("data")?.getString("value")
                    // The rating must be integer text: "4" gives 4, while "4.5" or "four" gives
                    // null without failing the ad.
                    5 -> proprietaryRating =
                        asset.optJSONObject("data")?.getString("value")?.toIntOrNull()
                    4 -> sponsoredBy = asset.optJSONObject("data")?.getString("value")
                    8 -> CTAText = asset.optJSONObject("data")?.getString("value")
                    else -> {}
                }
            }

            // Fields with no matching asset stay null; only the landing URL and the two tracker
            // lists are always filled.
            RTBNativeAd(
                headline,
                description,
                sponsoredBy,
                appIconUrl,
                mediaImageUrl,
                proprietaryRating,
                CTAText,
                adLandingPageUrl,
                impressionTrackers = impTrackers,
                clickTrackers = clickTrackers
            )
        } catch (ex: Exception) {
            // Any parsing exception is logged with its stack trace at debug level and mapped to
            // null.
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.log(Log.DEBUG, Logger.format(logTag, "Native ad failed to parse assets"), ex)
            }
            null
        }
    }
}
