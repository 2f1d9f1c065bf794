package io.adn.sdk.internal.ui.nativead

/** What a native ad's media tells the ad. */
internal interface NativeAdMediaListener {
    /**
     * NativeAdViewModel tracks the impression from this call.
     */
    fun onMediaDisplayed()
}
