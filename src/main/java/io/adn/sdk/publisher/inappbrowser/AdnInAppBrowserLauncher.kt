package io.adn.sdk.publisher.inappbrowser

/** Opens an ad's link in the app's own browser. */
public interface AdnInAppBrowserLauncher {
    /** Opens [url]; false when the app's browser cannot, and the SDK opens it outside. */
    public fun launch(url: String): Boolean
}
