package io.adn.sdk.internal.data.repository

import android.content.Context
import io.adn.sdk.internal.domain.repository.StorageRepository
import java.io.File

/** The SDK's files under the app's cache folder. */
internal class StorageRepositoryImpl(private val context: Context) : StorageRepository {
    override fun adFilesDir(): File = File(context.cacheDir, "adn/ads").apply { mkdirs() }

    override fun omidJsScript(): String? = File(context.filesDir, "adn/omsdk.js").takeIf { it.isFile }?.readText()
}
