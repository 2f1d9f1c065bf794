package io.adn.sdk.internal.domain.model.config

/**
 * Where privacy consent comes from: the app's TCF/GPP strings, or a fixed answer. Set by the SDK
 * parameter `tcf_mode` with one of the [value]s.
 */
enum class TcfMode(val value: String) {
    Enabled("enabled"),
    DisabledWithConsent("disabled_with_consent"),
    DisabledWithoutConsent("disabled_without_consent");

    companion object {
        /**
         * Matching is by equality, so only a string equal to a value (case included) maps;
         * anything else, null included, gives null.
         */
        fun fromValue(value: Any?): TcfMode? = entries.firstOrNull { it.value == value }
    }
}
