package io.adn.sdk.internal.domain.repository

/** Install date, app opens and sessions since install, and the current session. */
interface SdkSessionRepository {
    fun getInstallDate(): String

    fun initializeInstallDateIfNeeded()

    fun getAppOpenCount(): Int

    fun incrementAppOpenCount()

    fun getSessionCount(): Int

    fun getAppOpenDate(): String

    /**
     * This is null when there was no earlier session.
     */
    fun getPreviousSessionStartDate(): String?

    fun getSessionDuration(): Int

    fun handleAppStart()

    fun handleAppBackground()

    fun handleAppForeground()

    fun startNewSession()
}
