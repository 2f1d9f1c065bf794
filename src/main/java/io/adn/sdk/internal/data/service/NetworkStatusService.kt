/*
 * Reports the active network's transport as a short string.
 */
package io.adn.sdk.internal.data.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/** The active network's kind: wifi, cellular, ethernet, other or none. */
class NetworkStatusService(private val context: Context) {
    fun currentConnectionType(): String {
        // activeNetwork needs API 23, so older devices report "none" even when they are connected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "none"
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "none"
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        // Order decides ties: a network with both wifi and cellular transports reports "wifi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
