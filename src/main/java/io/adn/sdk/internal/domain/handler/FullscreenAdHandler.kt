/*
 * load runs on the main thread and chains three steps: parsing the JSON, mapping it with this
 * handler's placement and loading the fullscreen ad. A failure at any step skips the rest and
 * reaches onAdLoadFailed. show takes the stored ad, clears it, builds a view model with a
 * diagnostic reporter for that ad, forwards the view model's events to the listener and then shows
 * it, so each successful load allows one show.
 */
package io.adn.sdk.internal.domain.handler

import android.app.Activity
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.mapper.mapToBidResponse
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEvent
import io.adn.sdk.internal.domain.model.ad.toPublicAdInfo
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The fullscreen ad handed to the publisher: loads the bid response into scenes, shows them in the
 * fullscreen Activity and passes the ad's impression, click and dismiss to the listener.
 */
internal class FullscreenAdHandler(
    private val activity: Activity,
    private val placement: AdnAdPlacement,
    private val createViewModel: (Activity, FullscreenAdEntity, DiagnosticReporter) -> FullscreenAdViewModel,
) : AdnFullscreenAd {
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Null until setListener; callbacks before then are dropped.
     */
    private var listener: AdnFullscreenAdListener? = null
    private var ad: FullscreenAdEntity? = null

    override fun setListener(listener: AdnFullscreenAdListener) {
        this.listener = listener
    }

    /**
     * A failed load leaves any earlier loaded ad in place; a successful one replaces it.
     */
    override fun load(bidResponse: String) {
        scope.launch {
            val sdk = sdkComponents()
            sdk.adJsonParser.parseBidResponse(bidResponse)
                .mapCatching { mapToBidResponse(placement, it) }
                .mapCatching { sdk.fullscreenAdLoader.load(activity, it).getOrThrow() }
                .onSuccess {
                    ad = it
                    listener?.onAdLoaded()
                }
                .onFailure {
                    Logger.e(TAG, it)
                    // An exception with no message reports its class name instead.
                    listener?.onAdLoadFailed(it.message ?: it.javaClass.simpleName)
                }
        }
    }

    override fun show() {
        val ad = ad ?: return Logger.e(TAG, "show() before the ad was loaded")
        // Cleared before showing, so a second show() without a new load only logs.
        this.ad = null
        val viewModel = createViewModel(activity, ad, sdkComponents().createDiagnosticReporter(ad.extra.id, placement.name.lowercase()))
        scope.launch {
            viewModel.adEvent.collect { event ->
                when (event) {
                    FullscreenAdEvent.Impression -> listener?.onAdImpression(ad.toPublicAdInfo())
                    FullscreenAdEvent.ClickThrough -> listener?.onAdClicked()
                    is FullscreenAdEvent.Dismiss -> listener?.onAdDismissed()
                }
            }
        }
        viewModel.show(activity)
    }

    private companion object {
        const val TAG = "FullscreenAdHandler"
    }
}
