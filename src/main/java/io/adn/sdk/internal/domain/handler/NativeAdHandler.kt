package io.adn.sdk.internal.domain.handler

import android.app.Activity
import android.view.View
import androidx.compose.ui.platform.ComposeView
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.ui.nativead.NativeAdViewModel
import io.adn.sdk.internal.ui.nativead.compose.NativeAdMediaContent
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The native ad handed to the publisher: loads the bid response's media and gives it as a view
 * (NativeAdMediaContent) for the app's layout; impression and clicks reach the listener, links open
 * through the app's in-app browser launcher when it has one.
 */
internal class NativeAdHandler(private val activity: Activity) : AdnNativeAd {
    private val scope = CoroutineScope(Dispatchers.Main)
    private var listener: AdnNativeAdListener? = null
    private var launcher: AdnInAppBrowserLauncher? = null
    private var viewModel: NativeAdViewModel? = null

    override fun setListener(listener: AdnNativeAdListener) {
        this.listener = listener
        viewModel?.listener = listener
    }

    override fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?) {
        this.launcher = launcher
    }

    override fun load(bidResponse: String) {
        scope.launch {
            val sdk = sdkComponents()
            sdk.nativeAdLoader.load(bidResponse)
                .onSuccess { ad ->
                    viewModel?.destroy()
                    viewModel = sdk.nativeAdViewModel(activity, ad, launcher, sdk.createDiagnosticReporter()).also { it.listener = listener }
                    listener?.onAdLoaded()
                }
                .onFailure {
                    Logger.e("NativeAdHandler", it)
                    listener?.onAdLoadFailed(it.message ?: it.javaClass.simpleName)
                }
        }
    }

    override fun getMediaView(): View? {
        val viewModel = viewModel ?: return null
        val media = viewModel.mediaViewModel ?: return null
        return ComposeView(activity).apply {
            setContent { NativeAdMediaContent(media) { viewModel.onClicked(AdnClickElement.MainMedia) } }
        }
    }
}
