package io.adn.sdk.internal.domain.repository

/** Fires tracking URLs, each blueprint's `[MACRO]`s replaced from [macros]. */
interface AdTrackerSender {
    /**
     * With no macros, each blueprint is fired as written.
     */
    fun track(blueprints: List<String>, macros: Map<String, String> = emptyMap())
}
