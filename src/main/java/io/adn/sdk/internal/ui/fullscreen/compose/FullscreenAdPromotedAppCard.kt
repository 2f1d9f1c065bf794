/*
 * Renders a fullscreen ad card for a promoted app: icon, name and a call-to-action button, centred
 * on a coloured background, with a close control on top. All content comes from the view model's
 * uiState flow, so each new state recomposes the card. Every user action goes back through
 * onClicked or onClose. The outer Box stacks its layers in drawing order: an optional full-area
 * click catcher, then the content column, then the close control.
 */
package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import io.adn.sdk.internal.ui.common.design.compose.closeButton
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.fullscreen.model.icon
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenPromotedAppCardViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenSceneViewModel
import io.adn.sdk.internal.ui.utils.clickWithCoordinates
import io.adn.sdk.internal.ui.utils.toColor
import io.adn.sdk.publisher.AdnClickElement

/**
 * The caller's modifier is applied to the outer Box ahead of fillMaxSize and background, so its
 * size limits or padding take effect first.
 */
@Composable
internal fun FullscreenAdPromotedAppCard(
    viewModel: FullscreenPromotedAppCardViewModel,
    modifier: Modifier = Modifier
) {
    // collectAsState keeps collecting while this composable stays in composition. Because the
    // delegate re-reads state on each emission, config and promotedAppUiState below are only
    // snapshots for the current recomposition.
    val state by viewModel.uiState.collectAsState()
    val config = state.config
    val promotedAppUiState = state.promotedAppUiState
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(state.backgroundColor)
    ) {
        // Drawn before the content Column, so the CTA button above it keeps its own click; while
        // redirection is enabled a tap anywhere else is reported as a MainMedia click with its x/y
        // position. The close button is drawn last, so it stays on top and keeps its own click.
        if (state.isRedirectionEnabled) {
            // matchParentSize makes this layer cover the whole outer Box without adding to that
            // Box's measured size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickWithCoordinates(
                        element = AdnClickElement.MainMedia
                    ) { clickedElement, x, y ->
                        viewModel.onClicked(clickedElement, ClickPosition(x, y))
                    }
            )
        }

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The height is fixed at 130dp and the width follows the loaded image's aspect ratio.
            // With contentDescription null, accessibility services get no description for the
            // icon.
            AsyncImage(
                model = promotedAppUiState.icon(),
                contentDescription = null,
                modifier = Modifier
                    .height(130.dp)
                    .clip(RoundedCornerShape(24.dp)),
            )

            Spacer(modifier = Modifier.height(30.dp))

            // A null name renders as empty text, so the spacers keep the layout unchanged. Long
            // names wrap to at most three lines and end in an ellipsis.
            Text(
                text = promotedAppUiState.name ?: "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp)
                    .wrapContentHeight(),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = TextStyle(
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(modifier = Modifier.height(30.dp))

            // Both colours are parsed from the CTA config with toColor, so the button's fill and
            // label follow the ad's configuration and not the Material theme.
            val ctaColors = ButtonDefaults.buttonColors(
                containerColor = config.ctaConfig.color.toColor(),
                contentColor = config.ctaConfig.textColor.toColor()
            )

            // CTA taps call onClicked without a ClickPosition, while taps on the MainMedia layer
            // pass their coordinates. widthIn sets only a 120dp minimum, so a long label widens
            // the button.
            Button(
                onClick = { viewModel.onClicked(AdnClickElement.Cta) },
                modifier = Modifier
                    .height(52.dp)
                    .widthIn(min = 120.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ctaColors
            ) {
                // The label colour is set directly, besides contentColor, so the config's text
                // colour applies even if the Text style would override the content colour.
                Text(
                    config.ctaConfig.text,
                    color = config.ctaConfig.textColor.toColor(),
                    fontSize = 22.sp
                )
            }
        }

        // closeButton builds a BoxScope content lambda, rendered here in this Box
        closeButton(
            config = state.effectiveCloseConfig,
            onClick = viewModel::onClose,
            onOutsideClick = { viewModel.onClicked(AdnClickElement.Close) }
        )()
    }
}
