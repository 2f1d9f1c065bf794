/*
 * Tracks install date, app-open count, session count and the previous session start date in
 * SharedPreferences. An in-memory cache, filled once at construction, mirrors those values.
 * Getters read the cache, and mutators update the cache and then the preferences inside
 * runCatching, so write failures never reach callers. Session boundaries come from lifecycle
 * calls: handleAppBackground stamps a time, and handleAppForeground starts a new session when the
 * gap exceeds DEFAULT_SESSION_TIMEOUT_MILLIS. handleAppStart rotates the stored session start date
 * and so belongs once per launch.
 */
package io.adn.sdk.internal.data.repository

import androidx.core.content.edit

import io.adn.sdk.internal.common.utils.durationSecond
import io.adn.sdk.internal.common.utils.utcNow
import io.adn.sdk.internal.data.api.local.SharedPreferencesDataSource
import io.adn.sdk.internal.domain.constants.DEFAULT_SESSION_TIMEOUT_MILLIS
import io.adn.sdk.internal.domain.repository.SdkSessionRepository

internal class SdkSessionRepositoryImpl(
    dataSource: SharedPreferencesDataSource
) : SdkSessionRepository {
    private val prefs = dataSource.getSharedPreferences()

    /**
     * Apart from handleAppStart, no method rereads these keys after this point, so the cache is
     * the source for every getter.
     */
    private val cache = SdkSessionCache(
        installDate = prefs.getString("sdk_install_time", null),
        appOpenCount = prefs.getInt("sdk_app_open_count", 0),
        sessionCount = prefs.getInt("sdk_session_count", 0),
        lastAppOpenDate = prefs.getString("sdk_session_start_date", null)
    )

    /**
     * Holds epoch millis. Constructing the object does not bump the session count; a session is
     * counted only when startNewSession runs.
     */
    private var sessionStartDate: Long = System.currentTimeMillis()
    /**
     * Fixed for this object's lifetime. It serves as the install-date fallback and as the start
     * date saved by handleAppStart.
     */
    private val appOpenDate = utcNow()
    private var appBackgroundDate: Long? = null

    override fun getInstallDate(): String {
        // Until initializeInstallDateIfNeeded stores a value, this returns the current launch's
        // date without persisting it.
        return cache.installDate ?: appOpenDate
    }

    override fun initializeInstallDateIfNeeded() {
        runCatching {
            if (cache.installDate == null) {
                cache.installDate = appOpenDate
                prefs.edit { putString("sdk_install_time", appOpenDate) }
            }
        }
    }

    override fun getAppOpenCount(): Int {
        return cache.appOpenCount
    }

    override fun incrementAppOpenCount() {
        runCatching {
            cache.appOpenCount++
            prefs.edit { putInt("sdk_app_open_count", cache.appOpenCount) }
        }
    }

    override fun getSessionCount(): Int {
        return cache.sessionCount
    }

    override fun getAppOpenDate(): String {
        return appOpenDate
    }

    override fun getPreviousSessionStartDate(): String? {
        return cache.lastAppOpenDate
    }

    override fun getSessionDuration(): Int {
        // Measures from the last startNewSession call, or from construction if none, and truncates
        // to Int.
        return durationSecond(sessionStartDate).toInt()
    }

    override fun handleAppStart() {
        runCatching {
            // Reading before overwriting keeps the previous launch's date. Swapping the two steps
            // would make the "previous" date equal this launch's appOpenDate.
            cache.lastAppOpenDate = prefs.getString("sdk_session_start_date", null)
            prefs.edit { putString("sdk_session_start_date", appOpenDate) }
        }
    }

    override fun handleAppBackground() {
        appBackgroundDate = System.currentTimeMillis()
    }

    override fun handleAppForeground() {
        // A foreground with no recorded background gives 0, which never exceeds the timeout, so no
        // session starts.
        val backgroundDurationMs = appBackgroundDate?.let {
            System.currentTimeMillis() - it
        } ?: 0L

        // The comparison is strict, so a gap exactly equal to the timeout keeps the current
        // session.
        if (backgroundDurationMs > DEFAULT_SESSION_TIMEOUT_MILLIS) {
            startNewSession()
        }
        // Clearing the stamp stops a later foreground without a background from measuring against
        // an old time.
        appBackgroundDate = null
    }

    override fun startNewSession() {
        sessionStartDate = System.currentTimeMillis()
        incrementSessionCount()
    }

    private fun incrementSessionCount() {
        runCatching {
            cache.sessionCount++
            prefs.edit { putInt("sdk_session_count", cache.sessionCount) }
        }
    }
}
