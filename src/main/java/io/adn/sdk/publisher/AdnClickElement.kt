package io.adn.sdk.publisher

/** The part of an ad that was clicked. */
public enum class AdnClickElement {
    /**
     * Public API names; renaming a constant breaks publisher code that uses it.
     */
    MainMedia,
    Cta,
    Close,
    StoreOverlay,
}
