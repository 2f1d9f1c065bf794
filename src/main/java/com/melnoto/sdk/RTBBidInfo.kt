package com.melnoto.sdk

import java.io.Serializable

/**
 * What a won bid tells the app: its price and who won it.
 */
open class RTBBidInfo(
    val cpm: Float,
    val bidderName: String,
    val bidderNetworkName: String?,
    val lurlCurrencyUnitsMicrosCpm: String?
) : Serializable {
    /**
     * The string lists every field, both nullable ones included.
     */
    override fun toString(): String =
        "RTBBidInfo(cpm=$cpm, bidderName=$bidderName, bidderNetworkName=$bidderNetworkName, " +
            "lurlCurrencyUnitsMicrosCpm=$lurlCurrencyUnitsMicrosCpm)"
}

/**
 * Banner sizes, in dp.
 */
enum class RTBBannerSize(val width: Int, val height: Int) {
    /**
     * Each name carries width x height: banner320x50 is 320 by 50 dp.
     */
    banner320x50(320, 50),
    banner300x250(300, 250),
    banner728x90(728, 90)
}

/**
 * Gender of the user, sent as the OpenRTB code.
 */
enum class RTBGender(val code: String) {
    /**
     * M, F and O are the one-letter gender codes of OpenRTB.
     */
    MALE("M"),
    FEMALE("F"),
    OTHER("O")
}
