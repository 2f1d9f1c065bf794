package io.adn.sdk.internal.domain.management

import android.app.Activity
import android.content.Context

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.di.modules.bidTokenHandler
import io.adn.sdk.internal.di.modules.getPublisherSignalsDataSource
import io.adn.sdk.internal.di.modules.getSdkConfigsDataSource
import io.adn.sdk.internal.di.modules.logSdkDebugInfoUseCase
import io.adn.sdk.internal.domain.handler.NoOpAdHandler
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnMediationType
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * Central manager object for the SDK lifecycle and configuration.
 *
 * This object provides the public API for initializing the SDK, creating ad components,
 * and configuring global SDK settings. It delegates the actual initialization work to [SdkInitializer].
 */
public object SdkManager {
    /**
     * One initializer is shared by every call on this object, so initialization state is
     * process-wide and the bid token handler reads the same instance.
     */
    private val sdkInitializer = SdkInitializer()

    /**
     * Initializes the SDK.
     *
     * @param context Context used to access system services.
     * @param initializationCallback The callback instance to receive initialization status.
     */
    public fun initialize(
        context: Context,
        initializationCallback: AdnInitializationCallback,
    ) {
        // Every call is forwarded, including repeated ones; whether a second call is ignored or
        // restarts initialization is left to the initializer.
        sdkInitializer.initialize(context, initializationCallback)
    }

    /**
     * Checks whether the SDK has finished initializing.
     *
     * @return True if initialized, false otherwise.
     */
    public fun isInitialized(): Boolean = sdkInitializer.isInitialized()

    /**
     * Returns the current SDK version string.
     *
     * @return The SDK version.
     */
    public fun sdkVersion(): String = "4.27.0"

    /**
     * Fetches a bid token for the given placement.
     *
     * @param placement The ad placement for which the token is needed.
     * @param callback The callback instance to receive the token or errors.
     */
    public fun getBidToken(
        placement: AdnAdPlacement,
        callback: AdnBidTokenCallback,
    ) {
        // A new handler is built on each request and handed the initializer, so the token fetch
        // can see the current init state.
        bidTokenHandler(
            placement = placement,
            callback = callback,
            initializer = sdkInitializer,
        ).fetch()
    }

    /**
     * Sets publisher targeting signals as a JSON string.
     *
     * @param jsonString JSON object containing publisher signals.
     */
    public fun setPublisherSignals(jsonString: String) {
        // Both overloads write to the same data source; which call wins when both are used depends
        // on that data source.
        getPublisherSignalsDataSource().setSignalsJson(jsonString)
    }

    /**
     * Sets publisher targeting signals from custom parameters.
     *
     * @param params Map containing key-value pairs for ad targeting.
     */
    public fun setPublisherSignals(params: Map<String, Any>) {
        getPublisherSignalsDataSource().setSignals(params)
    }

    /**
     * Returns SDK debug info built together with the current init status.
     *
     * @return String containing SDK debug info.
     */
    public fun logSdkDebugInfo(): String = logSdkDebugInfoUseCase().invoke(isInitialized())

    /**
     * Creates a new instance of the fullscreen ad component.
     *
     * If the SDK is not initialized, returns a no-op instance.
     *
     * @param adPlacement The specific ad placement for this ad.
     * @param activity The activity where the ad will be displayed.
     * @param listener Listener to handle fullscreen ad events lifecycle.
     * @return An [AdnFullscreenAd] instance with the listener set.
     */
    public fun getFullscreenAdInstance(
        adPlacement: AdnAdPlacement,
        activity: Activity,
        listener: AdnFullscreenAdListener,
    ): AdnFullscreenAd {
        // The init check runs once per call, so an instance created before initialization finishes
        // stays a no-op even after init completes; callers must ask again.
        return if (isInitialized()) {
            // Real ad components come from the component graph only after init; they are not
            // reached before that.
            sdkComponents().fullscreenAd(activity, adPlacement)
        } else {
            // The no-op handler stands in for both fullscreen and native ads, so the listener is
            // still attached and the caller gets a non-null object.
            NoOpAdHandler()
        }.also { handler ->
            handler.setListener(listener)
        }
    }

    /**
     * Creates a new instance of the native ad component.
     *
     * If the SDK is not initialized, returns a no-op instance.
     *
     * @param activity The activity where the ad will be displayed.
     * @param listener Listener to handle native ad events lifecycle.
     * @param inAppBrowserLauncher Launcher used for ad clicks.
     * @return An [AdnNativeAd] instance with the listener and launcher set.
     */
    public fun getNativeAdInstance(
        activity: Activity,
        listener: AdnNativeAdListener,
        inAppBrowserLauncher: AdnInAppBrowserLauncher?,
    ): AdnNativeAd {
        // Same rule as fullscreen: the init state is checked at creation time only.
        return if (isInitialized()) {
            sdkComponents().nativeAd(activity)
        } else {
            NoOpAdHandler()
        }.also { handler ->
            handler.setListener(listener)
            // A null launcher is passed through as is, to real and no-op handlers alike.
            handler.setInAppBrowserLauncher(inAppBrowserLauncher)
        }
    }

    /**
     * Enables or disables verbose logging.
     * Useful for debugging purposes.
     *
     * @param isVerbose True to enable verbose logs, false to disable.
     */
    public fun setIsVerbose(isVerbose: Boolean) {
        // Logging verbosity is a global setting and applies to every component, not just this
        // object.
        Logger.setVerbose(isVerbose)
    }

    /**
     * Enables or disables test mode.
     *
     * @param testing True to enable test mode, false to disable.
     */
    public fun setTestMode(testing: Boolean) {
        // Config setters can be called before initialize; they only write to the data source.
        getSdkConfigsDataSource().setTestMode(testing)
    }

    /**
     * Mutes or unmutes sound for ads served by the SDK.
     *
     * @param muted Whether the sound should be muted for ads.
     */
    public fun setAdsMuted(muted: Boolean) {
        getSdkConfigsDataSource().setAdsMuted(muted)
    }

    /**
     * Sets the mediation type used to load this SDK.
     *
     * @param mediationType The specific mediation type enum value.
     */
    public fun setMediationType(mediationType: AdnMediationType) {
        getSdkConfigsDataSource().setMediationType(mediationType)
    }

    /**
     * Stores a custom SDK parameter in the SDK configs.
     *
     * @param key The parameter name.
     * @param value The parameter value.
     */
    public fun setSdkParameter(
        key: String,
        value: Any,
    ) {
        // The value is typed as Any, so checking the key and the value type happens in the
        // data source, not here.
        getSdkConfigsDataSource().setParameter(key, value)
    }
}
