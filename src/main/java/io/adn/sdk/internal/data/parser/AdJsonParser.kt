package io.adn.sdk.internal.data.parser

import kotlinx.serialization.json.Json

/** Reads the ad server's JSON (bid responses) with the SDK's [Json]. */
class AdJsonParser(private val json: Json)
