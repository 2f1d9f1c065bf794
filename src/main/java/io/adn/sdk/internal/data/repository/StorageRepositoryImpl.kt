package io.adn.sdk.internal.data.repository

import android.content.Context
import io.adn.sdk.internal.domain.repository.StorageRepository
import java.io.File

/** The SDK's files under the app's cache folder; the OM SDK's script ships in the app's assets. */
internal class StorageRepositoryImpl(private val context: Context) : StorageRepository {
    /**
     * mkdirs runs on every call, so the folder comes back if the system clears the cache.
     */
    override fun adFilesDir(): File = File(context.cacheDir, "adn/ads").apply { mkdirs() }

    /**
     * Returns null when the asset is missing or cannot be read.
     */
    override fun omidJsScript(): String? = runCatching { context.assets.open("adn/omsdk.js").bufferedReader().use { it.readText() } }.getOrNull()
}
