package io.adn.sdk.internal.ui.common.model

/** Where a tap landed, in pixels of the tapped element. */
data class ClickPosition(val x: Int, val y: Int)
