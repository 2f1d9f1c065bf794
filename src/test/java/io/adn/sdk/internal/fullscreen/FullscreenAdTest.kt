/*
 * Exercises the fullscreen ad path from bid JSON to screen. The ad helper parses a bid with
 * AdJsonParser, maps it, parses its VAST with VastParser and maps the result to a
 * FullscreenAdEntity, whose scenes the tests check for order, overlay mode, close delay and
 * redirection. Other tests drive the scene view models, the VAST wrapper loader, the asset file
 * loader, the Compose promoted-app card, the streaming player composable and the streamed video
 * loader directly. Stub factories, loaders and listeners stand in for playback and downloads. The
 * end-to-end test runs SdkManager against a local AdServer stub and pumps the main looper with
 * idleUntil while work completes off the test thread.
 */
package io.adn.sdk.internal.fullscreen

import android.app.Activity
import android.content.ContextWrapper
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.mapper.mapToBidResponse
import io.adn.sdk.internal.data.mapper.mapToFullscreenAd
import io.adn.sdk.internal.data.parser.AdJsonParser
import io.adn.sdk.internal.data.parser.VastParser
import io.adn.sdk.internal.data.repository.AdFileLoaderImpl
import io.adn.sdk.internal.data.repository.AssetDownloadMetricsRepositoryImpl
import io.adn.sdk.internal.data.repository.VastLoaderImpl
import io.adn.sdk.internal.data.repository.VastTrackerImpl
import io.adn.sdk.internal.data.repository.streaming.PlayerCacheDataSourceFactory
import io.adn.sdk.internal.data.repository.streaming.StreamingVideoLoader
import io.adn.sdk.internal.domain.diagnostic.NoOpDiagnosticReporterImpl
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.DisplayMode
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEntity
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene
import io.adn.sdk.internal.domain.model.ad.RedirectionStrategy
import io.adn.sdk.internal.domain.model.ad.SceneAsset
import io.adn.sdk.internal.domain.model.ad.VastCreative
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdTracker
import io.adn.sdk.internal.domain.repository.AdTrackerSender
import io.adn.sdk.internal.domain.repository.FullscreenAdSceneLoader
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayer
import io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory
import io.adn.sdk.internal.domain.usecase.PrepareFullscreenSceneAssetsUseCase
import io.adn.sdk.internal.ui.common.design.compose.StreamingVideoPlayer
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdPromotedAppCard
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToFullscreenImageSceneUiState
import io.adn.sdk.internal.ui.fullscreen.model.OverlayMode
import io.adn.sdk.internal.ui.fullscreen.model.toOverlayMode
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenImageSceneViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenPromotedAppCardViewModel
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenSceneListener
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.stub.AdServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {

    /**
     * ignoreUnknownKeys lets the parser skip bid fields that have no matching model property,
     * instead of failing.
     */
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

    /**
     * Wraps creative XML in a minimal VAST 4.0 InLine ad with one impression URL. The end-to-end
     * test rewrites that URL to point at the stub server.
     */
    private fun vast(vararg creatives: String) =
        "<VAST version=\"4.0\"><Ad><InLine><Impression>http://t/imp</Impression><Creatives>" +
            creatives.joinToString("") + "</Creatives></InLine></Ad></VAST>"

    /**
     * A linear creative with one progressive media file and a click-through; the tests expect it
     * to map to a Video scene.
     */
    private val video = "<Creative id=\"v\"><Linear><MediaFiles><MediaFile delivery=\"progressive\">http://m/v.mp4</MediaFile></MediaFiles>" +
        "<VideoClicks><ClickThrough>http://land</ClickThrough></VideoClicks></Linear></Creative>"
    /**
     * IMAGE is replaced with a URL by each test before parsing.
     */
    private val image = "<Creative id=\"i\"><CompanionAds><Companion><StaticResource>IMAGE</StaticResource></Companion></CompanionAds></Creative>"
    /**
     * A companion tagged with adSlotID "end-card" that carries both escaped HTML and a static
     * image. Tests expect the HTML to win and the scene to be marked as an end card. Replacing
     * adSlotID with renderingMode exercises the other marker.
     */
    private val endCard = "<Creative id=\"h\"><CompanionAds><Companion adSlotID=\"end-card\"><HTMLResource>&lt;p&gt;end&lt;/p&gt;</HTMLResource>" +
        "<StaticResource>http://m/low.png</StaticResource></Companion></CompanionAds></Creative>"

    /**
     * JsonPrimitive quotes and escapes the XML so it sits in adm as a valid JSON string, while adc
     * is inserted raw as a JSON object. Result.map runs mapToBidResponse only on a successful
     * parse, and getOrThrow fails the test at once on any error.
     */
    private fun bid(adm: String, adc: String = "{}", placement: AdnAdPlacement = AdnAdPlacement.INTERSTITIAL) =
        AdJsonParser(json).parseBidResponse(
            "{\"id\":\"b\",\"adc\":$adc,\"promotedApp\":{\"name\":\"App\",\"icon\":\"http://m/icon.png\"},\"adm\":" +
                kotlinx.serialization.json.JsonPrimitive(adm) + "}",
        ).map { mapToBidResponse(placement, it) }.getOrThrow()

    /**
     * Parses the mapped bid's adm as VAST, covering the same parse and mapping steps as a real
     * load without any network.
     */
    private fun ad(adm: String, adc: String = "{}", placement: AdnAdPlacement = AdnAdPlacement.INTERSTITIAL): FullscreenAdEntity {
        val bid = bid(adm, adc, placement)
        return VastParser().parse(bid.adm).getOrThrow().ad.mapToFullscreenAd(bid)
    }

    @Test
    fun sdkLoadsBidResponseShowsItAndReportsImpressionAndDismiss() {
        val server = AdServer.start()
        // Points the SDK at the stub so the impression request can be observed there. The finally
        // block clears the property so later tests don't inherit it.
        System.setProperty(RemoteDataSource.SERVER_URL_PROPERTY, server.url())
        try {
            val app = Robolectric.buildActivity(Activity::class.java).setup().get()
            SdkManager.initialize(app, object : AdnInitializationCallback {
                override fun onInitializationSuccess() = Unit
                override fun onInitializationFailure(error: String) = Unit
            })
            // Initialization completes asynchronously, so the looper is pumped until the flag is
            // set or 20 seconds pass.
            idleUntil { SdkManager.isInitialized() }
            val calls = mutableListOf<String>()
            val ad = SdkManager.getFullscreenAdInstance(AdnAdPlacement.REWARDED, app, object : AdnFullscreenAdListener {
                override fun onAdLoaded() { calls += "loaded" }
                override fun onAdLoadFailed(error: String) { calls += "failed $error" }
                override fun onAdImpression(adInfo: AdnAdInfo) { calls += "impression ${adInfo.impressionId}" }
                override fun onAdClicked() { calls += "clicked" }
                override fun onAdDismissed() { calls += "dismissed" }
            })
            // The adm is an HTML-companion VAST whose impression URL is rewritten to the stub's
            // /imp path.
            ad.load("{\"id\":\"bid-9\",\"adm\":" + kotlinx.serialization.json.JsonPrimitive(
                vast("<Creative><CompanionAds><Companion><HTMLResource>&lt;p&gt;ad&lt;/p&gt;</HTMLResource></Companion></CompanionAds></Creative>")
                    .replace("http://t/imp", "${server.url()}/imp"),
            ) + "}")
            idleUntil { calls.isNotEmpty() }
            // Only "loaded" is recorded at this point; the impression must wait until the ad is
            // shown.
            assertEquals(listOf("loaded"), calls)
            ad.show()
            shadowOf(Looper.getMainLooper()).idle()
            // show() only records the intent for FullscreenAdActivity under Robolectric, so the
            // test takes the next started intent and builds the activity from it.
            val screen = Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            idleUntil { calls.size > 1 }
            // Tearing the activity down is what produces the dismissed callback awaited next.
            screen.pause().stop().destroy()
            idleUntil { calls.size > 2 }
            assertEquals(listOf("loaded", "impression bid-9", "dismissed"), calls)
            // The impression URL must have reached the stub as a request on /imp.
            assertTrue(server.awaitRequests(0, 0).any { it.path == "/imp" })
        } finally {
            server.stop()
            System.clearProperty(RemoteDataSource.SERVER_URL_PROPERTY)
        }
    }

    @Test
    fun scenesFollowTheCreativesThenThePromotedAppCardWithTheirOverlayModes() {
        // Besides the three creatives, this adc (ece "1", ecdm "2") yields a trailing
        // PromotedAppCard scene, giving four scenes in all.
        val withCard = ad(vast(video, image.replace("IMAGE", "http://m/i.png"), endCard), "{\"ece\":\"1\",\"ecdm\":\"2\"}")
        assertEquals(
            listOf(FullscreenAdScene.Video::class, FullscreenAdScene.Image::class, FullscreenAdScene.Html::class, FullscreenAdScene.PromotedAppCard::class),
            withCard.scenes.map { it::class },
        )
        // Indexes follow scene order from 0, and only the final card is flagged as the last scene.
        assertEquals(listOf(0, 1, 2, 3), withCard.scenes.map { it.index })
        assertEquals(listOf(false, false, false, true), withCard.scenes.map { it.isLastScene })
        // The end card's HTML wins over its image; it and the card take the end-card display mode.
        assertTrue((withCard.scenes[2] as FullscreenAdScene.Html).isEndCard)
        // The video and image scenes get no overlay, while both end-card scenes map to Blurred.
        assertEquals(
            listOf(OverlayMode.None, OverlayMode.None, OverlayMode.Blurred, OverlayMode.Blurred),
            withCard.scenes.map { it.config.renderingMode.toOverlayMode() },
        )
        // DisplayMode.Overlay covers the remaining overlay mode, Transparent.
        assertEquals(OverlayMode.Transparent, DisplayMode.Overlay.toOverlayMode())
        // VAST 4.1 marks an end card by renderingMode; adSlotID (above) is the fallback.
        val withoutCard = ad(vast(video, endCard.replace("adSlotID", "renderingMode")))
        assertEquals(listOf(false, true), withoutCard.scenes.map { it.isLastScene })
        assertTrue((withoutCard.scenes[1] as FullscreenAdScene.Html).isEndCard)
    }

    @Test
    fun closeDelayComesFromTheCreativeOrThePlacementDefault() {
        // A rewarded ad with two videos, an end card and the card from ece gives four scenes. The
        // s array sets cbde "7" only on the third, so the expected delays are 15 and 5 for the
        // videos, 7 for the end card and 2 for the card.
        val rewarded = ad(vast(video, video, endCard), "{\"ece\":\"1\",\"s\":[{},{},{\"cbde\":\"7\"}]}", AdnAdPlacement.REWARDED)
        assertEquals(listOf(15, 5, 7, 2), rewarded.scenes.map { it.config.closeConfig.delay })
        // A lone interstitial video with no overrides gets a delay of 5.
        val interstitial = ad(vast(video))
        assertEquals(5, interstitial.scenes[0].config.closeConfig.delay)
    }

    @Test
    fun finishedVideoClosesItselfOnlyWhenAutoCloseIsOnOrAfterAClick() {
        val scene = ad(vast(video)).scenes[0] as FullscreenAdScene.Video
        // Wraps a copy of the scene with autoCloseEnabled overridden. The factory throws if
        // called, so the scenario also shows that a click or a finish state needs no player.
        fun closesOnFinish(autoClose: Boolean, click: Boolean): Boolean {
            val closed = mutableListOf<FullscreenAdScene>()
            val viewModel = FullscreenVideoSceneViewModel(
                scene.copy(config = scene.config.copy(autoCloseEnabled = autoClose)), useCase(), object : io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory {
                    override fun create(videoUrl: String, loopPlayback: Boolean, preload: Boolean, onFirstFrameRendered: () -> Unit,
                        onPlayerStateChanged: (VideoState) -> Unit, onBufferingUpdate: (Double) -> Unit,
                        onPlaybackProgress: ((io.adn.sdk.internal.domain.model.ad.PlaybackProgress) -> Unit)?, onError: (String) -> Unit) = error("not played")
                }, NoOpDiagnosticReporterImpl(), null,
            )
            viewModel.setListener(listener(onClose = { closed += it }))
            // A CTA click before the finish is what makes the finish close the scene when auto
            // close is off.
            if (click) viewModel.onClicked(io.adn.sdk.publisher.AdnClickElement.Cta)
            viewModel.onPlaybackStateChange(VideoState.Finished)
            return closed.isNotEmpty()
        }
        // Only the case with auto close off and no click leaves the scene open.
        assertTrue(closesOnFinish(autoClose = true, click = false))
        assertFalse(closesOnFinish(autoClose = false, click = false))
        assertTrue(closesOnFinish(autoClose = false, click = true))
    }

    @Test
    fun redirectionStrategyCodesDecideWhetherTheMediaOpensTheLink() {
        // Five scenes: four images, plus the card added by ece "1". The s array gives rs codes 0,
        // 1 and 2 to the first three and nothing to the fourth. These map to KeepAll, OnlyClick
        // and DisableAll, a missing code falls back to KeepAll, and the card, built with eccs "0",
        // gets DisableAll.
        val scenes = ad(vast(image, image, image, image).replace("IMAGE", "http://m/i.png"), "{\"ece\":\"1\",\"eccs\":\"0\",\"s\":[{\"rs\":\"0\"},{\"rs\":\"1\"},{\"rs\":\"2\"},{}]}").scenes
        assertEquals(
            listOf(RedirectionStrategy.KeepAll, RedirectionStrategy.OnlyClick, RedirectionStrategy.DisableAll, RedirectionStrategy.KeepAll, RedirectionStrategy.DisableAll),
            scenes.map { it.config.redirectionStrategy },
        )
        // For image scenes, redirection stays enabled under KeepAll and OnlyClick and is turned
        // off only under DisableAll.
        assertEquals(listOf(true, true, false), scenes.take(3).map { mapToFullscreenImageSceneUiState(it as FullscreenAdScene.Image).isRedirectionEnabled })
    }

    @Test
    fun wrappedAdGetsTheWrappersTrackersAndVastErrorsFailTheLoad() = runBlocking {
        val parser = VastParser()
        // The inputs are non-XML text, XML that isn't VAST, an InLine with no creatives, and a
        // Wrapper with no tag URI. Each must fail with an AdException carrying VastParsingError.
        listOf("not xml", "<html/>", "<VAST><Ad><InLine><Creatives/></InLine></Ad></VAST>", "<VAST><Ad><Wrapper/></Ad></VAST>").forEach {
            assertEquals(AdError.VastParsingError, (parser.parse(it).exceptionOrNull() as AdException).error)
        }
        val fired = mutableListOf<String>()
        // The recording sender expands each [KEY] macro itself, applying the entries one after
        // another with fold, so the list holds final URLs.
        val sender = object : AdTrackerSender {
            override fun track(blueprints: List<String>, macros: Map<String, String>) {
                fired += blueprints.map { url -> macros.entries.fold(url) { acc, (k, v) -> acc.replace("[$k]", v) } }
            }
        }
        val loader = VastLoaderImpl(parser, RemoteDataSource(), VastTrackerImpl(sender))
        // The tag URI points at a local address that can't be fetched, so loading fails with
        // VastLoadingError. The wrapper's Error URL fires with ERRORCODE expanded to 301.
        val wrapper = "<VAST><Ad><Wrapper><Error>http://t/err?c=[ERRORCODE]</Error><VASTAdTagURI>http://127.0.0.1:1/vast</VASTAdTagURI></Wrapper></Ad></VAST>"
        assertEquals(AdError.VastLoadingError, (loader.load(wrapper).exceptionOrNull() as AdException).error)
        assertEquals(listOf("http://t/err?c=301"), fired)

        val server = AdServer.start()
        try {
            // The stub serves an inline video VAST at the path the wrapper below points to.
            server.put("/vast", vast(video).toByteArray())
            // This wrapper carries only a start tracker and a click tracker, with no media of its
            // own.
            val trackingOnly = "<VAST><Ad><Wrapper><VASTAdTagURI>${server.url()}/vast</VASTAdTagURI><Creatives><Creative><Linear><TrackingEvents>" +
                "<Tracking event=\"start\">http://t/w-start</Tracking></TrackingEvents><VideoClicks><ClickTracking>http://t/w-click</ClickTracking>" +
                "</VideoClicks></Linear></Creative></Creatives></Wrapper></Ad></VAST>"
            val linear = loader.load(trackingOnly).getOrThrow().creatives.single() as VastCreative.Linear
            // The media URL comes from the fetched inline ad, while the click and start trackers
            // come from the wrapper and are merged into the one linear creative.
            assertEquals(listOf("http://m/v.mp4", "http://t/w-click", "http://t/w-start"), listOf(linear.mediaFileUrl) + linear.clickTracking + linear.tracking.map { it.url })
        } finally {
            server.stop()
        }
    }

    @Test
    fun failedAssetIsRecordedAndItsSceneIsSkipped() = runBlocking {
        val metrics = AssetDownloadMetricsRepositoryImpl()
        // mkdirs ensures the per-test folder exists so the loader has a place to write files.
        val dir = File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "t").apply { mkdirs() }
        val loader = AdFileLoaderImpl(RemoteDataSource(), object : StorageRepository {
            override fun adFilesDir() = dir
            override fun omidJsScript(): String? = null
        }, metrics)
        // A failed download still leaves exactly one metrics entry, with downloadSuccess at 0.
        assertTrue(loader.loadAdFile("http://127.0.0.1:1/a.png", FileContentType.Image).isFailure)
        assertEquals(0, metrics.getAllDownloadInfo().single().downloadSuccess)

        val ad = ad(vast(image, image, image).replace("IMAGE", "http://127.0.0.1:1/a.png"))
        // Each scene gets its own view model, and only index 1 gets a use case whose asset load
        // fails, so the failure lands on the middle scene.
        val scenes = ad.scenes.map { FullscreenImageSceneViewModel(it as FullscreenAdScene.Image, useCase(failing = it.index == 1), NoOpDiagnosticReporterImpl()) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val viewModel = FullscreenAdViewModel(ad, scenes, object : io.adn.sdk.internal.data.service.ExternalLinkNavigator {
            override fun open(url: String) = true
        }, NoOpDiagnosticReporterImpl(), object : AdTracker {
            override fun trackImpression(urls: List<String>) = true
            override fun trackClick(link: AdLink, clickData: ClickData) = Unit
        })
        // Idling after onActivityCreated lets scene preparation finish before the checks.
        viewModel.onActivityCreated(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // The failed scene closes at once; closing the first moves past it to the third.
        assertEquals(0, scenes[1].uiState.value.effectiveCloseConfig.delay)
        scenes[0].onClose()
        // Landing on index 2 rather than 1 shows that the failed scene is skipped.
        assertEquals(2, viewModel.uiState.value.activeSceneIndex)
    }

    @Test
    fun promotedAppCardCtaTapIsACtaClickAndATapElsewhereAMediaClick() {
        // With ece "1" the card is the last scene; here eccs is "1", unlike the "0" in the
        // redirection test.
        val scene = ad(vast(video), "{\"ece\":\"1\",\"eccs\":\"1\"}").scenes.last() as FullscreenAdScene.PromotedAppCard
        val clicks = mutableListOf<AdnClickElement>()
        val viewModel = FullscreenPromotedAppCardViewModel(scene, useCase(), NoOpDiagnosticReporterImpl())
        viewModel.setListener(listener(onClose = {}, onClick = { clicks += it.element }))
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen.get()
        activity.setContent { FullscreenAdPromotedAppCard(viewModel) }
        shadowOf(Looper.getMainLooper()).idle()

        // The content view's first child is the ComposeView, and its first child is the Compose
        // root, which exposes the semantics owner and the view that receives touches.
        val root = ((activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest)
        // Flattens the tree depth-first from the unmerged root, so each Text node can be found on
        // its own.
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        // The bounds of the first node whose text equals the CTA label, given in root coordinates,
        // which match the root view's touch coordinates.
        val cta = nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == scene.config.ctaConfig.text } == true }
            .boundsInRoot
        // Sends a down event and an up event 50 ms later at the same point, then idles so Compose
        // handles the gesture and the click callback runs.
        fun tap(x: Float, y: Float) {
            val now = SystemClock.uptimeMillis()
            root.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
            root.view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap(cta.center.x, cta.center.y)
        // The horizontal middle 10 px above the bottom edge is expected to fall outside the CTA,
        // so it counts as a main media click.
        tap(root.view.width / 2f, root.view.height - 10f)
        assertEquals(listOf(AdnClickElement.Cta, AdnClickElement.MainMedia), clicks)
        // Destroying the activity disposes the composition, and the final idle runs the pending
        // disposal work.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun streamingPlayerIsReleasedWhenItsUuidChangesOrItLeavesTheScreen() {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = screen.get()
        val released = mutableListOf<String>()
        // Every player this factory creates records its URL on release; the composable below
        // passes the uuid as the URL, so the list shows which uuid was released.
        val factory = object : StreamingVideoPlayerFactory {
            override fun create(videoUrl: String, loopPlayback: Boolean, preload: Boolean, onFirstFrameRendered: () -> Unit,
                onPlayerStateChanged: (VideoState) -> Unit, onBufferingUpdate: (Double) -> Unit,
                onPlaybackProgress: ((io.adn.sdk.internal.domain.model.ad.PlaybackProgress) -> Unit)?, onError: (String) -> Unit) =
                object : StreamingVideoPlayer {
                    private val view = View(activity)
                    override fun getPlayerView() = view
                    override fun getCurrentPosition() = 0L
                    override fun play() = Unit
                    override fun pause() = Unit
                    override fun release() { released += videoUrl }
                    override fun setMute(isMute: Boolean) = Unit
                    override fun seekTo(positionMillis: Long) = Unit
                }
        }
        // Compose state, so assigning these from the test triggers recomposition of the content.
        var uuid by mutableStateOf("a")
        var shown by mutableStateOf(true)
        activity.setContent {
            if (shown) StreamingVideoPlayer(playerFactory = factory, uuid = uuid, videoUrl = uuid, playAutomatically = true, seekToMillis = 0L,
                isMute = false, onFirstFrameRendered = {}, onPlayerStateChanged = {}, onBufferingUpdate = {}, onError = {})
        }
        // Five 50 ms looper steps, giving Compose several frames to recompose and run its disposal
        // effects.
        val frames = { repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }
        frames()
        uuid = "b"
        frames()
        // Changing the uuid from "a" to "b" releases the player for "a" while "b" stays live.
        assertEquals(listOf("a"), released)
        shown = false
        frames()
        // Removing the composable from the screen releases the "b" player too.
        assertEquals(listOf("a", "b"), released)
        screen.pause().stop().destroy()
        frames()
    }

    @Test
    fun streamedVideoLoadsOnlyWhenItsFirstChunkIsFetched() = runBlocking {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Gives the player cache its own "stream" folder under the app cache.
        val context = object : ContextWrapper(app) {
            override fun getCacheDir() = File(app.cacheDir, "stream")
        }
        val loader = StreamingVideoLoader(PlayerCacheDataSourceFactory(context))
        // A URL that can't be fetched makes the load fail instead of reporting success.
        assertTrue(loader.loadVideo("http://127.0.0.1:1/v.mp4").isFailure)
        val server = AdServer.start()
        try {
            // 1000 bytes of arbitrary data are enough: loading succeeds once the first chunk is
            // fetched, whether or not the data is a playable video.
            server.put("/v.mp4", ByteArray(1000) { it.toByte() })
            assertTrue(loader.loadVideo("${server.url()}/v.mp4").isSuccess)
        } finally {
            server.stop()
        }
    }

    /**
     * A scene loader stub whose asset load either fails with AssetDownloadError or succeeds with a
     * local image for File("x"). Promoted-app asset loads always fail and lookups return null, so
     * card scenes get no icon.
     */
    private fun useCase(failing: Boolean = false) = PrepareFullscreenSceneAssetsUseCase(object : FullscreenAdSceneLoader {
        override suspend fun loadSceneAssets(activity: Activity, scene: FullscreenAdScene): Result<SceneAsset> =
            if (failing) Result.failure(AdException(AdError.AssetDownloadError))
            else Result.success(SceneAsset.Image(FileResource.Local(File("x"), "u", FileContentType.Image, true)))
        override fun removeSceneAssets(uuid: String) = Unit
        override suspend fun loadPromotedAppAsset(assetUrl: String) = Result.failure<FileResource.Local>(IllegalStateException())
        override fun getPromotedAppAsset(assetUrl: String): FileResource.Local? = null
    })

    /**
     * Forwards only close and click events to the given lambdas; the other callbacks are ignored.
     */
    private fun listener(onClose: (FullscreenAdScene) -> Unit, onClick: (ClickData) -> Unit = {}) = object : FullscreenSceneListener {
        override fun onSceneDisplayed(scene: FullscreenAdScene) = Unit
        override fun onPrivacyPolicyClicked() = Unit
        override fun onSceneClicked(scene: FullscreenAdScene, clickData: ClickData) = onClick(clickData)
        override fun onSceneError(scene: FullscreenAdScene, exception: AdException) = Unit
        override fun onSceneClose(scene: FullscreenAdScene) = onClose(scene)
    }

    /**
     * Polls for up to 20 seconds. Each round runs 50 ms of the main looper and sleeps 10 ms of
     * real time so background threads can post their results. On timeout it returns quietly,
     * leaving the following assertion to fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
