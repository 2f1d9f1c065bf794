/*
 * Reads the host app's package name and version name from its Context.
 */
package io.adn.sdk.internal.data.api.local

import android.content.Context

/** The host app's id and version. */
class AppInfoDataSource(private val context: Context) {
    val appBundleId: String
        get() = context.packageName

    /**
     * Any failure, or a null version name, gives "".
     */
    fun getAppVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: ""
}
