package io.adn.sdk.publisher

/** A fullscreen ad (interstitial or rewarded). */
public interface AdnFullscreenAd {
    public fun setListener(listener: AdnFullscreenAdListener)
}
