/*
 * Builds the SDK's repositories, the ad JSON parser and the token data converter, each inside a
 * lazy block, so an object is made on the first read of its property and that same object is
 * returned on every later read. Constructor arguments come from the component graph in
 * SdkInjector.sdkModule. Some properties depend on others, so reading one can build a chain: the
 * lifecycle observer builds the session repository, and the bid token repository pulls several
 * data sources, repositories and a new diagnostic reporter from the graph.
 */
package io.adn.sdk.internal.di.modules

import adn.analytics.AdnDataConverter
import io.adn.sdk.internal.data.parser.AdJsonParser
import io.adn.sdk.internal.data.repository.AppLifecycleObserver
import io.adn.sdk.internal.data.repository.AssetDownloadMetricsRepositoryImpl
import io.adn.sdk.internal.data.repository.BidTokenRepositoryImpl
import io.adn.sdk.internal.data.repository.DeviceMetricsRepositoryImpl
import io.adn.sdk.internal.data.repository.PrivacyRepositoryImpl
import io.adn.sdk.internal.data.repository.SdkSessionRepositoryImpl
import io.adn.sdk.internal.data.repository.StorageRepositoryImpl
import io.adn.sdk.internal.di.SdkInjector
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

internal class RepositoryModuleImpl : RepositoryModule {
    /**
     * A getter, not a stored value: every read goes to SdkInjector.sdkModule at that moment, so
     * the graph has to be set by the time any lazy property here is first read, not when this
     * class is built.
     */
    private val sdkModule get() = SdkInjector.sdkModule

    override val storageRepository: StorageRepository by lazy { StorageRepositoryImpl(sdkModule.context) }
    override val privacyRepository: PrivacyRepository by lazy {
        PrivacyRepositoryImpl(sdkModule.privacyDataSource, sdkModule.sdkConfigsDataSource)
    }
    override val deviceMetricsRepository: DeviceMetricsRepository by lazy { DeviceMetricsRepositoryImpl(sdkModule.context) }
    override val sdkSessionRepository: SdkSessionRepository by lazy {
        SdkSessionRepositoryImpl(sdkModule.sharedPreferencesDataSource)
    }
    /**
     * Reads this class's own sdkSessionRepository, building it first if it was not read yet.
     */
    override val appLifecycleObserver: AppLifecycleObserver by lazy { AppLifecycleObserver(sdkSessionRepository) }
    override val remoteDataRepository: RemoteDataRepository by lazy { object : RemoteDataRepository {} }
    override val adJsonParser: AdJsonParser by lazy { AdJsonParser(sdkModule.json) }
    override val bidTokenRepository: BidTokenRepository by lazy {
        // Inside with(sdkModule), unqualified names resolve on sdkModule before this class, so
        // sdkSessionRepository, assetDownloadMetricsRepository, tokenDataConverter and
        // createDiagnosticReporter() here are taken from the graph. The reporter is created once,
        // when this repository is first built.
        with(sdkModule) {
            BidTokenRepositoryImpl(
                advertisingIdsDataSource = advertisingIdsDataSource,
                systemInfoDataSource = systemInfoDataSource,
                appInfoDataSource = appInfoDataSource,
                publisherSignalsDataSource = publisherSignalsDataSource,
                privacyDataSource = privacyDataSource,
                networkStatusService = networkStatusService,
                sdkSessionRepository = sdkSessionRepository,
                assetDownloadMetricsRepository = assetDownloadMetricsRepository,
                dataConverter = tokenDataConverter,
                diagnosticReporter = createDiagnosticReporter(),
            )
        }
    }
    override val tokenDataConverter: AdnDataConverter by lazy { AdnDataConverter() }
    override val bidFetcherRepository: BidFetcherRepository by lazy { object : BidFetcherRepository {} }
    override val assetDownloadMetricsRepository: AssetDownloadMetricsRepository by lazy { AssetDownloadMetricsRepositoryImpl() }
    override val installReferrerRepository: InstallReferrerRepository by lazy { object : InstallReferrerRepository {} }
    override val installReferrerStorage: InstallReferrerStorage by lazy { object : InstallReferrerStorage {} }
}
