package io.oblatec.internal.tracking

/** Identifies the ad whose tracking event is reported. */
internal data class TrackingData(val adId: String)
