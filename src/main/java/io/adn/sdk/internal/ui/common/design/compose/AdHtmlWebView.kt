package io.adn.sdk.internal.ui.common.design.compose

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.common.mraid.MraidController
import io.adn.sdk.internal.ui.common.mraid.MraidListener
import io.adn.sdk.publisher.AdnClickElement

/**
 * Shows the controller's loaded web view. The creative's link opens (mraid.open or a followed
 * link) are clicks unless the strategy disables them; mraid.close fails the scene over to its close.
 * [onClick] gets whether the click was the user's, its element (null: the media) and position.
 */
@Composable
internal fun AdHtmlWebView(
    controller: MraidController,
    redirectionStrategy: RedirectionStrategy,
    modifier: Modifier = Modifier,
    onLoaded: () -> Unit,
    onFailure: () -> Unit,
    onClick: (Boolean, AdnClickElement?, ClickPosition?) -> Unit,
) {
    // With no web view (not loaded, or already destroyed), nothing is drawn and the failure is
    // reported once per controller.
    val webView = controller.webView ?: return LaunchedEffect(controller) { onFailure() }
    // Keyed on the strategy too, so a new strategy installs a new listener. Disposal detaches it
    // so the controller stops calling this composition.
    DisposableEffect(controller, redirectionStrategy) {
        controller.listener = object : MraidListener {
            override fun onOpen(url: String, userInitiated: Boolean) {
                // Element null means the media; the position is unknown for web view opens.
                if (redirectionStrategy != RedirectionStrategy.DisableAll) onClick(userInitiated, null, null)
            }

            // A creative's mraid.close is reported as a failure of the scene.
            override fun onClose() = onFailure()
        }
        onDispose { controller.listener = null }
    }
    // The page was loaded ahead, so showing it counts as loaded, once per controller.
    LaunchedEffect(controller) { onLoaded() }
    // A view that still has a parent must be detached before AndroidView adds it, or Android
    // throws IllegalStateException.
    AndroidView(
        factory = { webView.also { (it.parent as? ViewGroup)?.removeView(it) } },
        modifier = modifier,
    )
}
