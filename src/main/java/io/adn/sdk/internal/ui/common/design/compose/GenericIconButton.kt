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
    onOutsideClick: () -> Unit = {},
    clickableEnabled: Boolean = true,
    contentDescription: String? = null,
    color: Color,
    size: DpSize,
    defaultBackground: Boolean = true,
    clickableRatio: Float = 1f,
) {
    // clickableRatio 0.5 with a 48dp size gives a 24dp onClick area in the center.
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
                    .noRippleClickable(onClick = onOutsideClick),
        )
        Icon(
            painter = painter,
            contentDescription = contentDescription,
            tint = color,
        )
        // Drawn last, so it sits over the full-size layer and takes taps inside the fraction,
        // calling onClick only when enabled; taps outside the fraction, or any tap when disabled,
        // reach onOutsideClick below.
        Box(
            modifier =
                Modifier
                    .fillMaxSize(clickableRatio)
                    .noRippleClickable(clickableEnabled, onClick),
        )
    }
}
