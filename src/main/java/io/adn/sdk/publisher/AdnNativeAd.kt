package io.adn.sdk.publisher

import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/** A native ad. */
public interface AdnNativeAd {
    public fun setListener(listener: AdnNativeAdListener)

    public fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?)
}
