/*
 * Robolectric tests for the measurement code: the OMID session controller, the viewability
 * tracker, the sampling obstruction detector and the visibility calculator. Each test starts from
 * a resumed activity with a 300x200 ad view at the top-left of a FrameLayout. Helpers add covering
 * views and advance the paused main looper, so layout and delayed coroutine work run when the test
 * chooses. Session tests read the AdSession through a shared reference and check its recorded
 * events and logged errors. They show that failures are logged rather than thrown.
 */
package io.oblatec.internal

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.iab.omid.library.odeeoio.adsession.AdSession
import com.iab.omid.library.odeeoio.adsession.FriendlyObstructionPurpose
import io.oblatec.internal.logging.EventLogger
import io.oblatec.internal.omid.OmidJsProvider
import io.oblatec.internal.omid.OmidResourceProvider
import io.oblatec.internal.omid.OmidSessionController
import io.oblatec.internal.omid.VerificationResourceProvider
import io.oblatec.internal.tracking.TrackingData
import io.oblatec.internal.utils.DispatcherProvider
import io.oblatec.internal.verification.VerificationResource
import io.oblatec.internal.visibility.Density
import io.oblatec.internal.visibility.SamplingObstructionDetector
import io.oblatec.internal.visibility.ViewabilityTracker
import io.oblatec.internal.visibility.VisibilityCalculator
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private lateinit var root: FrameLayout
    private lateinit var adView: View
    /**
     * Trackers launch their work in this scope on the main dispatcher, so idle() drives them.
     * tearDown cancels it so no tracker outlives its test.
     */
    private val scope = MainScope()

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        root = FrameLayout(activity)
        adView = View(activity)
        // The obstruction test's coordinates rely on this size: the centre is at (150, 100).
        root.addView(adView, FrameLayout.LayoutParams(300, 200))
        activity.setContentView(root)
        // Runs the pending layout pass so the ad view has bounds before any test reads them.
        idle(Duration.ZERO)
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * Advances the main looper's clock by duration and runs every task due in that time, delayed
     * ones included.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** A visible view at (left, top) of the given size, on top of the others. */
    private fun cover(left: Int, top: Int, width: Int, height: Int) =
        View(root.context).also {
            // A child added later draws above earlier ones. The margins place its top-left corner
            // inside root.
            root.addView(it, FrameLayout.LayoutParams(width, height).apply { leftMargin = left; topMargin = top })
            idle(Duration.ZERO)
        }

    /**
     * The script defaults to non-empty because createNativeAdSessionContext rejects an empty one.
     * sessionErrorsAreLoggedAndSwallowed passes "" to force that failure.
     */
    private fun session(sessionRef: AtomicReference<AdSession?>, omidJs: String = "/* js */") =
        OmidSessionController.OmidSessionImpl(
            logger = EventLogger(),
            resourceProvider = OmidResourceProvider(),
            omidJsProvider = OmidJsProvider { omidJs },
            verificationResourceProvider = VerificationResourceProvider(),
            adSessionRef = sessionRef,
            dispatcherProvider = DispatcherProvider(),
        )

    /**
     * Matches the whole message exactly, against Robolectric's captured log for that tag.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("Oblatec").any { it.msg == message }

    @Test
    fun omidSessionMeasuresTheAdFromCreateToStop() {
        // The controller stores the session it creates here and clears it on stop, so the test can
        // inspect or miss it.
        val sessionRef = AtomicReference<AdSession?>(null)
        val controller = session(sessionRef)
        // The ad view is registered before the session exists: the session takes it when created.
        controller.registerAdView(adView)
        controller.createAdSession(listOf(VerificationResource("https://v.example/a.js", "vendor", "p")))
        val session = sessionRef.get()!!
        controller.addFriendlyObstruction(cover(0, 0, 20, 20), FriendlyObstructionPurpose.CLOSE_AD)
        controller.start()
        controller.loadedEvent()
        controller.impressionOccurredEvent()
        // This shows the view registered before creation was handed to the new session.
        assertSame(adView, session.adView)
        assertEquals(listOf("loaded", "impression"), session.events)

        controller.stopSession()
        assertTrue(session.isFinished)
        // The controller drops the session once it has finished it.
        assertNull(sessionRef.get())
        controller.impressionOccurredEvent()
        // Events after stop never reach the finished session, so its list is unchanged.
        assertEquals(listOf("loaded", "impression"), session.events)
    }

    @Test
    fun sessionErrorsAreLoggedAndSwallowed() {
        val sessionRef = AtomicReference<AdSession?>(null)
        // With an unparsable URL no session is created, and the error is logged instead of thrown.
        session(sessionRef).createAdSession(listOf(VerificationResource("not a url")))
        assertNull(sessionRef.get())
        assertTrue(logged("Failed to create ad session"))

        session(sessionRef, omidJs = "").createAdSession()
        assertNull(sessionRef.get())
        assertTrue(logged("Unable to create Native AdSessionContext"))

        val controller = session(sessionRef)
        controller.createAdSession()
        // The session exists but has not started, so checkStarted refuses the impression.
        controller.impressionOccurredEvent()
        assertTrue(logged("Unable to send OMID impression event"))
        controller.start()
        controller.loadedEvent()
        // A second loaded event is refused as a repeat, so events keeps only one "loaded".
        controller.loadedEvent()
        assertTrue(logged("Unable to send OMID loaded event"))
        assertEquals(listOf("loaded"), sessionRef.get()!!.events)
    }

    /**
     * Counts callbacks over the given simulated seconds. With pause, tracking is paused right
     * after it starts.
     */
    private fun viewableAfter(view: View, seconds: Long, pause: Boolean = false): Int {
        var viewable = 0
        val tracker = ViewabilityTracker.ViewabilityTrackerImpl(view, { viewable++ }, scope, TrackingData("ad"))
        tracker.start()
        if (pause) tracker.pause()
        idle(Duration.ofSeconds(seconds))
        tracker.stop()
        return viewable
    }

    @Test
    fun viewabilityIsReportedOnceForAnUncoveredViewOnly() {
        // Five seconds uncovered gives exactly one report. Paused gives none. A cover over the top
        // 150 of 200 rows also gives none.
        assertEquals(1, viewableAfter(adView, 5))
        assertEquals(0, viewableAfter(adView, 5, pause = true))
        cover(0, 0, 300, 150)
        assertEquals(0, viewableAfter(adView, 5))
    }

    @Test
    fun obstructionFollowsDensityAndRatio() {
        // A small cover over the centre hides the one LOW point, but only 1 of MEDIUM's 5.
        val centre = cover(140, 90, 20, 20)
        assertTrue(SamplingObstructionDetector(density = Density.LOW).isObstructed(adView))
        assertFalse(SamplingObstructionDetector(density = Density.MEDIUM).isObstructed(adView))
        // Removing the centre cover leaves the left half as the only cover for the ratio checks.
        root.removeView(centre)
        // The left half hides 5 of ENHANCED's 13 points: 0.38.
        cover(0, 0, 150, 200)
        // A 0.38 hidden share is under 0.5 but over 0.3, so only the stricter limit reports
        // obstruction.
        assertFalse(SamplingObstructionDetector(maxObstructionRatio = .5f).isObstructed(adView))
        assertTrue(SamplingObstructionDetector(maxObstructionRatio = .3f).isObstructed(adView))
    }

    @Test
    fun detachedOrOffScreenViewsAreNotVisible() {
        val calculator = VisibilityCalculator.DefaultVisibilityCalculator()
        // The view has 100x100 bounds but no window, so it counts as not visible and as
        // obstructed.
        val detached = View(root.context).apply { layout(0, 0, 100, 100) }
        assertEquals(0f, calculator.visibleRatio(detached))
        assertTrue(SamplingObstructionDetector().isObstructed(detached))

        // A top margin of 5000 places the view below the screen, so none of it is visible and
        // viewability is never reported.
        val offScreen = cover(0, 5000, 100, 100)
        assertEquals(0f, calculator.visibleRatio(offScreen))
        assertEquals(0, viewableAfter(offScreen, 5))
        assertEquals(1f, calculator.visibleRatio(adView))
    }
}
