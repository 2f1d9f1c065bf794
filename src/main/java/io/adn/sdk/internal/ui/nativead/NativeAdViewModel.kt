package io.adn.sdk.internal.ui.nativead

import android.content.Context
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.data.service.ExternalLinkNavigator
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.NativeAdEntity
import io.adn.sdk.internal.domain.repository.AdTracker
import io.adn.sdk.internal.ui.common.model.ClickPosition
import io.adn.sdk.internal.ui.nativead.mapper.mapToClickTrackingData
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/** A native ad: its impression when its media is first displayed, its clicks opening its link. */
internal class NativeAdViewModel(
    context: Context,
    val ad: NativeAdEntity,
    val mediaViewModel: NativeMediaViewModel?,
    private val adTracker: AdTracker,
    private val externalLinkNavigator: ExternalLinkNavigator,
    inAppBrowserLauncher: AdnInAppBrowserLauncher?,
    diagnosticReporter: DiagnosticReporter,
) : NativeAdMediaListener, Destroyable {
    init {
        mediaViewModel?.setListener(this)
    }

    override fun onMediaDisplayed() {
        adTracker.trackImpression(ad.impressionTrackers)
    }

    fun onClicked(element: AdnClickElement, clickPosition: ClickPosition? = null) {
        adTracker.trackClick(ad.link, mapToClickTrackingData(element, clickPosition, isExternalRedirection = true))
        mediaViewModel?.onClicked()
        ad.link.url?.let(externalLinkNavigator::open)
    }

    override fun destroy() {
        mediaViewModel?.destroy()
    }
}
