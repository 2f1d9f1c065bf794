/*
 * Builds the SDK's object graph from an app context, an app key and a bundle id.
 * AppComponentBuilder collects the three inputs, rejects nulls, and build() passes them with fresh
 * module objects to AppComponentImpl, whose constructor runs initialize to wire one provider field
 * per dependency. Some providers are memoized per component, while the unwrapped ones and helper
 * methods such as adLoader() or eventTrackingManager() build new objects on each call. The session
 * provider is a delegate that is filled only near the end of initialize. After the constructor
 * returns, inject(AdUnit) and the getters draw from the finished graph.
 */
package io.oblatec.internal.di;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import io.oblatec.internal.banner.BannerContainerView;
import io.oblatec.internal.banner.BannerContainerViewFactoryImpl;
import io.oblatec.internal.banner.BannerView;
import io.oblatec.internal.banner.BannerViewFactoryImpl;
import io.oblatec.internal.banner.NetworkMonitor;
import io.oblatec.internal.banner.NetworkMonitorFactoryImpl;
import io.oblatec.sdk.AdUnit;
import io.oblatec.sdk.advertisement.AdLoader;

import java.util.concurrent.Executor;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

/**
 * Holds only the static entry point and the two nested classes, with no state of its own.
 */
public final class AppComponent {
    /**
     * Every call returns a new, empty builder, so separate builds yield separate components, each
     * with its own memoized instances.
     */
    public static Component.Builder builder() {
        return new AppComponentBuilder();
    }

    /**
     * Owns every provider of the graph. The provider fields are non-final because initialize
     * assigns them after the final fields are set; each stays null until initialize reaches it, so
     * the object is usable only once its constructor has returned.
     */
    public static final class AppComponentImpl implements Component {
        public final io.oblatec.internal.di.AppComponent.AppComponentImpl self;
        /**
         * Kept so that mainThreadExecutor() and adLoader() can call module methods directly
         * instead of going through a provider field.
         */
        public final AppModule module;
        public final Context context;
        /**
         * Raw copies of the builder inputs; adRequestUseCase() reads these directly, while
         * initialize wraps the same two strings in appKeyProvider and bundleIdProvider.
         */
        public final String appKey;
        public final String bundleId;
        public io.oblatec.internal.inject.Provider<CoroutineScope> ioScope;
        public io.oblatec.internal.inject.Provider<Context> appContext;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.placement.AdContextProvider> adContextProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.admanager.AdManager> adManager;
        public io.oblatec.internal.inject.Provider<String> appKeyProvider;
        public io.oblatec.internal.inject.Provider<String> bundleIdProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.placement.AdPlacementFactory> adPlacementFactory;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.request.AdRequestFactory> adRequestFactory;
        /**
         * Starts as an empty delegate and becomes usable only once initialize sets its delegate;
         * factories that captured it earlier still work later because they hold this same provider
         * object, not a session.
         */
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.session.SdkSession> sdkSessionProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.device.DeviceInfoProvider> deviceInfoProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.parameters.OblatecSDKParameters> oblatecSdkParameters;
        public io.oblatec.internal.inject.Provider<SharedPreferences> sharedPreferences;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.core.PopUpImageController> popUpImageController;
        public io.oblatec.internal.inject.Provider<OkHttpClient> okHttpClient;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.core.ResponseInterceptor> responseInterceptor;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.core.RequestInterceptor> requestInterceptor;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.http.HttpService> httpService;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.core.ApiService> apiService;
        public io.oblatec.internal.inject.Provider<ConnectivityManager> connectivityManager;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.core.ApiRepository> apiRepository;
        public io.oblatec.internal.inject.Provider<NetworkMonitor.Factory> networkMonitor;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.remoteconfig.RemoteConfigProvider> remoteConfigProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.globalconfig.GlobalConfigProvider> globalConfigProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.availability.AvailabilityCallback> availabilityCallback;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.parameters.SdkParametersProvider> sdkParametersProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.sdk.AudioSessionProvider> audioSessionProvider;
        public io.oblatec.internal.inject.Provider<AudioManager> audioManager;
        public io.oblatec.internal.inject.Provider<io.oblatec.sdk.OblatecAudioManager> oblatecAudioManager;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.device.ClientMetadata> clientMetadata;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.events.EventRequestClient> eventRequestClient;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.events.EventsParser> eventsParser;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.events.EventRequestHelper> eventRequestHelper;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.tracking.EventTrackingManager> eventTrackingManager;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.listener.AdEventListener.Factory> adEventListener;
        public io.oblatec.internal.inject.Provider<BannerView.Factory> bannerViewFactory;
        public io.oblatec.internal.inject.Provider<BannerContainerView.Factory> bannerContainerViewFactory;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.banner.BannerRenderer.Factory> bannerRenderer;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.usecase.BannerBidRequestDataUseCase> bannerBidRequestDataUseCase;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.usecase.BannerAdRequestUseCase> bannerAdRequestUseCase;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.adloader.ResponseParser.Factory> responseParserProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.banner.AdLoadListener.Factory> adLoadListener;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.banner.VideoPlayer.Factory> videoPlayerFactory;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.retry.RetryPolicy> retryPolicyProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.omid.AdViewHolder.Factory> adViewHolderFactory;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.time.TimeProvider> timeProvider;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.omid.AdViewSession.Factory> adViewSessionFactory;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.omid.AdViewState.Factory> adViewStateFactory;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.omid.AdViewRenderer.Factory> adViewRenderer;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.core.ImageLoader.Factory> imageLoader;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.image.ImageCache.Factory> imageCache;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.banner.BannerAdFactory> bannerAdFactory;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.banner.BannerLoader> bannerLoader;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.banner.BannerListener> bannerListener;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.presenter.BannerPresenter.Factory> bannerPresenter;
        public io.oblatec.internal.inject.Provider<io.oblatec.internal.banner.DisplayBannerFactory> displayBannerFactory;

        /**
         * The builder passes freshly created modules here, so module state is not shared between
         * components it builds.
         */
        public AppComponentImpl(
                AppModule appModule,
                NetworkModule networkModule,
                BannerModule bannerModule,
                RetryModule retryModule,
                Context contextParam,
                String appKeyParam,
                String bundleIdParam
        ) {
            // The final fields are assigned before initialize so that everything it wires, and the
            // helper methods, can rely on module, context, appKey and bundleId being set.
            this.self = this;
            this.module = appModule;
            this.context = contextParam;
            this.appKey = appKeyParam;
            this.bundleId = bundleIdParam;
            // Runs after the final fields are set; every provider field is null until this call
            // returns.
            initialize(
                    appModule,
                    networkModule,
                    bannerModule,
                    retryModule,
                    contextParam,
                    appKeyParam,
                    bundleIdParam
            );
        }

        /**
         * Builds a new tracking manager per call from new helper, client and parser objects that
         * all wrap the one apiService singleton, plus the memoized availability callback and the
         * raw context. The retry-manager provider is then set by members injection rather than
         * passed to the constructor, unlike the eventTrackingManager provider field built in
         * initialize.
         */
        public final io.oblatec.internal.tracking.EventTrackingManager eventTrackingManager() {
            return injectRetryManagerIntoEvents(
                    io.oblatec.internal.tracking.EventTrackingManagerFactory.newInstance(
                            ioScope,
                            context,
                            availabilityCallback.get(),
                            eventRequestHelper(),
                            eventRequestClient(),
                            eventsParser()
                    )
            );
        }

        /**
         * New use case per call. sdkSessionProvider.get() goes through the delegate, so this
         * cannot succeed before initialize has set it; clientMetadata and adManager return their
         * memoized instances.
         */
        public final io.oblatec.internal.usecase.GenerateBidRequestDataUseCase generateBidRequestDataUseCase() {
            return new io.oblatec.internal.usecase.GenerateBidRequestDataUseCase(
                    sdkSessionProvider.get(),
                    clientMetadata.get(),
                    adManager.get()
            );
        }

        /**
         * Uses the raw appKey and bundleId fields; they hold the same strings as appKeyProvider
         * and bundleIdProvider, so this path and bannerAdRequestUseCase send identical values. The
         * repository is the shared singleton.
         */
        public final io.oblatec.internal.usecase.AdRequestUseCase adRequestUseCase() {
            return new io.oblatec.internal.usecase.AdRequestUseCase(
                    apiRepository.get(),
                    appKey,
                    bundleId
            );
        }

        /**
         * Each of these three helpers returns a new object per call, all built on the one memoized
         * apiService, so they share one HTTP stack: okHttpClient, both interceptors and
         * httpService.
         */
        public final io.oblatec.internal.events.EventRequestHelper eventRequestHelper() {
            return new io.oblatec.internal.events.EventRequestHelper(apiService.get());
        }

        public final io.oblatec.internal.events.EventRequestClient eventRequestClient() {
            return new io.oblatec.internal.events.EventRequestClient(apiService.get());
        }

        public final io.oblatec.internal.events.EventsParser eventsParser() {
            return new io.oblatec.internal.events.EventsParser(apiService.get());
        }

        /**
         * Wires every provider for this component. The statement order is significant: each
         * factory captures the current value of the provider fields it is given, so a field must
         * be assigned before it is passed on. The one exception is the sdkSessionProvider delegate.
         */
        public final void initialize(
                AppModule appModule,
                NetworkModule networkModule,
                BannerModule bannerModule,
                RetryModule retryModule,
                Context contextParam,
                String appKeyParam,
                String bundleIdParam
        ) {
            // DoubleCheck memoizes the first get(), so each value wrapped this way is a single
            // instance for this component. Providers left unwrapped, such as remoteConfigProvider,
            // adPlacementFactory or eventTrackingManager, build a new object on every get().
            this.requestInterceptor = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.core.RequestInterceptorFactory.create());
            this.responseInterceptor = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.core.ResponseInterceptorFactory.create());
            // okHttpClient captures both interceptor providers, so they must be assigned above it;
            // httpService, apiService and apiRepository then each capture a field assigned just
            // before them, giving one chain from client to repository.
            this.okHttpClient = io.oblatec.internal.dagger.DoubleCheck.provider(OkHttpClientModule.create(
                    networkModule,
                    requestInterceptor,
                    responseInterceptor
                ));
            this.httpService = io.oblatec.internal.dagger.DoubleCheck.provider(HttpServiceModule.create(networkModule, okHttpClient));
            this.apiService = io.oblatec.internal.dagger.DoubleCheck.provider(ApiServiceModule.create(networkModule, httpService));
            // The repository captures both apiService and httpService, so both must already be
            // set.
            this.apiRepository = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.core.ApiRepositoryFactory.create(apiService, httpService));
            // InstanceFactory hands back the given context, so appContext and the context field
            // refer to the same object.
            this.appContext = io.oblatec.internal.dagger.InstanceFactory.create(contextParam);
            // Filled in further down; breaks the dependency cycle around the session.
            this.sdkSessionProvider = new io.oblatec.internal.dagger.DelegateFactory<>();
            // Not wrapped in DoubleCheck, so each get() goes back to CoroutineModule;
            // eventTrackingManager() passes this provider itself rather than a resolved scope.
            this.ioScope = CoroutineModule.create(appModule);
            // Memoized and derived from appContext, which therefore has to be assigned first.
            this.audioManager = io.oblatec.internal.dagger.DoubleCheck.provider(AudioModule.create(appModule, appContext));
            this.appKeyProvider = io.oblatec.internal.dagger.InstanceFactory.create(appKeyParam);
            this.bundleIdProvider = io.oblatec.internal.dagger.InstanceFactory.create(bundleIdParam);
            // Receives sdkSessionProvider while it is still an empty delegate; this works because
            // the factory keeps the provider object and can resolve it only later.
            this.remoteConfigProvider = io.oblatec.internal.remoteconfig.RemoteConfigProviderFactory.create(
                    apiRepository,
                    audioManager,
                    sdkSessionProvider,
                    appKeyProvider,
                    bundleIdProvider
                );
            // Unlike remoteConfigProvider, this takes no session provider, so it has no tie to the
            // delegate.
            this.globalConfigProvider = io.oblatec.internal.globalconfig.GlobalConfigProviderFactory.create(
                    apiRepository,
                    audioManager,
                    appKeyProvider,
                    bundleIdProvider
                );
            // connectivityManager must precede availabilityCallback, which captures it; both come
            // from the network module and appContext, and both are memoized.
            this.connectivityManager = io.oblatec.internal.dagger.DoubleCheck.provider(ConnectivityModule.create(
                    networkModule,
                    appContext
                ));
            this.availabilityCallback = io.oblatec.internal.dagger.DoubleCheck.provider(AvailabilityModule.create(
                    networkModule,
                    appContext,
                    connectivityManager
                ));
            // A singleton that captures the still-empty session delegate, both config providers
            // and the availability callback, so all of those must be assigned above. Its
            // retry-manager source is a new RetryManagerFactory.create() rather than a shared
            // field, as is also done for eventTrackingManager and adRequestFactory.
            this.sdkParametersProvider = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.parameters.SdkParametersProviderFactory.create(
                    apiRepository,
                    sdkSessionProvider,
                    ioScope,
                    remoteConfigProvider,
                    globalConfigProvider,
                    availabilityCallback,
                    appContext,
                    io.oblatec.internal.core.RetryManagerFactory.create()
                ));
            // Memoized; oblatecAudioManager below and oblatecSdkParameters later both capture this
            // one provider, so they share its audio session provider.
            this.audioSessionProvider = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.sdk.AudioSessionProviderFactory.create(appContext));
            this.oblatecAudioManager = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.sdk.OblatecAudioManagerFactory.create(
                    audioManager,
                    audioSessionProvider
                ));
            // Unmemoized: each get() on these three returns a new object wrapping the shared
            // apiService.
            this.eventRequestHelper = io.oblatec.internal.events.EventRequestHelperFactory.create(apiService);
            this.eventRequestClient = io.oblatec.internal.events.EventRequestClientFactory.create(apiService);
            this.eventsParser = io.oblatec.internal.events.EventsParserFactory.create(apiService);
            // Unmemoized, so a holder that calls get() more than once receives different managers;
            // adManager and bannerLoader, both singletons, each capture this provider.
            this.eventTrackingManager = io.oblatec.internal.tracking.EventTrackingManagerFactory.create(
                    ioScope,
                    appContext,
                    availabilityCallback,
                    eventRequestHelper,
                    eventRequestClient,
                    eventsParser,
                    io.oblatec.internal.core.RetryManagerFactory.create()
                );
            // The ad manager is a singleton that reaches the session only through
            // sdkSessionProvider, which is still the unfilled delegate at this point.
            this.adManager = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.admanager.AdManagerFactory.create(
                    sdkSessionProvider,
                    sdkParametersProvider,
                    audioManager,
                    oblatecAudioManager,
                    eventTrackingManager,
                    appContext
                ));
            // adContextProvider and adPlacementFactory are unmemoized, but the adRequestFactory
            // singleton below captures both, so they and adManager must be assigned before it.
            this.adContextProvider = io.oblatec.internal.placement.AdContextProviderFactory.create(
                    appContext,
                    sdkSessionProvider,
                    adManager
                );
            this.adPlacementFactory = io.oblatec.internal.placement.AdPlacementFactoryFactory.create(
                    apiRepository,
                    sdkParametersProvider,
                    appKeyProvider,
                    bundleIdProvider
                );
            // This is where the session loop closes: the session takes adRequestFactory, which
            // takes adContextProvider, which takes sdkSessionProvider and adManager, and adManager
            // also takes sdkSessionProvider. The delegate is what lets that chain be built at all.
            this.adRequestFactory = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.request.AdRequestFactoryFactory.create(
                    appContext,
                    adContextProvider,
                    adPlacementFactory,
                    io.oblatec.internal.core.RetryManagerFactory.create(),
                    availabilityCallback,
                    apiRepository
                ));
            // Memoized device info derived from appContext; one of the session's inputs.
            this.deviceInfoProvider = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.device.DeviceInfoProviderFactory.create(appContext));
            // Closes the cycle opened by the DelegateFactory above. It must run after
            // adRequestFactory and deviceInfoProvider are assigned, and before any provider that
            // reads sdkSessionProvider is asked for a value. Wrapping the session in DoubleCheck
            // makes every holder of sdkSessionProvider see one shared session.
            io.oblatec.internal.dagger.DelegateFactory.setDelegate(
                    sdkSessionProvider,
                    io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.session.SdkSessionFactory.create(
                            appContext,
                            adRequestFactory,
                            deviceInfoProvider,
                            appKeyProvider
                    ))
                );
            // The first singleton assigned after the delegate is filled, though like the earlier
            // holders it captures the provider object rather than a session.
            this.oblatecSdkParameters = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.parameters.OblatecSDKParametersFactory.create(
                    apiRepository,
                    sdkSessionProvider,
                    adManager,
                    sdkParametersProvider,
                    appContext,
                    audioSessionProvider
                ));
            // Unmemoized preferences provider; popUpImageController captures it and is itself
            // memoized, so there is one controller per component.
            this.sharedPreferences = SharedPreferencesFactory.create(appModule, appContext);
            this.popUpImageController = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.core.PopUpImageControllerFactory.create(
                    apiService,
                    ioScope,
                    sharedPreferences
                ));
            // Memoized and shared by bannerViewFactory, adLoadListener and displayBannerFactory,
            // so it must be assigned before all three.
            this.adEventListener = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.listener.AdEventListenerFactoryImpl.create(sdkParametersProvider));
            this.bannerViewFactory = io.oblatec.internal.dagger.DoubleCheck.provider(BannerViewFactoryImpl.create(adEventListener));
            // These two renderer-side factories take no dependencies, so their position only
            // matters relative to displayBannerFactory, which captures them.
            this.bannerContainerViewFactory = io.oblatec.internal.dagger.DoubleCheck.provider(BannerContainerViewFactoryImpl.create());
            this.bannerRenderer = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.banner.BannerRendererFactoryImpl.create());
            // Memoized metadata that depends on the session; getClientMetadata(),
            // generateBidRequestDataUseCase() and bannerBidRequestDataUseCase all read this same
            // instance.
            this.clientMetadata = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.device.ClientMetadataFactory.create(
                    appContext,
                    sdkSessionProvider
                ));
            // Takes the same three inputs as generateBidRequestDataUseCase(), but as providers,
            // and is consumed by adLoadListener.
            this.bannerBidRequestDataUseCase = io.oblatec.internal.usecase.BannerBidRequestDataUseCaseFactory.create(
                    sdkSessionProvider,
                    clientMetadata,
                    adManager
                );
            // Same inputs as adRequestUseCase(), but through appKeyProvider and bundleIdProvider
            // instead of the raw fields.
            this.bannerAdRequestUseCase = io.oblatec.internal.usecase.BannerAdRequestUseCaseFactory.create(
                    apiRepository,
                    appKeyProvider,
                    bundleIdProvider
                );
            this.responseParserProvider = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.adloader.ResponseParserFactoryImpl.create());
            this.networkMonitor = io.oblatec.internal.dagger.DoubleCheck.provider(NetworkMonitorFactoryImpl.create());
            // Captures the two banner use cases, the response parser, adEventListener and
            // networkMonitor, so all five must be assigned above. The same response parser
            // singleton is also what adLoader() hands to each AdLoader.
            this.adLoadListener = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.banner.AdLoadListenerFactoryImpl.create(
                    bannerBidRequestDataUseCase,
                    bannerAdRequestUseCase,
                    responseParserProvider,
                    adEventListener,
                    networkMonitor
                ));
            this.videoPlayerFactory = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.banner.VideoPlayerFactoryImpl.create());
            // One memoized retry policy from retryModule, shared by adViewSessionFactory,
            // adViewStateFactory, adViewRenderer and displayBannerFactory.
            this.retryPolicyProvider = io.oblatec.internal.dagger.DoubleCheck.provider(RetryPolicyModule.create(retryModule));
            // Comes from DispatcherModule, is unmemoized, and only adViewRenderer captures it.
            this.timeProvider = DispatcherModule.create(appModule);
            // The four view factories are unmemoized and must be assigned in this order: the
            // holder factory feeds the session factory, and holder, session and state factories
            // all feed adViewRenderer.
            this.adViewHolderFactory = io.oblatec.internal.omid.AdViewHolderFactoryImpl.create(appContext);
            this.adViewSessionFactory = io.oblatec.internal.omid.AdViewSessionFactoryImpl.create(adViewHolderFactory, retryPolicyProvider);
            this.adViewStateFactory = io.oblatec.internal.omid.AdViewStateFactoryImpl.create(retryPolicyProvider);
            this.adViewRenderer = io.oblatec.internal.omid.AdViewRendererFactoryImpl.create(
                    retryPolicyProvider,
                    timeProvider,
                    adViewHolderFactory,
                    adViewSessionFactory,
                    adViewStateFactory
                );
            this.imageLoader = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.core.ImageLoaderFactoryImpl.create(appContext));
            this.imageCache = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.image.ImageCacheFactoryImpl.create());
            // bannerAdFactory must be assigned before bannerLoader, which also captures the
            // unmemoized eventTrackingManager provider and the sdkParametersProvider singleton.
            this.bannerAdFactory = io.oblatec.internal.dagger.DoubleCheck.provider(BannerAdModule.create(bannerModule));
            this.bannerLoader = io.oblatec.internal.dagger.DoubleCheck.provider(io.oblatec.internal.banner.BannerLoaderFactory.create(
                    eventTrackingManager,
                    sdkParametersProvider,
                    bannerAdFactory
                ));
            // bannerListener and bannerPresenter both capture adManager; the presenter also holds
            // the session provider.
            this.bannerListener = io.oblatec.internal.dagger.DoubleCheck.provider(BannerListenerModule.create(
                    bannerModule,
                    adManager
                ));
            this.bannerPresenter = io.oblatec.internal.dagger.DoubleCheck.provider(
                    io.oblatec.internal.presenter.BannerPresenterFactoryImpl.create(adManager, sdkSessionProvider));
            // Assigned last because it captures bannerModule plus sixteen provider fields, from
            // adEventListener down to sdkSessionProvider; moving it above any of them would hand
            // it a null field.
            this.displayBannerFactory = io.oblatec.internal.dagger.DoubleCheck.provider(DisplayBannerModule.create(
                    bannerModule,
                    adEventListener,
                    bannerViewFactory,
                    bannerContainerViewFactory,
                    bannerRenderer,
                    adLoadListener,
                    videoPlayerFactory,
                    adViewRenderer,
                    retryPolicyProvider,
                    imageLoader,
                    imageCache,
                    bannerLoader,
                    bannerListener,
                    bannerPresenter,
                    sdkParametersProvider,
                    adManager,
                    sdkSessionProvider
                ));
        }

        @Override
        public void inject(AdUnit adUnit) {
            // Delegates to injectAdUnit; the returned instance is dropped because the caller
            // already holds it.
            injectAdUnit(adUnit);
        }

        /**
         * Asks ThreadModule again on every call, using the stored module and raw context rather
         * than a provider field, so each AdUnit gets its executor from a separate call.
         */
        public final Executor mainThreadExecutor() {
            return ThreadModule.provideMainThreadExecutor(module, context);
        }

        @Override
        public void inject(io.oblatec.internal.banner.BannerAdView bannerAdView) {
        }

        /**
         * These getters resolve memoized providers, so every caller, including injectAdUnit, gets
         * the same instance for the lifetime of this component.
         */
        @Override
        public io.oblatec.internal.availability.AvailabilityCallback getAvailabilityCallback() {
            return availabilityCallback.get();
        }

        @Override
        public io.oblatec.internal.device.ClientMetadata getClientMetadata() {
            return clientMetadata.get();
        }

        /**
         * Sets the retry-manager provider on an already constructed manager and returns the same
         * object, so the call can wrap newInstance inline; each call passes a new
         * RetryManagerFactory.create().
         */
        public final io.oblatec.internal.tracking.EventTrackingManager injectRetryManagerIntoEvents(io.oblatec.internal.tracking.EventTrackingManager instance) {
            io.oblatec.internal.tracking.EventTrackingManagerMembersInjector.injectRetryManagerProvider(
                    instance,
                    io.oblatec.internal.core.RetryManagerFactory.create()
            );
            return instance;
        }

        @Override
        public io.oblatec.internal.banner.DisplayBannerFactory getDisplayBannerFactory() {
            return displayBannerFactory.get();
        }

        @Override
        public io.oblatec.internal.parameters.OblatecSDKParameters getOblatecSDKParameters() {
            return oblatecSdkParameters.get();
        }

        @Override
        public io.oblatec.internal.core.PopUpImageController getPopUpImageController() {
            return popUpImageController.get();
        }

        /**
         * Same pattern as injectRetryManagerIntoEvents, applied to an AdLoader after construction.
         */
        public final AdLoader injectRetryManagerIntoLoader(AdLoader instance) {
            io.oblatec.internal.adloader.AdLoaderMembersInjector.injectRetryManagerProvider(
                    instance,
                    io.oblatec.internal.core.RetryManagerFactory.create()
            );
            return instance;
        }

        /**
         * Builds a new loader per call. The coroutine scope comes straight from
         * CoroutineModule.provideIoCoroutineScope(module), not from the ioScope field; the
         * repository, availability callback and response parser are shared singletons, and the use
         * case is new.
         */
        public final AdLoader adLoader() {
            return injectRetryManagerIntoLoader(io.oblatec.internal.adloader.AdLoaderFactory.newInstance(
                    apiRepository.get(),
                    adRequestUseCase(),
                    availabilityCallback.get(),
                    context,
                    CoroutineModule.provideIoCoroutineScope(module),
                    responseParserProvider.get()
                ));
        }

        /**
         * Each AdUnit gets its own tracking manager, loader and bid-request use case, and shares
         * the singletons. Later injections resolve sdkSessionProvider, so this must not run before
         * the component has finished construction.
         */
        public final AdUnit injectAdUnit(AdUnit instance) {
            // Each setter receives either a memoized instance via get() or an object freshly built
            // by a helper method; the executor is fetched from ThreadModule again for this unit.
            io.oblatec.sdk.AdUnitMembersInjector.injectMainThreadExecutor(instance, mainThreadExecutor());
            io.oblatec.sdk.AdUnitMembersInjector.injectConnectivityManager(instance, connectivityManager.get());
            io.oblatec.sdk.AdUnitMembersInjector.injectEventTrackingManager(instance, eventTrackingManager());
            io.oblatec.sdk.AdUnitMembersInjector.injectAdLoader(instance, adLoader());
            io.oblatec.sdk.AdUnitMembersInjector.injectImageController(instance, popUpImageController.get());
            io.oblatec.sdk.AdUnitMembersInjector.injectOblatecAudioManager(instance, oblatecAudioManager.get());
            io.oblatec.sdk.AdUnitMembersInjector.injectAvailabilityCallback(instance, availabilityCallback.get());
            io.oblatec.sdk.AdUnitMembersInjector.injectGenerateBidRequestDataUseCase(instance, generateBidRequestDataUseCase());
            io.oblatec.sdk.AdUnitMembersInjector.injectOblatecSDKParameters(instance, oblatecSdkParameters.get());
            return instance;
        }
    }

    /**
     * Collects the three required inputs; all start null and stay so until their setter runs.
     */
    public static final class AppComponentBuilder implements Component.Builder {
        public Context context;
        public String appKey;
        public String bundleId;

        public AppComponentBuilder() {
        }

        /**
         * Each setter rejects null at once, so a bad value fails at the call that supplied it
         * rather than later in build(); each returns this for chaining.
         */
        @Override
        public AppComponentBuilder context(Context contextParam) {
            this.context = io.oblatec.internal.dagger.Preconditions.checkNotNull(contextParam);
            return this;
        }

        @Override
        public AppComponentBuilder appKey(String appKeyParam) {
            this.appKey = io.oblatec.internal.dagger.Preconditions.checkNotNull(appKeyParam);
            return this;
        }

        @Override
        public AppComponentBuilder bundleId(String bundleIdParam) {
            this.bundleId = io.oblatec.internal.dagger.Preconditions.checkNotNull(bundleIdParam);
            return this;
        }

        @Override
        public Component build() {
            // Checks each field again because a setter may never have been called; any unset input
            // stops the build before a module or the component is created.
            io.oblatec.internal.dagger.Preconditions.checkBuilderRequirement(context, Context.class);
            io.oblatec.internal.dagger.Preconditions.checkBuilderRequirement(appKey, String.class);
            io.oblatec.internal.dagger.Preconditions.checkBuilderRequirement(bundleId, String.class);
            // Fresh modules on every call, so two components built from one builder share the
            // three inputs but not module state or memoized instances.
            return new AppComponentImpl(
                    new AppModule(),
                    new NetworkModule(),
                    new BannerModule(),
                    new RetryModule(),
                    context,
                    appKey,
                    bundleId
            );
        }
    }
}
