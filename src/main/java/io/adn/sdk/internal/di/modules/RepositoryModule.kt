/*
 * Declares the repository and parser instances the SDK exposes as read-only properties, leaving
 * their creation to an implementation.
 */
package io.adn.sdk.internal.di.modules

import adn.analytics.AdnDataConverter

import io.adn.sdk.internal.data.parser.AdJsonParser
import io.adn.sdk.internal.data.repository.AppLifecycleObserver
import io.adn.sdk.internal.domain.repository.AssetDownloadMetricsRepository
import io.adn.sdk.internal.domain.repository.BidFetcherRepository
import io.adn.sdk.internal.domain.repository.BidTokenRepository
import io.adn.sdk.internal.domain.repository.DeviceMetricsRepository
import io.adn.sdk.internal.domain.repository.InstallReferrerRepository
import io.adn.sdk.internal.domain.repository.InstallReferrerStorage
import io.adn.sdk.internal.domain.repository.PrivacyRepository
import io.adn.sdk.internal.domain.repository.RemoteDataRepository
import io.adn.sdk.internal.domain.repository.SdkSessionRepository
import io.adn.sdk.internal.domain.repository.StorageRepository

/**
 * Контейнер для Repository.
 */
internal interface RepositoryModule {
    /**
     * storageRepository and assetDownloadMetricsRepository are read under these names from
     * SdkInjector.sdkModule when AdLoaderModuleImpl builds its file loader.
     */
    val storageRepository: StorageRepository
    val privacyRepository: PrivacyRepository
    /**
     * AnalyticsModuleImpl reads this from SdkInjector.sdkModule and hands it to every
     * DiagnosticReporterImpl it creates.
     */
    val deviceMetricsRepository: DeviceMetricsRepository
    val sdkSessionRepository: SdkSessionRepository
    val appLifecycleObserver: AppLifecycleObserver
    val remoteDataRepository: RemoteDataRepository
    /**
     * AdLoaderModuleImpl constructs its own AdJsonParser for the native loader rather than reading
     * this property.
     */
    val adJsonParser: AdJsonParser
    val bidTokenRepository: BidTokenRepository
    val tokenDataConverter: AdnDataConverter
    val bidFetcherRepository: BidFetcherRepository
    val assetDownloadMetricsRepository: AssetDownloadMetricsRepository
    val installReferrerRepository: InstallReferrerRepository
    val installReferrerStorage: InstallReferrerStorage
}
