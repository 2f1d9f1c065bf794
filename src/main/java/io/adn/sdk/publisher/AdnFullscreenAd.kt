package io.adn.sdk.publisher

/** A fullscreen ad (interstitial or rewarded). */
public interface AdnFullscreenAd {
    /**
     * Call before load so the listener is in place for its outcome.
     */
    public fun setListener(listener: AdnFullscreenAdListener)

    /** Loads the ad from the bidder's response (JSON carrying the VAST); the listener hears the outcome. */
    public fun load(bidResponse: String)

    /** Shows the loaded ad full screen. */
    public fun show()
}
