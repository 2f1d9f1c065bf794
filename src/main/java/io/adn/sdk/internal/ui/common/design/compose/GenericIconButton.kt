package io.adn.sdk.internal.ui.common.design.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.DpSize

import io.adn.sdk.internal.ui.utils.defaultButtonBackground
import io.adn.sdk.internal.ui.utils.noRippleClickable

/**
 * The outer box fixes the size; the icon draws centered over a background layer.
 */
@Composable
internal fun GenericIconButton(
    modifier: Modifier = Modifier,
    painter: Painter,
    onClick: () -> Unit,
    onDisabledClick: () -> Unit = {},
    enabled: Boolean = true,
    contentDescription: String? = null,
    tint: Color,
    size: DpSize,
    defaultBackground: Boolean = true,
    sizeFraction: Float = 1f,
) {
    // sizeFraction 0.5 with a 48dp size gives a 24dp onClick area in the center.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        val background =
            if (defaultBackground) {
                Modifier.defaultButtonBackground()
            } else {
                // Without the default background, clipping to a circle still keeps the lower
                // layer's tap area circular.
                Modifier.clip(CircleShape)
            }
        // Background layer; uses the default enabled state of noRippleClickable
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .then(background)
                    .noRippleClickable(onClick = onDisabledClick),
        )
        Icon(
            painter = painter,
            contentDescription = contentDescription,
            tint = tint,
        )
        // Drawn last, so it sits over the full-size layer and takes taps inside the fraction,
        // calling onClick only when enabled; taps outside the fraction, or any tap when disabled,
        // reach onDisabledClick below.
        Box(
            modifier =
                Modifier
                    .fillMaxSize(sizeFraction)
                    .noRippleClickable(enabled, onClick),
        )
    }
}
