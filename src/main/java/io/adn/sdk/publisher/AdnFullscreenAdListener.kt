package io.adn.sdk.publisher

/** Receives a fullscreen ad's events. */
public interface AdnFullscreenAdListener {
    public fun onAdLoaded()

    public fun onAdLoadFailed(error: String)

    /**
     * Every adInfo field may be null; revenue is the bid price.
     */
    public fun onAdImpression(adInfo: AdnAdInfo)

    public fun onAdClicked()

    public fun onAdDismissed()
}
