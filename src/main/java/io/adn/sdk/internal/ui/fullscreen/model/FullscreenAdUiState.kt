package io.adn.sdk.internal.ui.fullscreen.model

import io.adn.sdk.internal.domain.model.ad.DisplayMode

internal fun DisplayMode.toOverlayMode(): OverlayMode = when(this) {
    DisplayMode.Overlay -> OverlayMode.Transparent
    DisplayMode.Push -> OverlayMode.None
    DisplayMode.BlurOverlay -> OverlayMode.Blurred
}

/**
 * A local file, when present, takes precedence over the remote URL; both null yields null.
 */
internal fun PromotedAppUiState.icon(): Any? = file ?: iconUrl
