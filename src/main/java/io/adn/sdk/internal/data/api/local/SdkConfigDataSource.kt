/*
 * Holds SDK settings that the public API writes and other components read from any thread. Flags
 * and the mediation type sit in volatile fields, and free-form parameters sit in a concurrent map.
 */
package io.adn.sdk.internal.data.api.local

import io.adn.sdk.internal.domain.constants.DEFAULT_DIAGNOSTIC_PERCENT_THRESHOLD
import io.adn.sdk.internal.domain.constants.AnalyticsConstants
import io.adn.sdk.internal.domain.model.config.TcfMode
import io.adn.sdk.publisher.AdnMediationType
import java.util.concurrent.ConcurrentHashMap

/** The SDK's settings, set through SdkManager before or after initialize. */
class SdkConfigDataSource {
    @Volatile
    private var testMode = false

    @Volatile
    var adsMuted = false
        private set

    @Volatile
    var mediationType: AdnMediationType = AdnMediationType.NONE
        private set

    private val parameters = ConcurrentHashMap<String, Any>()

    /**
     * Fixed at the default value; no setter changes it.
     */
    val diagnosticSamplingPercentage: Int = DEFAULT_DIAGNOSTIC_PERCENT_THRESHOLD

    fun setTestMode(testing: Boolean) {
        testMode = testing
    }

    fun isTestMode(): Boolean = testMode

    fun setAdsMuted(muted: Boolean) {
        adsMuted = muted
    }

    fun setMediationType(type: AdnMediationType) {
        mediationType = type
    }

    /**
     * A second call with the same key replaces the earlier value.
     */
    fun setParameter(key: String, value: Any) {
        parameters[key] = value
    }

    /**
     * Returns a copy, so later setParameter calls do not change a map already handed out.
     */
    fun getParameters(): Map<String, Any> = parameters.toMap()

    /** The SDK parameter `tcf_mode`; TCF strings are read unless it names another mode. */
    fun getTcfMode(): TcfMode = TcfMode.fromValue(parameters[AnalyticsConstants.TCF_MODE]) ?: TcfMode.Enabled
}
