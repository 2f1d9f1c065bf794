/*
 * Wraps one OMID native-display ad session at a time, holding the session, its AdEvents and the ad
 * view in atomic references. createAdSession builds the session from the OMID script and prepared
 * verification resources. It also attaches any view already given to registerAdView. start,
 * loadedEvent and impressionOccurredEvent act only while a session exists, so they must follow
 * createAdSession or they silently do nothing. stopSession finishes the session, clears the events
 * and drops the view a second later. Every library failure is logged and swallowed, never
 * rethrown.
 */
package io.oblatec.internal.omid

import android.os.Handler
import android.os.Looper
import android.view.View
import com.iab.omid.library.odeeoio.adsession.AdEvents
import com.iab.omid.library.odeeoio.adsession.AdSession
import com.iab.omid.library.odeeoio.adsession.AdSessionConfiguration
import com.iab.omid.library.odeeoio.adsession.AdSessionContext
import com.iab.omid.library.odeeoio.adsession.CreativeType
import com.iab.omid.library.odeeoio.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.odeeoio.adsession.ImpressionType
import com.iab.omid.library.odeeoio.adsession.Owner
import com.iab.omid.library.odeeoio.adsession.Partner
import com.iab.omid.library.odeeoio.adsession.VerificationScriptResource
import io.oblatec.internal.utils.DispatcherProvider
import io.oblatec.internal.logging.EventLogger
import io.oblatec.internal.verification.VerificationResource
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal interface OmidSessionController {

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.OTHER)

    fun createAdSession(verifications: List<VerificationResource> = emptyList())

    fun impressionOccurredEvent()

    fun loadedEvent()

    fun registerAdView(view: View)

    fun start()

    fun stopSession()

    /**
     * All public methods except stopSession lock on the instance; stopSession locks only while
     * finishing the session.
     */
    class OmidSessionImpl(
        private val logger: EventLogger,
        private val resourceProvider: OmidResourceProvider,
        private val omidJsProvider: OmidJsProvider,
        private val verificationResourceProvider: VerificationResourceProvider,
        private val partner: Partner = Partner.createPartner("odeeoio", "v3.8.0+480-8dfa67f-release"),
        private val adSessionRef: AtomicReference<AdSession?> = AtomicReference(null),
        private val adEventsRef: AtomicReference<AdEvents?> = AtomicReference(null),
        private val adViewRef: AtomicReference<View?> = AtomicReference(null),
        private val dispatcherProvider: DispatcherProvider,
        private val coroutineScope: CoroutineScope = CoroutineScope(dispatcherProvider.io)
    ) : OmidSessionController {

        @Synchronized
        override fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose) {
            // Obstructions added while no session exists are discarded, unlike the view, which
            // registerAdView keeps for a later session.
            adSessionRef.get()?.run {
                try {
                    this.addFriendlyObstruction(view, purpose, null)
                } catch (exception: Exception) {
                    logger.d(exception, "Unable to add friendly obstruction")
                }
            }
        }

        @Synchronized
        override fun createAdSession(verifications: List<VerificationResource>) {
            // A second call before stopSession is ignored, and its verifications are not even
            // prepared.
            if (adSessionRef.get() != null) return
            try {
                // This catch covers failures in getOmidJs and prepareVerificationResources;
                // startSession handles the library calls' failures itself.
                startSession(
                    omidJs = omidJsProvider.getOmidJs(),
                    verificationResources = verificationResourceProvider.prepareVerificationResources(verifications)
                )
            } catch (exception: Exception) {
                logger.d(exception, "Failed to create ad session")
            }
        }

        @Synchronized
        override fun impressionOccurredEvent() {
            try {
                // Null before a session with events exists and after finishSession, so impressions
                // outside that window are dropped without logging.
                adEventsRef.get()?.impressionOccurred()
            } catch (exception: Exception) {
                logger.d(exception, "Unable to send OMID impression event")
            }
        }

        @Synchronized
        override fun loadedEvent() {
            try {
                adEventsRef.get()?.loaded()
            } catch (exception: Exception) {
                logger.d(exception, "Unable to send OMID loaded event")
            }
        }

        @Synchronized
        override fun registerAdView(view: View) {
            // The view is stored even with no session; a session created later registers it.
            adViewRef.set(view)
            adSessionRef.get()?.run {
                try {
                    registerAdView(view)
                } catch (exception: Exception) {
                    logger.d(exception, "Unable to re-register ad view")
                }
            }
        }

        @Synchronized
        override fun start() {
            try {
                // A start before createAdSession is not remembered or replayed once the session
                // appears.
                adSessionRef.get()?.start()
            } catch (exception: Exception) {
                logger.d(exception, "Unable to start OMID session")
            }
        }

        override fun stopSession() {
            // The view is read before finishing so the delayed clear targets the view that
            // belonged to the session being stopped.
            val view = adViewRef.get()
            finishSession()
            view?.let {
                // Drop the view reference a second later, unless another view was registered meanwhile
                // The delayed clear runs on the main looper one second after the session is
                // finished, so the view stays referenced for that window.
                Handler(Looper.getMainLooper()).postDelayed({
                    adViewRef.compareAndSet(view, null)
                }, 1000L)
            }
        }

        @Synchronized
        private fun finishSession() {
            try {
                // Detaching the session before finish means it is dropped even if finish throws,
                // so createAdSession can build a new one.
                adSessionRef.getAndSet(null)?.finish()
            } catch (exception: Exception) {
                logger.d(exception, "Unable to finish OMID session")
            } finally {
                // Clearing events in finally makes loaded and impression calls no-ops after a
                // stop, whatever finish did.
                adEventsRef.set(null)
            }
        }

        @Synchronized
        private fun startSession(omidJs: String, verificationResources: List<VerificationScriptResource>) {
            if (adSessionRef.get() != null) return

            val adSessionConfig = try {
                // Configures a native-display creative whose impression counts at begin-to-render,
                // with impression events owned natively and no media-event owner.
                AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.NATIVE_DISPLAY,
                    ImpressionType.BEGIN_TO_RENDER,
                    Owner.NATIVE,
                    Owner.NONE,
                    false
                )
            } catch (exception: Exception) {
                logger.d(exception, "Unable to create AdSessionConfiguration for Native Display")
                // Returning leaves adSessionRef null, so a later createAdSession call can try
                // again.
                return
            }

            val adSessionContext = try {
                AdSessionContext.createNativeAdSessionContext(partner, omidJs, verificationResources, null, null)
            } catch (exception: Exception) {
                logger.d(exception, "Unable to create Native AdSessionContext")
                return
            }

            val newSession = try {
                AdSession.createAdSession(adSessionConfig, adSessionContext)
            } catch (exception: Exception) {
                logger.d(exception, "Unable to create AdSession")
                null
            }

            // When session creation failed nothing is stored, leaving the controller in its
            // no-session state.
            newSession?.let {
                val newAdEvents = try {
                    AdEvents.createAdEvents(it)
                } catch (exception: Exception) {
                    logger.d(exception, "Unable to create AdEvents")
                    // The session is still kept without events, so start and finish work while
                    // loaded and impression calls do nothing.
                    null

                }
                // The view is attached before the session is published, so a view registered
                // before createAdSession is not lost.
                adViewRef.get()?.let { view -> it.registerAdView(view) }
                adSessionRef.set(newSession)
                adEventsRef.set(newAdEvents)
            }
        }
    }
}
