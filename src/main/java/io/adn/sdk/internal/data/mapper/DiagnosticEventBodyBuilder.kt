/*
 * Turns a DiagnosticEvent into the serialisable DiagnosticEventBody by merging the event's own
 * fields with device, app and SDK configuration values. Those values are read from the three
 * injected data sources on each build call, so later calls see their current values. The builder
 * keeps no other state, and the event's free-form tag map is flattened into JSON primitives so it
 * can be serialised.
 */
package io.adn.sdk.internal.data.mapper

import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.data.api.local.SystemInfoDataSource
import io.adn.sdk.internal.data.dto.DiagnosticEventBody
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEvent
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the wire body for a diagnostic event.
 *
 * Composes the domain `DiagnosticEvent` with pieces from `AppInfoDataSource`,
 * `SystemInfoDataSource` and `SdkConfigDataSource`.
 */
internal class DiagnosticEventBodyBuilder(
    private val systemInfoDataSource: SystemInfoDataSource,
    private val appInfoDataSource: AppInfoDataSource,
    private val sdkConfigDataSource: SdkConfigDataSource,
) {

    /**
     * Fields come from three places: the event (id, dates, name, bid, session, placement), the
     * data sources read at call time (model, app version, bundle id, OS version, mediation type),
     * and fixed literals; tags go through toJsonPrimitives, so {"ms": 120, "ok": true, "err":
     * null} becomes {"ms": 120, "ok": true}.
     */
    fun build(event: DiagnosticEvent): DiagnosticEventBody = DiagnosticEventBody(
        id = event.id,
        event = "sdk_diagnostic",
        adnTechVersion = "v0.2",
        creationDate = event.creationDate,
        eventName = event.name,
        deviceModel = systemInfoDataSource.getModel(),
        appVersion = appInfoDataSource.getAppVersion(),
        applicationId = appInfoDataSource.appBundleId,
        sdkVersion = "4.27.0",
        osVersion = systemInfoDataSource.osVersion,
        operationSystem = "android",
        deviceId = "34",
        isLimitAdTracking = false,
        bidId = event.bidId,
        sdkInitDate = event.sdkInitDate,
        sdkSessionId = event.sdkSessionId,
        adPlacement = event.adPlacement,
        sdkIsSpotOp = sdkConfigDataSource.mediationType.value,
        bidEvents = event.tags.toJsonPrimitives(),
    )

    // Drops null tags; non-primitive values are sent as their string form.
    private fun Map<String, Any?>.toJsonPrimitives(): Map<String, JsonPrimitive> =
        filterValues { it != null }.mapValues { (_, value) ->
            when (value) {
                is String -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        }
}
