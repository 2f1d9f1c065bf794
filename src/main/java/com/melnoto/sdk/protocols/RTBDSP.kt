package com.melnoto.sdk.protocols

import android.view.View
import com.melnoto.sdk.RTBDSPDelegate
import com.melnoto.sdk.dsp.DspLoadDelegate

/**
 * A demand-side partner handed in by the app: it gives signals for the bid request and, when its
 * bidder wins, renders the creative itself.
 */
interface RTBDSP {
    fun setSignalsDelegate(delegate: RTBDSPDelegate)

    /** Starts collecting; the answer goes to the signals delegate. */
    fun loadSignals()
}

/** What the exchange hands on to the winning DSP with its markup. */
data class RTBBidderExtraInfo(val bidderPayload: String?, val lurlCurrencyUnitsMicrosCpm: String?)

interface RTBDSPBannerProtocol : RTBDSP {
    fun getBidderName(): String

    fun setAdDelegate(delegate: DspLoadDelegate)

    /** Renders the won markup; null when it cannot. */
    fun renderCreative(markup: String, extraInfo: RTBBidderExtraInfo): View?
}
