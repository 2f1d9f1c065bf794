package io.adn.sdk.internal.ui.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared sizes and colors for the SDK's Compose ad controls.
 */
internal object UIConstants {
    val ICON_BUTTON_PADDING = 12.dp
    val ICON_BUTTON_COLOR_DISABLED = Color(0xFF9E9E9E)
    val COUNTDOWN_PROGRESS_COLOR = Color(0xFFFFFFFF)
    val COUNTDOWN_STROKE_SIZE = 2.dp
    val NATIVE_ICON_BUTTON_SIZE = 24.dp
    val NATIVE_ICON_BUTTON_COLOR = Color(0xFFFFFFFF)
}
