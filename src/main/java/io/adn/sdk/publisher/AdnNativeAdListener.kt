package io.adn.sdk.publisher

/** Receives a native ad's events. */
public interface AdnNativeAdListener
