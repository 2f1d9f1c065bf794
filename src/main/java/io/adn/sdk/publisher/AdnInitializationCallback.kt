package io.adn.sdk.publisher

/** Receives the outcome of SdkManager.initialize. */
public interface AdnInitializationCallback {
    public fun onInitializationSuccess()

    /**
     * error is text only; no exception or code is passed.
     */
    public fun onInitializationFailure(error: String)
}
