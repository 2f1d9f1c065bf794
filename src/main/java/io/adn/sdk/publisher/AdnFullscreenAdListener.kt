package io.adn.sdk.publisher

/** Receives a fullscreen ad's events. */
public interface AdnFullscreenAdListener
