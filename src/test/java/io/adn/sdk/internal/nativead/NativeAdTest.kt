/*
 * Tests the native ad path. An end-to-end load through SdkManager and a local AdServer stub
 * downloads the image, attaches the media view, and tracks the impression both over HTTP and in an
 * OM SDK session; a second load with an image URL that can't be fetched fails. Unit-level tests
 * cover NativeAdViewModel click routing, NativeVideoMediaViewModel visibility and its mute and
 * play trackers, and NativeImageMediaViewModel's one-time display callback. The listener appends
 * to calls and the tracker sender to sent; JUnit creates a new instance for each test, so both
 * lists start empty.
 */
package io.adn.sdk.internal.nativead

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.iab.omid.library.odeeoio.adsession.AdSession
import io.adn.sdk.internal.data.api.remote.RemoteDataSource
import io.adn.sdk.internal.data.repository.AdVideoTrackerImpl
import io.adn.sdk.internal.domain.diagnostic.NoOpDiagnosticReporterImpl
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.internal.domain.model.ad.AdLink
import io.adn.sdk.internal.domain.model.ad.AdVideoTracking
import io.adn.sdk.internal.domain.model.ad.BidExtra
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.FileContentType
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.NativeAdEntity
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.repository.AdTracker
import io.adn.sdk.internal.domain.repository.AdTrackerSender
import io.adn.sdk.internal.domain.repository.StorageRepository
import io.adn.sdk.internal.thirdparty.omsdk.NativeDisplayAdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.model.AdMeasurementConfiguration
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidNativeSessionProvider
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidVideoSessionProvider
import io.adn.sdk.internal.ui.nativead.NativeAdViewModel
import io.adn.sdk.internal.ui.nativead.NativeImageMediaViewModel
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.publisher.AdnAdInfo
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import io.adn.stub.AdServer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {

    /**
     * Listener callbacks are recorded in order, so tests can assert both which events fired and
     * their sequence.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : AdnNativeAdListener {
        override fun onAdLoaded() { calls += "loaded" }
        override fun onAdLoadFailed(error: String) { calls += "failed" }
        override fun onAdImpression(adInfo: AdnAdInfo) { calls += "impression" }
        override fun onAdClicked() { calls += "clicked" }
    }
    /**
     * The storage stub gives the working directory for ad files and no OMID script.
     */
    private val storage = object : StorageRepository {
        override fun adFilesDir() = File(".")
        override fun omidJsScript(): String? = null
    }
    /**
     * Records the raw tracker URLs without expanding any macros.
     */
    private val sent = mutableListOf<String>()
    private val sender = object : AdTrackerSender {
        override fun track(blueprints: List<String>, macros: Map<String, String>) { sent += blueprints }
    }

    /**
     * Builds bid JSON around an inline VAST image ad with one impression URL and one verification
     * script with parameters. The XML uses single quotes so it doesn't end the JSON string.
     */
    private fun bid(imageUrl: String, impression: String) =
        "{\"id\":\"n\",\"adm\":\"<VAST><Ad><InLine><Impression>$impression</Impression><AdVerifications><Verification vendor='v.com-omid'>" +
            "<JavaScriptResource>http://v/omid.js</JavaScriptResource><VerificationParameters>p=1</VerificationParameters></Verification></AdVerifications>" +
            "<Creatives><Creative><CompanionAds><Companion>" +
            "<StaticResource>$imageUrl</StaticResource></Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>\"}"

    @Test
    fun nativeImageAdInAPlainActivityLoadsShowsItsMediaAndTracksTheImpressionInItsOmSession() {
        val server = AdServer.start()
        System.setProperty(RemoteDataSource.SERVER_URL_PROPERTY, server.url())
        try {
            // The stub serves a real PNG, so the image download and decode can succeed.
            server.put("/image.png", PNG)
            coil.Coil.reset() // the image loader of an earlier test's application is gone with it
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get() // as a Unity game's
            SdkManager.initialize(activity, object : AdnInitializationCallback {
                override fun onInitializationSuccess() = Unit
                override fun onInitializationFailure(error: String) = Unit
            })
            idleUntil { SdkManager.isInitialized() }
            val ad = SdkManager.getNativeAdInstance(activity, listener, null)
            // The load downloads the image from the stub; "loaded" is awaited before the view is
            // attached.
            ad.load(bid("${server.url()}/image.png", "${server.url()}/imp"))
            idleUntil { calls.isNotEmpty() }
            // The impression only follows once the media view is placed in the activity's layout.
            activity.setContentView(ad.getMediaView())
            idleUntil { calls.size > 1 }
            assertEquals(listOf("loaded", "impression"), calls)
            assertTrue(server.awaitRequests(0, 0).any { it.path == "/imp" })
            // The newest OM session must have the ad view registered and be started. Its
            // description must join vendor, script URL and parameters as vendor@url?params.
            val session = AdSession.takeSessions().last()
            assertTrue(session.adView != null && session.isStarted && "v.com-omid@http://v/omid.js?p=1" in session.toString())
            assertEquals(listOf("loaded", "impression"), session.events)

            val failing = SdkManager.getNativeAdInstance(activity, listener, null)
            // The image URL can't be fetched, so this load reports "failed" and has no media view.
            failing.load(bid("http://127.0.0.1:1/image.png", "${server.url()}/imp"))
            idleUntil { calls.size > 2 }
            assertEquals("failed", calls[2])
            assertEquals(null, failing.getMediaView())
        } finally {
            server.stop()
            System.clearProperty(RemoteDataSource.SERVER_URL_PROPERTY)
        }
    }

    @Test
    fun clickOpensTheLinkInTheAppsBrowserElseOutside() {
        // The image is already a local file resource, so no download is involved.
        val image = NativeAdAsset.Media.Image("http://m/i.png", FileResource.Local(File("i"), "http://m/i.png", FileContentType.Image, true))
        val ad = NativeAdEntity(image, listOf("http://t/imp"), AdLink.Fullscreen("http://land", listOf("http://t/click"), emptyList()), BidExtra("n", null, null, null, null))
        val opened = mutableListOf<String>()
        // Each view model records tracked clicks and outside opens into the same opened list,
        // using an activity that isn't set up and the given in-app browser launcher.
        fun viewModel(launcher: AdnInAppBrowserLauncher?) = NativeAdViewModel(
            Robolectric.buildActivity(ComponentActivity::class.java).get(), ad, null,
            object : AdTracker {
                override fun trackImpression(urls: List<String>) = true
                override fun trackClick(link: AdLink, clickData: ClickData) { opened += "tracked ${clickData.element}" }
            },
            object : io.adn.sdk.internal.data.service.ExternalLinkNavigator {
                override fun open(url: String): Boolean { opened += "outside $url"; return true }
            },
            launcher, NoOpDiagnosticReporterImpl(),
        ).also { it.listener = listener }
        // A launcher that accepts opens the link in-app. One that returns false falls back to the
        // outside navigator, as does having no launcher at all. In every case the click is tracked
        // before the link is opened.
        viewModel(launcher { opened += "in-app $it"; true }).onClicked(AdnClickElement.MainMedia)
        viewModel(launcher { false }).onClicked(AdnClickElement.MainMedia)
        viewModel(null).onClicked(AdnClickElement.MainMedia)
        assertEquals(
            listOf("tracked MainMedia", "in-app http://land", "tracked MainMedia", "outside http://land", "tracked MainMedia", "outside http://land"),
            opened,
        )
        // The publisher's onAdClicked fires once per click, whichever way the link opened.
        assertEquals(listOf("clicked", "clicked", "clicked"), calls)
    }

    private fun videoViewModel(): NativeVideoMediaViewModel {
        // Each tracker list holds a single marker string, so sent shows exactly which ones fired.
        val tracking = AdVideoTracking(mute = listOf("mute"), unMute = listOf("unmute"), resume = listOf("resume"), pause = listOf("pause"))
        val asset = NativeAdAsset.Media.Video("http://m/v.mp4", FileResource.Streaming("http://m/v.mp4", FileContentType.Video), tracking)
        // The player factory throws if used, so these tests cover state and tracking without any
        // playback.
        return NativeVideoMediaViewModel(
            asset, object : io.adn.sdk.internal.domain.repository.StreamingVideoPlayerFactory {
                override fun create(videoUrl: String, loopPlayback: Boolean, preload: Boolean, onFirstFrameRendered: () -> Unit,
                    onPlayerStateChanged: (io.adn.sdk.internal.domain.model.ui.VideoState) -> Unit, onBufferingUpdate: (Double) -> Unit,
                    onPlaybackProgress: ((PlaybackProgress) -> Unit)?, onError: (String) -> Unit) = error("not played")
            },
            AdVideoTrackerImpl(asset.url, tracking, sender),
            VideoAdMeasurementController(OmidVideoSessionProvider(storage, AdMeasurementConfiguration(false, 0f)), emptyList(), NoOpDiagnosticReporterImpl()),
            NoOpDiagnosticReporterImpl(),
        )
    }

    @Test
    fun videoCountsAsVisibleFromHalfOnScreen() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val root = FrameLayout(activity)
        activity.setContentView(root)
        idle()
        val view = View(activity)
        // A 100 px wide view with its left edge 40 px inside the root's right edge is 40% on
        // screen, under half, so it is not visible. Moving it to 60 px makes it 60% on screen and
        // visible.
        root.addView(view, FrameLayout.LayoutParams(100, 100).apply { leftMargin = root.width - 40 })
        val viewModel = videoViewModel()
        viewModel.onViewAttached(view)
        idle()
        assertFalse(viewModel.uiState.value.isVisible)
        (view.layoutParams as FrameLayout.LayoutParams).leftMargin = root.width - 60
        view.requestLayout()
        idle()
        assertTrue(viewModel.uiState.value.isVisible)
        viewModel.onViewDetached()
        // Detaching clears visibility at once, with no layout pass.
        assertFalse(viewModel.uiState.value.isVisible)
    }

    @Test
    fun muteAndPlayChangeTheStateAndFireTheirTrackers() {
        val viewModel = videoViewModel()
        // Video media starts muted.
        assertTrue(viewModel.uiState.value.isMuted)
        // Unmuting fires the unmute tracker, and pause then play fire pause and resume in that
        // order, leaving shouldPlay true.
        viewModel.onMuteToggle(false)
        viewModel.onPlayToggle(false)
        viewModel.onPlayToggle(true)
        assertFalse(viewModel.uiState.value.isMuted)
        assertTrue(viewModel.uiState.value.shouldPlay)
        assertEquals(listOf("unmute", "pause", "resume"), sent)
    }

    @Test
    fun mediaThatFailsToRenderGivesNoImpression() {
        val image = NativeAdAsset.Media.Image("http://m/i.png", FileResource.Local(File("i"), "http://m/i.png", FileContentType.Image, true))
        val media = NativeImageMediaViewModel(image, NativeDisplayAdMeasurementController(OmidNativeSessionProvider(storage), emptyList(), NoOpDiagnosticReporterImpl()), NoOpDiagnosticReporterImpl())
        var displayed = 0
        media.setListener(object : io.adn.sdk.internal.ui.nativead.NativeAdMediaListener { override fun onMediaDisplayed() { displayed++ } })
        // An error before rendering must not report the media as displayed.
        media.onError("decode failed")
        assertEquals(0, displayed)
        media.onImageRendered()
        // A second render doesn't notify again, so the display callback fires once at most.
        media.onImageRendered()
        assertEquals(1, displayed)
    }

    /**
     * Adapts a lambda to the in-app browser launcher interface; its Boolean result says whether
     * the link was opened.
     */
    private fun launcher(launch: (String) -> Boolean) = object : AdnInAppBrowserLauncher {
        override fun launch(url: String) = launch(url)
    }

    /**
     * One 100 ms step of the main looper, used to let a layout pass and the visibility check run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Pumps the main looper in 50 ms steps with short real-time sleeps until the condition holds
     * or 20 seconds pass.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private companion object {
        /**
         * A small PNG embedded as base64, served by the stub so the image load can decode it.
         */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR4nGOQqzjxHx9mGBkKAKQrl0FD3zb5AAAAAElFTkSuQmCC",
        )
    }
}
