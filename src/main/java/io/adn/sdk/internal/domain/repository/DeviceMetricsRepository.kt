package io.adn.sdk.internal.domain.repository

/** The device's state that diagnostics carry. */
interface DeviceMetricsRepository {
    /** PowerManager's thermal status (0 = none). */
    fun thermalState(): Int
}
