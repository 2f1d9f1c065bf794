/*
 * Drives two measurement classes directly under Robolectric. An OmidSessionImpl is built from
 * provider objects and an AtomicReference, and the created session is read back from that
 * reference. The run creates a session with two verification resources, registers the ad view and
 * the close button as a friendly obstruction, starts it, signals loaded and impression, then
 * prints the session before and after stop. A ViewabilityTrackerImpl then runs on a main scope for
 * three cases, counting onViewable calls while the main looper's clock advances.
 */
package examples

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
import io.oblatec.internal.visibility.ViewabilityTracker
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The measurement parts as the SDK's ad view uses them: an OM session for a native display ad, and
 * the viewability tracker on an uncovered and a covered view. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class MeasurementExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val adView = View(activity).apply { id = 1 }
        val coveredAdView = View(activity).apply { id = 2 }
        val closeButton = View(activity).apply { id = 3 }
        val cover = View(activity).apply { id = 4 }
        // FrameLayout stacks children at the top-left, so the 40 x 40 close button sits over
        // adView's corner. cover is added after coveredAdView with the same size and margin, so it
        // is drawn entirely over it.
        root.addView(adView, FrameLayout.LayoutParams(300, 200))
        root.addView(closeButton, FrameLayout.LayoutParams(40, 40))
        root.addView(coveredAdView, FrameLayout.LayoutParams(300, 200).apply { topMargin = 220 })
        root.addView(cover, FrameLayout.LayoutParams(300, 200).apply { topMargin = 220 })
        activity.setContentView(root)
        // One idle lets the views lay out before any measuring starts.
        shadowOf(Looper.getMainLooper()).idle()

        println("OM session for a native display ad")
        val sessionRef = AtomicReference<AdSession?>(null)
        // The OM service script supplied here is a fixed JavaScript comment string. The second
        // verification resource gives only a URL.
        val controller = OmidSessionController.OmidSessionImpl(
            logger = EventLogger(),
            resourceProvider = OmidResourceProvider(),
            omidJsProvider = OmidJsProvider { "/* OM SDK service script */" },
            verificationResourceProvider = VerificationResourceProvider(),
            adSessionRef = sessionRef,
            dispatcherProvider = DispatcherProvider(),
        )
        controller.createAdSession(
            listOf(
                VerificationResource("https://verification.example/v1.js", "vendor-a", "{\"id\":1}"),
                VerificationResource("https://verification.example/v2.js"),
            ),
        )
        // Read once after createAdSession and printed twice, so both lines show the same session
        // object's state.
        val session = sessionRef.get()
        controller.registerAdView(adView)
        controller.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD)
        controller.start()
        controller.loadedEvent()
        controller.impressionOccurredEvent()
        println("  started:  $session")
        controller.stopSession()
        println("  stopped:  $session")

        // MainScope runs the trackers on the main dispatcher, so their timing follows the looper's
        // clock as idleFor advances it; the scope is cancelled at the end.
        val scope = MainScope()
        fun track(name: String, view: View, pauseFirst: Boolean) {
            var viewable = 0
            val tracker = ViewabilityTracker.ViewabilityTrackerImpl(
                view = view,
                listener = { data -> viewable++; println("  onViewable($data)") },
                coroutineScope = scope,
                trackingData = TrackingData(name),
            )
            println("viewability: $name")
            tracker.start()
            // Pausing right after start and then advancing 3 s shows whether a paused tracker
            // still reports. resume is followed by another 3 s.
            if (pauseFirst) {
                tracker.pause()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                println("  paused 3 s: $viewable onViewable")
                tracker.resume()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            println("  after 3 s: $viewable onViewable")
            tracker.stop()
        }
        // The third case reuses adView after the first tracker on it has been stopped.
        track("uncovered ad", adView, pauseFirst = false)
        track("covered ad", coveredAdView, pauseFirst = false)
        track("uncovered ad, paused then resumed", adView, pauseFirst = true)
        scope.cancel()
    }
}
