package io.adn.sdk.internal.ui.fullscreen.model

import androidx.compose.ui.graphics.Color
import io.adn.sdk.internal.domain.model.ad.DisplayMode

/** How a scene shown over the active one is drawn. */
internal enum class OverlayMode { None, Transparent, Blurred }

/** The fullscreen ad's screen: the active scene, and the scene drawn over it in [overlayMode]. */
internal data class FullscreenAdUiState(
    val activeSceneIndex: Int = 0,
    val overlayMode: OverlayMode = OverlayMode.None,
    val overlaySceneIndex: Int = -1,
    val backgroundColor: Color = Color.Black,
)

internal fun DisplayMode.toOverlayMode(): OverlayMode = when(this) {
    DisplayMode.Overlay -> OverlayMode.Transparent
    DisplayMode.Push -> OverlayMode.None
    DisplayMode.BlurOverlay -> OverlayMode.Blurred
}

/**
 * A local file, when present, takes precedence over the remote URL; both null yields null.
 */
internal fun PromotedAppUiState.icon(): Any? = file ?: iconUrl
