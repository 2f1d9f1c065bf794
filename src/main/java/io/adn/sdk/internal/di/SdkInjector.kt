package io.adn.sdk.internal.di

import io.adn.sdk.internal.di.modules.SdkModule

/** Holds the SDK's component graph, set by initSdkComponents. */
internal object SdkInjector {
    /**
     * Reading it before it is set throws; check isReady first.
     */
    lateinit var sdkModule: SdkModule

    val isReady: Boolean
        get() = ::sdkModule.isInitialized
}
