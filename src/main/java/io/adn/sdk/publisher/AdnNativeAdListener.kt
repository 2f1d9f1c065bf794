package io.adn.sdk.publisher

/** Receives a native ad's events. */
public interface AdnNativeAdListener {
    public fun onAdLoaded()

    public fun onAdLoadFailed(error: String)

    /**
     * There is no onAdDismissed here; the media view stays in the app's layout.
     */
    public fun onAdImpression(adInfo: AdnAdInfo)

    public fun onAdClicked()
}
