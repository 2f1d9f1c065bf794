package io.adn.sdk.internal.domain.repository

/** One asset download, as the bid token reports it. */
data class AssetDownloadInfo(
    val date: String,
    val downloadSuccess: Int,
    val downloadedSize: Double,
    val downloadDuration: Double,
)

/** The last asset downloads, oldest first. */
interface AssetDownloadMetricsRepository {
    /**
     * The entry is appended after the older ones.
     */
    fun addDownloadInfo(info: AssetDownloadInfo)

    fun getAllDownloadInfo(): List<AssetDownloadInfo>
}
