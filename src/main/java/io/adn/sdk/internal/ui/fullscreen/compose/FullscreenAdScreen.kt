/*
 * Renders a fullscreen ad from a view model's state flow: the active scene fills the screen and
 * cross-fades whenever its index changes, and an optional overlay scene is drawn on top of it.
 * Each scene view model is sent by its runtime type to the matching HTML, image, video or
 * promoted-app-card composable. Both the active and the overlay scene are looked up by index in
 * the same sceneViewModels list, so the indices in the state must point into that list.
 */
package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import io.adn.sdk.internal.ui.fullscreen.model.OverlayMode
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenHtmlSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenImageSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenPromotedAppCardViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.ui.utils.noClickable

@Composable
internal fun FullscreenAdScreen(
    viewModel: FullscreenAdViewModel,
    modifier: Modifier = Modifier
) {
    // Each new state emitted by uiState triggers recomposition, and the delegate always reads the
    // latest value.
    val uiState by viewModel.uiState.collectAsState()

    Box(
        modifier = modifier.fillMaxSize().background(uiState.backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        // Keyed on the scene index, so only an index change starts the 1000 ms fade; an index
        // outside the list shows nothing, and Blurred overlay mode blurs the scenes underneath by
        // 12 dp.
        AnimatedContent(
            targetState = uiState.activeSceneIndex,
            modifier = Modifier.fillMaxSize().then(
                if (uiState.overlayMode == OverlayMode.Blurred) Modifier.blur(12.dp) else Modifier
            ),
            transitionSpec = { fadeIn(tween(1000)) togetherWith fadeOut(tween(1000)) },
            label = ""
        ) { index ->
            viewModel.sceneViewModels.getOrNull(index)?.let { sceneVM ->
                SceneContent(
                    sceneVM,
                    Modifier.fillMaxSize().background(uiState.backgroundColor)
                )
            }
        }

        // Drawn after the animated content inside the same Box, so it sits on top; with mode None
        // no overlay is composed.
        if (uiState.overlayMode != OverlayMode.None) {
            // overlay
            viewModel.sceneViewModels.getOrNull(uiState.overlaySceneIndex)?.let { sceneVM ->
                SceneContent(sceneVM, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun SceneContent(
    model: FullscreenSceneViewModel,
    modifier: Modifier,
) {
    Box(
        modifier = modifier.noClickable(),
        contentAlignment = Alignment.TopStart
    ) {

        // Video scenes always start playing; a model matching none of these types leaves the box
        // empty.
        when (model) {
            is FullscreenHtmlSceneViewModel -> FullscreenAdHtmlScreen(model)
            is FullscreenImageSceneViewModel -> FullscreenAdImageScreen(model)
            is FullscreenVideoSceneViewModel -> FullscreenAdVideoScreen(model, autoPlay = true)
            is FullscreenPromotedAppCardViewModel -> FullscreenAdPromotedAppCard(model)
        }
    }
}
