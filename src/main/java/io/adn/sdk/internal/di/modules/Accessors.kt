package io.adn.sdk.internal.di.modules

import io.adn.sdk.internal.data.api.local.PublisherSignalsDataSource
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.di.SdkInjector
import io.adn.sdk.internal.domain.handler.BidTokenHandler
import io.adn.sdk.internal.domain.management.SdkInitializer
import io.adn.sdk.internal.domain.usecase.LogSdkDebugInfoUseCase
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback

// What SdkManager reaches before and after initialize. The settings and publisher signals live for
// the whole process, so setters called before initialize are kept.

private val sdkConfigs by lazy { SdkConfigDataSource() }
/**
 * Lazy top-level values, one per process, created on first access.
 */
private val publisherSignals by lazy { PublisherSignalsDataSource() }

internal fun getSdkConfigsDataSource(): SdkConfigDataSource = sdkConfigs

internal fun getPublisherSignalsDataSource(): PublisherSignalsDataSource = publisherSignals

/**
 * Before initialize, each call gets a fresh instance; after it, the module's single one.
 */
internal fun logSdkDebugInfoUseCase(): LogSdkDebugInfoUseCase =
    if (SdkInjector.isReady) SdkInjector.sdkModule.logSdkDebugInfoUseCase else LogSdkDebugInfoUseCase()

/**
 * A new handler for every request.
 */
internal fun bidTokenHandler(
    placement: AdnAdPlacement,
    callback: AdnBidTokenCallback,
    initializer: SdkInitializer,
): BidTokenHandler = BidTokenHandler(placement, callback, initializer)
