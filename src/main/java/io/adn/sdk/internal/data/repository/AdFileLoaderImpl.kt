/*
 * Gives callers a local copy of an ad file. loadAdFile first asks getAdFile for a cached copy and
 * only downloads, on the IO dispatcher, when there is none. Both paths find the file through
 * fileOf, so a file stored by download is the one a later getAdFile returns with fromCache = true.
 * Every download attempt, failed or not, adds one entry to the metrics repository; cache hits add
 * none.
 */
package io.adn.sdk.internal.data.repository

import io.adn.sdk.internal.common.utils.now
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.repository.AdFileLoader
import io.adn.sdk.internal.domain.repository.AssetDownloadInfo
import io.adn.sdk.internal.domain.repository.AssetDownloadMetricsRepository
import io.adn.sdk.internal.domain.repository.StorageRepository
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads ad files into the storage folder, one file per URL (named by the URL's hash), and
 * records each download (success, size in KB, duration in seconds) for the bid token.
 */
internal class AdFileLoaderImpl(
    private val remoteDataSource: RemoteDataSource,
    private val storageRepository: StorageRepository,
    private val assetMetricsRepository: AssetDownloadMetricsRepository,
) : AdFileLoader {

    override suspend fun loadAdFile(fileUrl: String, fileType: FileContentType): Result<FileResource.Local> =
        getAdFile(fileUrl, fileType)?.let { Result.success(it) } ?: withContext(Dispatchers.IO) { download(fileUrl, fileType) }

    /**
     * A missing path, a directory or a zero-length file all count as a miss, so an empty leftover
     * is fetched again.
     */
    override fun getAdFile(fileUrl: String, fileType: FileContentType): FileResource.Local? =
        fileOf(fileUrl, fileType).takeIf { it.isFile && it.length() > 0 }
            ?.let { FileResource.Local(it, fileUrl, fileType, fromCache = true) }

    private fun download(fileUrl: String, fileType: FileContentType): Result<FileResource.Local> {
        val start = System.currentTimeMillis()
        val result = remoteDataSource.get(fileUrl).mapCatching { bytes ->
            if (bytes.isEmpty()) throw AdException(AdError.AssetDownloadError, "empty file at $fileUrl")
            val file = fileOf(fileUrl, fileType)
            // Bytes are written to a sibling .part file and then renamed, so getAdFile never finds
            // a half-written file under the final name; a write error or a failed rename becomes a
            // failure result through mapCatching.
            val part = File(file.path + ".part")
            part.writeBytes(bytes)
            if (!part.renameTo(file)) throw AdException(AdError.AssetDownloadError, "cannot store $file")
            FileResource.Local(file, fileUrl, fileType, fromCache = false)
        }
        // A failure is recorded with success 0 and size 0. Example: 5,120 bytes fetched in 1,500
        // ms give downloadedSize 5.0 and downloadDuration 1.5.
        assetMetricsRepository.addDownloadInfo(
            AssetDownloadInfo(
                date = now(),
                downloadSuccess = if (result.isSuccess) 1 else 0,
                downloadedSize = (result.getOrNull()?.file?.length() ?: 0L) / 1024.0,
                downloadDuration = (System.currentTimeMillis() - start) / 1000.0,
            ),
        )
        return result
    }

    private fun fileOf(fileUrl: String, fileType: FileContentType): File {
        // The digest is printed as 40 lowercase hex characters, so one URL always maps to one
        // name; the extension keeps the same URL under two file types apart.
        val hash = MessageDigest.getInstance("SHA-1").digest(fileUrl.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(storageRepository.adFilesDir(), "$hash.${fileType.extension}")
    }
}
