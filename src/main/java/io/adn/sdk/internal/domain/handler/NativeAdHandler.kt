/*
 * load runs on the main thread. On success it destroys any earlier view model and builds a new one
 * from the loaded ad, the launcher set at that time and a diagnostic reporter keyed by the ad's id
 * and the lowercased NATIVE placement name. setListener reaches both the current view model and
 * later ones, so it can be called before or after load. getMediaView wraps the view model's media
 * in a new ComposeView on each call. For an Activity that is not a LifecycleOwner, it attaches an
 * ActivityViewTreeOwner, which starts RESUMED, follows that activity's callbacks and unregisters
 * itself when the activity is destroyed.
 */
package io.adn.sdk.internal.domain.handler

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.ui.nativead.NativeAdViewModel
import io.adn.sdk.internal.ui.nativead.compose.NativeAdMediaContent
import io.adn.sdk.publisher.AdnAdPlacement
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
    /**
     * Read only when a load succeeds, so a launcher set later reaches the next loaded ad, not the
     * current one.
     */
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
                    val diagnosticReporter = sdk.createDiagnosticReporter(ad.extra.id, AdnAdPlacement.NATIVE.name.lowercase())
                    // The listener is attached before onAdLoaded fires, so the new view model can
                    // report to it from the start.
                    viewModel = sdk.nativeAdViewModel(activity, ad, launcher, diagnosticReporter).also { it.listener = listener }
                    listener?.onAdLoaded()
                }
                .onFailure {
                    Logger.e("NativeAdHandler", it)
                    listener?.onAdLoadFailed(it.message ?: it.javaClass.simpleName)
                }
        }
    }

    /**
     * Null before a successful load or when the ad has no media; each call builds a new view.
     */
    override fun getMediaView(): View? {
        val viewModel = viewModel ?: return null
        val media = viewModel.mediaViewModel ?: return null
        return ComposeView(activity).apply {
            // A plain Activity (a Unity game's) gives the view no lifecycle or saved state: owners that follow it do.
            if (activity !is LifecycleOwner) ActivityViewTreeOwner(activity).let { setViewTreeLifecycleOwner(it); setViewTreeSavedStateRegistryOwner(it) }
            setContent { NativeAdMediaContent(media) { viewModel.onClicked(AdnClickElement.MainMedia) } }
        }
    }
}

/** A lifecycle and saved state for the views of an Activity that has none, moved by that activity's callbacks. */
private class ActivityViewTreeOwner(private val activity: Activity) : SavedStateRegistryOwner, Application.ActivityLifecycleCallbacks {
    private val registry = LifecycleRegistry(this)
    /**
     * Restore runs in the field initializer while the registry is still INITIALIZED, before init
     * moves it to RESUMED; the saved-state library rejects a restore once the lifecycle has
     * started. With null there is no earlier state to bring back.
     */
    private val savedState = SavedStateRegistryController.create(this).apply { performRestore(null) }
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    init {
        // The media view is asked for while the activity shows.
        registry.currentState = Lifecycle.State.RESUMED
        // Registered on the application, so callbacks for every activity arrive here and on()
        // filters them.
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    private fun on(activity: Activity, event: Lifecycle.Event) {
        if (activity !== this.activity) return
        // Each event moves the registry one step; for example, ON_PAUSE takes it from RESUMED to
        // STARTED.
        registry.handleLifecycleEvent(event)
        // Unregistering at destroy lets the application drop its reference to this owner and to
        // the activity.
        if (event == Lifecycle.Event.ON_DESTROY) activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = on(activity, Lifecycle.Event.ON_START)
    override fun onActivityResumed(activity: Activity) = on(activity, Lifecycle.Event.ON_RESUME)
    override fun onActivityPaused(activity: Activity) = on(activity, Lifecycle.Event.ON_PAUSE)
    override fun onActivityStopped(activity: Activity) = on(activity, Lifecycle.Event.ON_STOP)
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = on(activity, Lifecycle.Event.ON_DESTROY)
}
