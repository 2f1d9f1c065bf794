package io.adn.sdk.internal.ui.nativead.state

/** The image media: its stored file, else its URL. */
internal data class NativeAdImageUiState(
    val uuid: String,
    val data: Any,
)
