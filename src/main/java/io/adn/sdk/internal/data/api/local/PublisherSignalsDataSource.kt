package io.adn.sdk.internal.data.api.local

/**
 * The publisher's targeting signals, as set through SdkManager.setPublisherSignals: the JSON text
 * and the map are kept apart, each call replacing the last of its kind, and the bid token reads both.
 */
class PublisherSignalsDataSource {
    @Volatile
    var signalsJson: String? = null
        private set

    @Volatile
    private var signals: Map<String, Any?> = emptyMap()

    fun setSignalsJson(jsonString: String) {
        signalsJson = jsonString
    }

    /** A null value (from Java or Unity) is kept as given: the token drops its key. */
    fun setSignals(params: Map<String, Any?>) {
        // A copy, so later changes to the caller's map do not reach the token.
        signals = params.toMap()
    }

    /**
     * An empty map reads as null, the same as never set.
     */
    fun signalsMap(): Map<String, Any?>? = signals.ifEmpty { null }
}
