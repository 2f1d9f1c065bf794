/*
 * Compose helpers that turn ints and layout positions into colors, alignments and square sizes,
 * and modifiers for button backgrounds and clicks. clickWithCoordinates passes the tapped element
 * with the tap's pixel position to a callback, and falls back to noClickable when disabled.
 */
package io.adn.sdk.internal.ui.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import io.adn.sdk.R
import io.adn.sdk.internal.domain.model.ui.LayoutPosition
import io.adn.sdk.publisher.AdnClickElement

/**
 * The int is read as packed ARGB, so 0xFFFF0000 gives opaque red.
 */
internal fun Int.toColor() = Color(this)

/**
 * Start and End follow layout direction, so in a right-to-left layout TopLeft lands at the top
 * right.
 */
internal fun LayoutPosition.toAlignment() : Alignment = when(this) {
    LayoutPosition.TopLeft -> Alignment.TopStart
    LayoutPosition.TopRight -> Alignment.TopEnd
    LayoutPosition.BottomLeft -> Alignment.BottomStart
    LayoutPosition.BottomRight -> Alignment.BottomEnd
}


/**
 * The int becomes both sides in dp, e.g. 24 gives a 24.dp by 24.dp square.
 */
internal fun Int.toDpSize() : DpSize {
    val size = toFloat().dp
    return DpSize(size, size)
}

@Composable
internal fun Modifier.defaultButtonBackground(): Modifier =
    paint(
        painter =  painterResource(R.drawable.adn_bgd_button),
        contentScale = ContentScale.Fit
    )

/**
 * A null indication drops the ripple, and the remembered source survives recomposition.
 */
@Composable
internal fun Modifier.noRippleClickable(
    enabled : Boolean = true,
    onClick : () -> Unit
): Modifier =
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        onClick = onClick
    )

@Composable
internal fun Modifier.clickWithCoordinates(
    element: AdnClickElement,
    enabled: Boolean = true,
    onClicked: (AdnClickElement, x: Int, y: Int) -> Unit
): Modifier {
    // When disabled no tap detector is attached, so onClicked never fires.
    if (!enabled) {
        return noClickable()
    }
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on element and onClicked, the detector restarts when either changes, so a tap reports
    // the current ones.
    return pointerInput(element, onClicked) {
        detectTapGestures {
            // The offset is in pixels relative to this element, and toInt truncates, e.g. 12.7
            // reports 12.
            onClicked(
                element,
                it.x.toInt(),
                it.y.toInt()
            )
        }
    }.hoverable(
        interactionSource = interactionSource,
        enabled = false
    )
}

internal fun Modifier.noClickable() : Modifier  {
    return clickable(
        enabled = false
    ) {  }
}

internal fun AsyncImagePainter.State.Error.message() : String {
    // Uses fixed text when the throwable has no message.
    return result.throwable.message ?: "load Image error"
}
