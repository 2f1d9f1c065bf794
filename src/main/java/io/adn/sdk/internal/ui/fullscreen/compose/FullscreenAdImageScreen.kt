/*
 * Shows a fullscreen image ad from the view model's UI state and sends every user action back to
 * that view model. The image is loaded asynchronously, and its load result is reported as either
 * displayed or an error. Optional layers are stacked over it in a Box: a tap-capturing layer, a
 * privacy button, a CTA button, a store overlay and the close button. Config flags in the state
 * decide which layers appear, and children declared later are drawn above earlier ones.
 */
package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import io.adn.sdk.internal.ui.common.design.compose.closeButton
import io.adn.sdk.internal.ui.common.design.compose.ctaButton
import io.adn.sdk.internal.ui.common.design.compose.privacyButton
import io.adn.sdk.internal.ui.common.design.compose.storeOverlay
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenImageSceneViewModel
import io.adn.sdk.internal.ui.utils.clickWithCoordinates
import io.adn.sdk.internal.ui.utils.message
import io.adn.sdk.publisher.AdnClickElement

@Composable
internal fun FullscreenAdImageScreen(
    viewModel: FullscreenImageSceneViewModel,
    modifier: Modifier = Modifier,
) {
    // Collecting the state flow recomposes this screen on each emission, so all the layers below
    // track the latest config and file.
    val state by viewModel.uiState.collectAsState()
    val config = state.config
    val promotedAppUiState = state.promotedAppUiState
    val file = state.file

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Nothing is drawn until a file exists, so onDisplayed is only reported after a real load
        // succeeds.
        if (file != null) {
            AsyncImage(
                model = file,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { viewModel.onDisplayed() },
                onError = { viewModel.onError(it.message()) },
                contentScale = ContentScale.Crop,
            )
        }
        // Transparent layer over the media that reports where it was tapped
        if (state.isRedirectionEnabled) Box(
            Modifier.matchParentSize().clickWithCoordinates(AdnClickElement.MainMedia) { element, x, y ->
                viewModel.onClicked(element, ClickPosition(x, y))
            }
        )

        // Each helper returns a BoxScope function that is invoked with this Box's scope to place
        // it. Because it comes after the click layer, it is drawn above that layer.
        if (config.privacyConfig.enabled) privacyButton(config.privacyConfig) {
            viewModel.onPrivacyPolicyClicked()
        }.invoke(this)
        if (config.ctaConfig.enabled) ctaButton(config.ctaConfig, promotedAppUiState) {
            viewModel.onClicked(AdnClickElement.Cta)
        }.invoke(this)

        // The overlay needs promoted app data, unlike ctaButton, which also accepts null.
        if (config.storeConfig.enabled && promotedAppUiState != null) {
            storeOverlay(
                ctaConfig = config.ctaConfig,
                promotedApp = promotedAppUiState,
                delay = config.storeConfig.delay,
                dismissable = config.storeConfig.dismissable,
                onClick = { viewModel.onClicked(AdnClickElement.StoreOverlay) },
            ).invoke(this)
        }
        // Declared last, so it is drawn above every other layer. Taps outside it are reported as a
        // click on the Close element, not as a close.
        closeButton(
            onClick = { viewModel.onClose() },
            onOutsideClick = { viewModel.onClicked(AdnClickElement.Close) },
            config = state.effectiveCloseConfig,
            iconResId = state.effectiveCloseIcon,
        ).invoke(this)
    }
}
