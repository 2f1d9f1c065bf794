package com.melnoto.sdk.response

import org.json.JSONObject
import java.io.Serializable

/**
 * The winning bid of an exchange answer (OpenRTB bid response: seatbid[0].bid[0], the SDK's
 * fields in its "ext").
 */
class BannerResponse(
    var price: Float,
    var markup: String,
    var bidId: String?,
    var creativeId: String?,
    var dealId: String?,
    var currency: String?
) : Serializable {
    var nwm: String? = null
    var clickThroughUrl: String? = null
    var beaconUrl: String? = null
    var impressionTrackerUrl: String? = null
    var clickTrackerUrl: String? = null
    var bidderName: String? = null
    var bidderNetworkName: String? = null
    var lurlCurrencyUnitsMicrosCpm: String? = null
    var bidderExtra: String? = null
    var bidderPayload: String? = null
    var closeButtonDelay: Int = 0
    var skipOffset: Int = 0

    /** The price, as the banner bid names it. */
    val bid: Float get() = price

    /** The markup, as the fullscreen ad names it. */
    var adMarkup: String
        get() = markup
        set(value) { markup = value }

    /** The bidder's payload, as the rewarded ad names it. */
    val bidderId: String? get() = bidderPayload

    /** The bidder's extra value, as the rewarded ad names it. */
    val extraInfo: String? get() = bidderExtra

    companion object {
        /**
         * optString turns a JSON null into the text "null", and isNull is also true for a missing
         * name, so both give null here.
         */
        private fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)

        /** Parses an exchange answer; throws on a malformed one or one without a bid. */
        fun parse(json: String): BannerResponse {
            val root = JSONObject(json)
            // Only the first bid of the first seat is used; an empty seatbid or bid array throws,
            // which the requester reports as a malformed response.
            val bid = root.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
            // Without an ext, every ext field below becomes null or 0.
            val ext = bid.optJSONObject("ext") ?: JSONObject()
            return BannerResponse(
                bid.getDouble("price").toFloat(),
                bid.getString("adm"),
                bid.str("id"),
                bid.str("crid"),
                bid.str("dealid"),
                root.str("cur")
            ).apply {
                // burl is read from the bid itself; the other trackers come from ext.
                beaconUrl = bid.str("burl")
                nwm = ext.str("nwm")
                clickThroughUrl = ext.str("clickthrough")
                impressionTrackerUrl = ext.str("imptracker")
                clickTrackerUrl = ext.str("clicktracker")
                bidderName = ext.str("bidder")
                bidderNetworkName = ext.str("bidder_network")
                lurlCurrencyUnitsMicrosCpm = ext.str("lurl_micros")
                bidderExtra = ext.str("bidder_extra")
                bidderPayload = ext.str("bidder_payload")
                // A missing or non-numeric value gives 0.
                closeButtonDelay = ext.optInt("close_delay", 0)
                skipOffset = ext.optInt("skipoffset", 0)
            }
        }
    }
}
