/*
 * Display data for a promoted app, where a local file overrides iconUrl.
 */
package io.adn.sdk.internal.ui.fullscreen.model

import java.io.File

internal data class PromotedAppUiState(
    val file: File?,
    val iconUrl: String?,
    val name: String?,
    val description: String?
)
