/*
 * Opens the SDK's private preferences file, adn_sdk_prefs; Android returns the same instance on
 * every call.
 */
package io.adn.sdk.internal.data.api.local

import android.content.Context
import android.content.SharedPreferences

/** The SDK's own preferences file. */
class SharedPreferencesDataSource(private val context: Context) {
    fun getSharedPreferences(): SharedPreferences =
        context.getSharedPreferences("adn_sdk_prefs", Context.MODE_PRIVATE)
}
