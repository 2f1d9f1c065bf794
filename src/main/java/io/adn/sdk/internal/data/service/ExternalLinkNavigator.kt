/*
 * Hands an ad's URL to whatever app handles ACTION_VIEW, reporting whether one was found.
 */
package io.adn.sdk.internal.data.service

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import io.adn.sdk.internal.common.logger.Logger

/** Opens an ad's link outside the SDK (browser or store). */
interface ExternalLinkNavigator {
    fun open(url: String): Boolean
}

internal class ExternalLinkNavigatorImpl(private val activity: Activity) : ExternalLinkNavigator {
    /**
     * Only ActivityNotFoundException gives false; other exceptions from startActivity reach the
     * caller.
     */
    override fun open(url: String): Boolean = try {
        // NEW_TASK makes the target open in its own task.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        Logger.e("ExternalLinkNavigator", e)
        false
    }
}
