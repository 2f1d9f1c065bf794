package io.adn.sdk.internal.ui.nativead.mapper

import io.adn.sdk.internal.common.utils.existsAndNotEmpty
import io.adn.sdk.internal.domain.model.ad.ClickCoordinates
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.nativead.state.NativeAdImageUiState
import io.adn.sdk.internal.ui.nativead.state.NativeAdVideoUiState
import io.adn.sdk.publisher.AdnClickElement
import java.io.File

/**
 * UI Model mappers for NativeAd components
 * These functions handle the conversion between domain models and UI state objects
 */

/**
 * Maps a NativeAdAsset.Media.Video to a NativeAdVideoUiState
 * 
 * @param asset The video asset to map
 * @return A NativeAdVideoUiState representation of the video asset
 */
internal fun mapToNativeAdVideoUiState(
    asset: NativeAdAsset.Media.Video,
) = NativeAdVideoUiState(
    uuid = asset.uuid,
    file = when (val res = asset.resource) {
        is FileResource.Local -> res.file
        is FileResource.Streaming -> null
    },
    videoUrl = when (asset.resource) {
        is FileResource.Local -> null
        is FileResource.Streaming -> asset.url
    },
    shouldPlay = true,
    isMuted = true,
)

/**
 * Maps a NativeAdAsset.Media.Image to a NativeAdImageUiState
 * 
 * @param asset The image asset to map
 * @return A NativeAdImageUiState representation of the image asset
 */
internal fun mapToNativeAdImageUiState(
    asset: NativeAdAsset.Media.Image
): NativeAdImageUiState = NativeAdImageUiState(
    uuid = asset.uuid,
    data = asset.resource.file.takeIf(File::existsAndNotEmpty) ?: asset.url
)

/**
 * Maps interaction data to a ClickData object
 * 
 * @param element The element that was clicked
 * @param clickPosition The position of the click
 * @param isAutomatic Whether the click was triggered automatically
 * @param isExternalRedirection Whether the click should open an external redirect
 * @return A ClickData object with appropriate information
 */
internal fun mapToClickTrackingData(
    element: AdnClickElement,
    clickPosition: ClickPosition? = null,
    isAutomatic: Boolean = false,
    isExternalRedirection: Boolean = false
): ClickData {
    // Coordinates stay null when no click position is passed. The default is null, so callers that
    // omit it, such as those sending automatic clicks, produce ClickData without coordinates. When
    // a position is given, x and y are copied unchanged.
    val coordinates = clickPosition?.let {
        ClickCoordinates(x = it.x, y = it.y)
    }
    // The flags keep their names in the domain model. Both default to false, so a plain user tap needs
    // only the element.
    return ClickData(
        element = element,
        clickCoordinates = coordinates,
        isAutomatic = isAutomatic,
        isExternalRedirection = isExternalRedirection
    )
}
