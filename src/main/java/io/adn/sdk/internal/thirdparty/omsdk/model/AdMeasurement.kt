package io.adn.sdk.internal.thirdparty.omsdk.model

/** How the measured player is set up. */
internal data class AdMeasurementConfiguration(val isEmbedded: Boolean, val playerVolume: Float)

/** A verification vendor's script for the OM session. */
internal data class AdMeasurementVerificationResource(val vendorKey: String?, val url: String, val parameters: String?)
