package io.adn.sdk.internal.ui.nativead

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.domain.repository.AdMeasurementController
import io.adn.sdk.internal.ui.nativead.mapper.mapToNativeAdImageUiState
import io.adn.sdk.internal.ui.nativead.state.NativeAdImageUiState
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Image media: displayed once its image is drawn. */
internal class NativeImageMediaViewModel(
    asset: NativeAdAsset.Media.Image,
    adMeasurementController: AdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: ViewVisibilityTracker = ViewVisibilityTracker(),
) : NativeMediaViewModel(asset, visibilityTracker, adMeasurementController, diagnosticReporter) {
    /**
     * Built once from the asset and never updated, so collectors only ever see this first value.
     */
    val uiState: StateFlow<NativeAdImageUiState> = MutableStateFlow(mapToNativeAdImageUiState(asset)).asStateFlow()

    /**
     * Each call repeats the displayed notification.
     */
    fun onImageRendered() {
        // Set first, so anything notifyMediaDisplayed reads already sees Success.
        renderingState = RenderingState.Success
        notifyMediaDisplayed()
    }
}
