/*
 * Implements both publisher ad interfaces with members that do nothing: listeners and launchers
 * are not kept, load and show have no effect, and getMediaView always gives null, so no callback
 * ever fires.
 */
package io.adn.sdk.internal.domain.handler

import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/** An ad that does nothing: what SdkManager hands out before initialize. */
internal class NoOpAdHandler : AdnFullscreenAd, AdnNativeAd {
    override fun setListener(listener: AdnFullscreenAdListener) = Unit

    override fun load(bidResponse: String) = Unit

    override fun show() = Unit

    override fun setListener(listener: AdnNativeAdListener) = Unit

    override fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?) = Unit

    override fun getMediaView(): android.view.View? = null
}
