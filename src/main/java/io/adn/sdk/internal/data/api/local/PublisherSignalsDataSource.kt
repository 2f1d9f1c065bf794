package io.adn.sdk.internal.data.api.local

import java.util.concurrent.ConcurrentHashMap

/**
 * The publisher's targeting signals, as set through SdkManager.setPublisherSignals: the JSON text
 * and the map are kept apart, and the bid token reads both.
 */
class PublisherSignalsDataSource {
    @Volatile
    var signalsJson: String? = null
        private set

    private val signals = ConcurrentHashMap<String, Any>()

    fun setSignalsJson(jsonString: String) {
        signalsJson = jsonString
    }

    fun setSignals(params: Map<String, Any>) {
        signals.putAll(params)
    }

    fun signalsMap(): Map<String, Any?>? = signals.toMap().ifEmpty { null }
}
