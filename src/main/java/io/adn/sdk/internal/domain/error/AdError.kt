package io.adn.sdk.internal.domain.error

/** What went wrong in an SDK job; the name is what diagnostics and error tokens carry. */
enum class AdError {
    /**
     * AdException's message is the bare name or "name: reason", e.g. "VastParsingError: timeout".
     * Renaming a constant changes that text.
     */
    SdkNotInitialized,
    ProtoFieldConversionError,
    BidResponseParsingError,
    VastParsingError,
    VastLoadingError,
    NoCompanionCreativesError,
    AssetDownloadError,
    AssetPreloadError,
    AssetRenderingError,
    AdRenderingError,
    AdNotLoaded,
    MeasurementError,
}

/** An [AdError] with an optional reason. */
class AdException(
    val error: AdError,
    val reason: String? = null,
) : Exception(if (reason == null) error.name else "${error.name}: $reason")
