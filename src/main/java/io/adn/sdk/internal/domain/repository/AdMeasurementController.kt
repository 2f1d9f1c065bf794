package io.adn.sdk.internal.domain.repository

import android.view.View

/** An ad's viewability measurement session (OM): created and started, told the view and the events. */
internal interface AdMeasurementController {
    fun createAdSession(creativeType: String)

    /**
     * Create the session first; in the shown controllers, start does nothing without one.
     */
    fun startAdSession(creativeType: String)

    fun trackAdLoad()

    fun registerAdSessionView(view: View)

    fun trackImpression()

    fun stopSession()
}
