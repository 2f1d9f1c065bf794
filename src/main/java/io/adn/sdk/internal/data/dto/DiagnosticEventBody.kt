/*
 * Holds one diagnostic event and turns it into the JSON object sent to the ad server, with
 * snake_case keys.
 */
package io.adn.sdk.internal.data.dto

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A diagnostic event as the ad server receives it. */
data class DiagnosticEventBody(
    val id: String,
    val event: String,
    val adnTechVersion: String,
    val creationDate: String,
    val eventName: String,
    val deviceModel: String,
    val appVersion: String,
    val applicationId: String,
    val sdkVersion: String,
    val osVersion: String,
    val operationSystem: String,
    val deviceId: String,
    val isLimitAdTracking: Boolean,
    val bidId: String?,
    val sdkInitDate: String?,
    val sdkSessionId: String?,
    val adPlacement: String?,
    val sdkIsSpotOp: String,
    val bidEvents: Map<String, JsonPrimitive>,
) {
    /**
     * Builds a new object on each call; keys keep the order they are put in.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("event", event)
        put("adn_tech_version", adnTechVersion)
        put("creation_date", creationDate)
        put("event_name", eventName)
        put("device_model", deviceModel)
        put("app_version", appVersion)
        put("application_id", applicationId)
        put("sdk_version", sdkVersion)
        put("os_version", osVersion)
        put("operation_system", operationSystem)
        put("device_id", deviceId)
        put("is_limit_ad_tracking", isLimitAdTracking)
        // A null bidId, like the other nullable fields below, is written as JSON null rather than
        // left out, so the key is always present.
        put("bid_id", bidId)
        put("sdk_init_date", sdkInitDate)
        put("sdk_session_id", sdkSessionId)
        put("ad_placement", adPlacement)
        put("sdk_is_spot_op", sdkIsSpotOp)
        // The bid events are nested as one object under bid_events; an empty map gives {}.
        put("bid_events", JsonObject(bidEvents))
    }
}
