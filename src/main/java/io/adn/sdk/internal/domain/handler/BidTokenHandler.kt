/*
 * fetch answers at once on the caller's thread when the SDK is not initialized. Otherwise it
 * starts a coroutine on a scope shared by every handler, so the callback runs on an IO thread.
 */
package io.adn.sdk.internal.domain.handler

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.data.utils.bidTokenError
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.management.SdkInitializer
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One bid token request: an error token before initialize; else, in the background, the privacy
 * state synced and the token built, or an error token from what failed.
 */
internal class BidTokenHandler(
    private val placement: AdnAdPlacement,
    private val callback: AdnBidTokenCallback,
    private val initializer: SdkInitializer,
) {
    fun fetch() {
        if (!initializer.isInitialized()) {
            callback.onBidTokenFailure(bidTokenError(AdError.SdkNotInitialized))
            return
        }
        // SupervisorJob keeps one failed request from cancelling the others on the shared scope,
        // and runCatching turns any exception into the failure callback.
        scope.launch {
            runCatching {
                with(sdkComponents()) {
                    // Privacy runs first so the token is built from the refreshed state; if it
                    // throws, no token is built.
                    privacyRepository.fetchPrivacyInfo()
                    bidTokenRepository.buildBidToken(placement)
                }
            }.onSuccess {
                callback.onBidTokenSuccess(it)
            }.onFailure {
                Logger.e("BidTokenHandler", it)
                callback.onBidTokenFailure(bidTokenError(it))
            }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
