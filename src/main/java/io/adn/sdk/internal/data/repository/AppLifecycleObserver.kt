/*
 * Counts started Activities and tells the session repository about the switches between zero and
 * non-zero, which mark background and foreground; register must be called for any of it to happen.
 */
package io.adn.sdk.internal.data.repository

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.adn.sdk.internal.domain.repository.SdkSessionRepository

/**
 * Tells the session repository when the app goes to the background (no started Activity left) and
 * comes back to the foreground.
 */
class AppLifecycleObserver(
    private val sdkSessionRepository: SdkSessionRepository,
) : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // The old value is compared: going from 0 to 1 fires foreground, while a second Activity
        // (1 to 2) fires nothing.
        if (startedActivities++ == 0) sdkSessionRepository.handleAppForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going negative when a stop arrives with no counted start,
        // such as for an Activity started before register.
        if (startedActivities > 0 && --startedActivities == 0) sdkSessionRepository.handleAppBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
