/*
 * Renders a fullscreen HTML ad as layers stacked in one Box, driven by the state that the view
 * model exposes as a flow. On each recomposition it reads the current state and draws the web view
 * when a controller exists. It then adds the loading card and the privacy, CTA, store-overlay and
 * close controls in that order, so later layers draw on top. Every user action goes back to the
 * view model, which owns all state changes.
 */
package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.adn.sdk.R
import io.adn.sdk.internal.ui.common.design.compose.AdHtmlWebView
import io.adn.sdk.internal.ui.common.design.compose.closeButton
import io.adn.sdk.internal.ui.common.design.compose.ctaButton
import io.adn.sdk.internal.ui.common.design.compose.privacyButton
import io.adn.sdk.internal.ui.common.design.compose.storeOverlay
import io.adn.sdk.internal.ui.fullscreen.model.icon
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import io.adn.sdk.publisher.AdnClickElement

@Composable
internal fun FullscreenAdHtmlScreen(
    viewModel: FullscreenHtmlSceneViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsState makes the screen recompose whenever the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    val config = uiState.config
    val controller = uiState.controller
    val promotedAppUiState = uiState.promotedAppUiState
    val showLoadingCard = uiState.showLoadingCard

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no controller the web view is skipped, but the overlays below still render.
        if (controller != null) {
            // A click that reports no element is counted as MainMedia. A finished load marks the
            // ad as displayed, and a load failure closes it.
            AdHtmlWebView(
                controller = controller,
                redirectionStrategy = config.redirectionStrategy,
                modifier = Modifier.fillMaxSize(),
                onLoaded = viewModel::onDisplayed,
                onFailure = viewModel::onClose,
                onClick = { innerLink, clickElement, clickPosition ->
                    viewModel.onClicked(clickElement ?: AdnClickElement.MainMedia, clickPosition, innerLink)
                },
            )
        }
        // The loading card is drawn above the web view, hiding it until the state clears the flag.
        if (showLoadingCard) {
            FullscreenAdLoadingScreen(
                appIconUrl = promotedAppUiState?.icon(),
                loadingMessage = stringResource(R.string.adn__loading),
            )
        }
        if (config.privacyConfig.enabled) {
            privacyButton(config.privacyConfig) { viewModel.onPrivacyPolicyClicked() }.invoke(this)
        }
        if (config.ctaConfig.enabled) {
            ctaButton(config.ctaConfig, promotedAppUiState) { viewModel.onClicked(AdnClickElement.Cta) }.invoke(this)
        }
        // The store overlay waits until the loading card is gone and promoted app data exists, so
        // the two never show together.
        if (config.storeConfig.enabled && !showLoadingCard && promotedAppUiState != null) {
            storeOverlay(
                delay = config.storeConfig.delay,
                dismissable = config.storeConfig.dismissable,
                onClick = {
                    viewModel.onClicked(AdnClickElement.StoreOverlay)
                },
                promotedApp = promotedAppUiState,
                ctaConfig = config.ctaConfig,
            ).invoke(this)
        }
        // The close button is added last so it sits above every other layer. A tap on it closes
        // the ad, while onOutsideClick records a Close click instead.
        closeButton(
            config = uiState.effectiveCloseConfig,
            onClick = { viewModel.onClose() },
            iconResId = uiState.effectiveCloseIcon,
            onOutsideClick = { viewModel.onClicked(AdnClickElement.Close) },
        ).invoke(this)
    }
}
