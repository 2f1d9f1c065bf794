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
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.internal.domain.model.ad.toPublicAdInfo
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/** A native ad: its impression when its media is first displayed, its clicks opening its link. */
internal class NativeAdViewModel(
    context: Context,
    val ad: NativeAdEntity,
    val mediaViewModel: NativeMediaViewModel?,
    private val adTracker: AdTracker,
    private val externalLinkNavigator: ExternalLinkNavigator,
    private val inAppBrowserLauncher: AdnInAppBrowserLauncher?,
    diagnosticReporter: DiagnosticReporter,
) : NativeAdMediaListener, Destroyable {
    var listener: AdnNativeAdListener? = null

    init {
        // The media reports its display back here; without this, no impression is tracked.
        mediaViewModel?.setListener(this)
    }

    override fun onMediaDisplayed() {
        // The publisher hears of the impression only when the tracker reports it as tracked.
        if (adTracker.trackImpression(ad.impressionTrackers)) listener?.onAdImpression(ad.toPublicAdInfo())
    }

    fun onClicked(element: AdnClickElement, clickPosition: ClickPosition? = null) {
        // Every click is tracked as an external redirection before the link opens, whichever way
        // it opens.
        adTracker.trackClick(ad.link, mapToClickTrackingData(element, clickPosition, isExternalRedirection = true))
        mediaViewModel?.onClicked()
        listener?.onAdClicked()
        // The app's own browser first; the SDK opens the link outside when there is none or it refuses.
        ad.link.url?.let { url -> if (inAppBrowserLauncher?.launch(url) != true) externalLinkNavigator.open(url) }
    }

    /**
     * Only the media is destroyed; the publisher's listener stays set.
     */
    override fun destroy() {
        mediaViewModel?.destroy()
    }
}
