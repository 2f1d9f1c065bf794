package io.adn.sdk.publisher

import android.view.View
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/** A native ad. */
public interface AdnNativeAd {
    public fun setListener(listener: AdnNativeAdListener)

    /**
     * Accepts null to set no launcher; AdnInAppBrowserLauncher describes what a false return does.
     */
    public fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?)

    /** Loads the ad from the bidder's response (JSON carrying the VAST); the listener hears the outcome. */
    public fun load(bidResponse: String)

    /** The loaded ad's media (video or image) as a view for the app's layout; null before load. */
    public fun getMediaView(): View?
}
