/*
 * initialize does its setup inside synchronized(this), so concurrent calls wait and the first one
 * to succeed does the work; the callback runs after the lock is released. A step that throws
 * leaves initialized false, so a later call retries the whole setup from initSdkComponents.
 */
package io.adn.sdk.internal.domain.management

import android.app.Application
import android.content.Context
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.initSdkComponents
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.publisher.AdnInitializationCallback

/**
 * Builds the component graph once, starts the session (install date, app open, session count,
 * lifecycle observer) and syncs the privacy state. A later call only reports success again.
 */
internal class SdkInitializer {
    /**
     * Volatile, so isInitialized, read without the lock from other threads, sees the write.
     */
    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    fun initialize(context: Context, callback: AdnInitializationCallback) {
        val result = synchronized(this) {
            if (initialized) return@synchronized Result.success(Unit)
            runCatching {
                initSdkComponents(context)
                with(sdkComponents()) {
                    sdkSessionRepository.initializeInstallDateIfNeeded()
                    sdkSessionRepository.incrementAppOpenCount()
                    sdkSessionRepository.handleAppStart()
                    sdkSessionRepository.startNewSession()
                    (context.applicationContext as? Application)?.let { appLifecycleObserver.register(it) }
                    privacyRepository.fetchPrivacyInfo()
                }
                // Set only after every step, privacy sync included, has succeeded.
                initialized = true
            }
        }
        result.onSuccess {
            Logger.internal(TAG, "Initialized")
            callback.onInitializationSuccess()
        }.onFailure {
            Logger.e(TAG, it)
            // Falls back to toString when the exception has no message.
            callback.onInitializationFailure(it.message ?: it.toString())
        }
    }

    private companion object {
        const val TAG = "SdkInitializer"
    }
}
