package io.adn.sdk.internal.di.modules

import android.app.Activity
import android.content.Context
import io.adn.sdk.internal.data.api.local.AdvertisingIdsDataSource
import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.api.local.PrivacyDataSource
import io.adn.sdk.internal.data.api.local.PublisherSignalsDataSource
import io.adn.sdk.internal.data.api.local.SdkConfigDataSource
import io.adn.sdk.internal.data.api.local.SharedPreferencesDataSource
import io.adn.sdk.internal.data.api.local.SystemInfoDataSource
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.service.NetworkStatusService
import io.adn.sdk.internal.di.SdkInjector
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.handler.NoOpAdHandler
import io.adn.sdk.internal.domain.repository.AdTrackerSender
import io.adn.sdk.internal.domain.usecase.LogSdkDebugInfoUseCase
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnNativeAd
import kotlinx.serialization.json.Json

internal interface ProviderModule {
    val context: Context
    val json: Json
}

internal class ProviderModuleImpl(override val context: Context) : ProviderModule {
    override val json: Json by lazy { Json { ignoreUnknownKeys = true } }
}

internal interface NetworkModule {
    val remoteDataSource: RemoteDataSource
}

internal class NetworkModuleImpl : NetworkModule {
    override val remoteDataSource: RemoteDataSource by lazy { RemoteDataSource() }
}

internal interface DataSourceModule {
    val sharedPreferencesDataSource: SharedPreferencesDataSource
    val systemInfoDataSource: SystemInfoDataSource
    val appInfoDataSource: AppInfoDataSource
    val privacyDataSource: PrivacyDataSource
    val advertisingIdsDataSource: AdvertisingIdsDataSource
    val publisherSignalsDataSource: PublisherSignalsDataSource
    val sdkConfigsDataSource: SdkConfigDataSource
}

/** The settings and publisher signals are the process-wide ones, set before or after initialize. */
internal class DataSourceModuleImpl : DataSourceModule {
    private val context get() = SdkInjector.sdkModule.context
    override val sharedPreferencesDataSource by lazy { SharedPreferencesDataSource(context) }
    override val systemInfoDataSource by lazy { SystemInfoDataSource(context) }
    override val appInfoDataSource by lazy { AppInfoDataSource(context) }
    override val privacyDataSource by lazy { PrivacyDataSource(context) }
    override val advertisingIdsDataSource by lazy { AdvertisingIdsDataSource(context) }
    override val publisherSignalsDataSource: PublisherSignalsDataSource get() = getPublisherSignalsRepository()
    override val sdkConfigsDataSource: SdkConfigDataSource get() = getSdkConfigsDataSource()
}

internal interface ServicesModule {
    val networkStatusService: NetworkStatusService
}

internal class ServicesModuleImpl : ServicesModule {
    override val networkStatusService by lazy { NetworkStatusService(SdkInjector.sdkModule.context) }
}

internal interface AnalyticsModule {
    fun createDiagnosticReporter(): DiagnosticReporter
    val adTrackerSender: AdTrackerSender
}

internal interface UseCaseModule {
    val logSdkDebugInfoUseCase: LogSdkDebugInfoUseCase
}

internal class UseCaseModuleImpl : UseCaseModule {
    override val logSdkDebugInfoUseCase by lazy { LogSdkDebugInfoUseCase() }
}

internal interface AdFactoryModule {
    fun fullscreenAd(activity: Activity, placement: AdnAdPlacement): AdnFullscreenAd
    fun nativeAd(activity: Activity): AdnNativeAd
}

/** Fullscreen and native ads are not in the build yet (README): their instances do nothing. */
internal class AdFactoryModuleImpl : AdFactoryModule {
    override fun fullscreenAd(activity: Activity, placement: AdnAdPlacement): AdnFullscreenAd = NoOpAdHandler()
    override fun nativeAd(activity: Activity): AdnNativeAd = NoOpAdHandler()
}
