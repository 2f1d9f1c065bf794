/*
 * Two metric sources: a bounded in-memory list of asset downloads, which AdFileLoaderImpl fills,
 * and the device's thermal status.
 */
package io.adn.sdk.internal.data.repository

import android.content.Context
import android.os.Build
import android.os.PowerManager
import io.adn.sdk.internal.domain.repository.AssetDownloadInfo
import io.adn.sdk.internal.domain.repository.AssetDownloadMetricsRepository
import io.adn.sdk.internal.domain.repository.DeviceMetricsRepository

/** The last [MAX_ENTRIES] asset downloads of this run. */
internal class AssetDownloadMetricsRepositoryImpl : AssetDownloadMetricsRepository {
    private val entries = ArrayDeque<AssetDownloadInfo>()

    /**
     * Synchronized because downloads on IO threads can add entries at the same time; adding an
     * 11th entry drops the oldest.
     */
    @Synchronized
    override fun addDownloadInfo(info: AssetDownloadInfo) {
        entries.addLast(info)
        if (entries.size > MAX_ENTRIES) entries.removeFirst()
    }

    /**
     * Returns a copy, so callers can iterate while new downloads are added.
     */
    @Synchronized
    override fun getAllDownloadInfo(): List<AssetDownloadInfo> = entries.toList()

    private companion object {
        const val MAX_ENTRIES = 10
    }
}

internal class DeviceMetricsRepositoryImpl(private val context: Context) : DeviceMetricsRepository {
    /**
     * Below Android Q, or with no PowerManager, the result is 0, the same value PowerManager uses
     * for no throttling.
     */
    override fun thermalState(): Int =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }?.currentThermalStatus ?: 0
}
