/*
 * Builds the SDK's dependency graph by constructing every module and wrapping them all in one
 * SdkModuleImpl stored on SdkInjector; only the provider module receives a Context. Modules such
 * as the ad-loader and analytics ones look up their own dependencies lazily through
 * SdkInjector.sdkModule, so those lookups work only after the assignment at the end of
 * initSdkComponents. sdkComponents just returns whatever value is stored there.
 */
package io.adn.sdk.internal.di

import android.content.Context

import io.adn.sdk.internal.di.modules.AdFactoryModule
import io.adn.sdk.internal.di.modules.AdFactoryModuleImpl
import io.adn.sdk.internal.di.modules.AdLoaderModule
import io.adn.sdk.internal.di.modules.AdLoaderModuleImpl
import io.adn.sdk.internal.di.modules.AnalyticsModule
import io.adn.sdk.internal.di.modules.AnalyticsModuleImpl
import io.adn.sdk.internal.di.modules.DataSourceModule
import io.adn.sdk.internal.di.modules.DataSourceModuleImpl
import io.adn.sdk.internal.di.modules.MediaModule
import io.adn.sdk.internal.di.modules.MediaModuleImpl
import io.adn.sdk.internal.di.modules.NetworkModule
import io.adn.sdk.internal.di.modules.NetworkModuleImpl
import io.adn.sdk.internal.di.modules.ProviderModule
import io.adn.sdk.internal.di.modules.ProviderModuleImpl
import io.adn.sdk.internal.di.modules.RepositoryModule
import io.adn.sdk.internal.di.modules.RepositoryModuleImpl
import io.adn.sdk.internal.di.modules.SdkModule
import io.adn.sdk.internal.di.modules.SdkModuleImpl
import io.adn.sdk.internal.di.modules.ServicesModule
import io.adn.sdk.internal.di.modules.ServicesModuleImpl
import io.adn.sdk.internal.di.modules.UseCaseModule
import io.adn.sdk.internal.di.modules.UseCaseModuleImpl
import io.adn.sdk.internal.di.modules.ViewModelModule
import io.adn.sdk.internal.di.modules.ViewModelModuleImpl

/**
 * Объявляет и инициализирует зависимости SDK, которые живут внутри основного [SdkModule].
 *
 * @param context контекст, application context которого используется для инициализации
 *                зависимостей, которым нужен `Context`.
 */
@Suppress("LongMethod")
internal fun initSdkComponents(context: Context) {
    // The application context outlives any Activity, so the providers can keep it for the life of
    // the process without holding a screen alive.
    val applicationContext = context.applicationContext
    val providerModule = ProviderModuleImpl(applicationContext)
    val networkModule = NetworkModuleImpl()
    val dataSourceModule = DataSourceModuleImpl()
    val mediaModule = MediaModuleImpl()
    val serviceModule = ServicesModuleImpl()
    val adLoaderModule = AdLoaderModuleImpl()
    val repositoryModule = RepositoryModuleImpl()
    // AnalyticsModuleImpl fixes its session id, init time and diagnostic cohort when it is
    // constructed here, so they stay the same until this function runs again.
    val analyticsModule = AnalyticsModuleImpl()
    val useCaseModule = UseCaseModuleImpl()
    val viewModelModule = ViewModelModuleImpl()
    val adFactoryModule = AdFactoryModuleImpl()

    // The arguments are positional, so their order must follow SdkModuleImpl's parameters;
    // serviceModule comes before mediaModule here, unlike the construction order above.
    SdkInjector.sdkModule = SdkModuleImpl(
        providerModule,
        networkModule,
        dataSourceModule,
        serviceModule,
        mediaModule,
        adLoaderModule,
        repositoryModule,
        analyticsModule,
        useCaseModule,
        viewModelModule,
        adFactoryModule,
    )
}

/**
 * Упрощает доступ к [SdkModule].
 *
 * @return инстанс [SdkModule].
 */
internal fun sdkComponents(): SdkModule = SdkInjector.sdkModule
