package io.adn.sdk.publisher

/** The kinds of ad placement that a bid token or an ad is asked for. */
public enum class AdnAdPlacement {
    /**
     * INTERSTITIAL and REWARDED are fullscreen; NATIVE goes with AdnNativeAd.
     */
    INTERSTITIAL,
    REWARDED,
    NATIVE,
}
