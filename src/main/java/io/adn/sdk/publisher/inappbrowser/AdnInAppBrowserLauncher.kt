package io.adn.sdk.publisher.inappbrowser

/** Opens an ad's link in the app's own browser. */
public interface AdnInAppBrowserLauncher
