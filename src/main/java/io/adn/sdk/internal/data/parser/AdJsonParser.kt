/*
 * Turns the ad server's bid response text into a BidResponseDto using kotlinx.serialization's JSON
 * tree. Every failure comes back as a failed Result holding an AdException with
 * BidResponseParsingError. This covers text that is not JSON, JSON that is not an object, and an
 * object that lacks adm.
 */
package io.adn.sdk.internal.data.parser

import io.adn.sdk.internal.data.dto.AdConfigDto
import io.adn.sdk.internal.data.dto.BidResponseDto
import io.adn.sdk.internal.data.dto.CreativeConfigDto
import io.adn.sdk.internal.data.dto.PromotedAppDto
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/** Reads the ad server's JSON (bid responses) with the SDK's [Json]. */
class AdJsonParser(private val json: Json) {

    /** The bid response in [text]; fails with BidResponseParsingError when it is no JSON object or has no `adm`. */
    internal fun parseBidResponse(text: String): Result<BidResponseDto> = runCatching {
        // A JSON array or scalar at the root makes jsonObject throw; recoverCatching below turns
        // that into the parsing error.
        val root = json.parseToJsonElement(text).jsonObject
        // Numbers and booleans come back as text through string(), and price also accepts a
        // numeric string. In s, a non-object entry gives an empty config, so indexes still line up
        // with the creatives.
        BidResponseDto(
            id = root.string("id"),
            bi = root.string("bi"),
            price = (root["price"] as? JsonPrimitive)?.doubleOrNull,
            crid = root.string("crid"),
            cid = root.string("cid"),
            adm = root.string("adm") ?: throw AdException(AdError.BidResponseParsingError, "no adm"),
            sor = root.string("sor"),
            adc = (root["adc"] as? JsonObject)?.let { adc ->
                AdConfigDto(
                    s = (adc["s"] as? JsonArray)?.map { creative ->
                        CreativeConfigDto((creative as? JsonObject)?.mapNotNull { (key, _) -> creative.string(key)?.let { key to it } }?.toMap().orEmpty())
                    },
                    ecdm = adc.string("ecdm"),
                    ece = adc.string("ece"),
                    eccs = adc.string("eccs"),
                )
            },
            promotedApp = (root["promotedApp"] as? JsonObject)?.let {
                PromotedAppDto(it.string("name"), it.string("icon"), it.string("description"), it.string("ctaText"))
            },
        )
    }.recoverCatching { throw if (it is AdException) it else AdException(AdError.BidResponseParsingError, it.message) }

    /**
     * JsonNull is a JsonPrimitive whose content is the text null, so it is filtered out first;
     * objects and arrays fail the cast and give null.
     */
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is kotlinx.serialization.json.JsonNull }?.content
}
