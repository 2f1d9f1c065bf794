/*
 * Requests the app configuration from the SDK API for this app key and bundle, sending the device
 * attributes, app version, current audio volume and the retry count supplied by the caller. The
 * response or the failure is wrapped in a result, its errors are mapped to NetworkError, and the
 * outcome is passed through track under the "AppConfig" label.
 */
package io.oblatec.internal.config

import android.media.AudioManager
import io.oblatec.internal.result.CallResult
import io.oblatec.internal.result.ErrorResult
import io.oblatec.internal.result.SuccessResult
import io.oblatec.internal.attributes.AttributeProvider
import io.oblatec.internal.appconfig.AppConfig
import io.oblatec.internal.personal.PersonalInfo
import io.oblatec.internal.utils.getDeviceVolumeStr
import io.oblatec.internal.utils.transformNetworkErrors
import io.oblatec.internal.errors.NetworkError
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.UseCase

internal class AppConfigFetcher(
    private val networkManager: NetworkManager,
    private val audioManager: AudioManager,
    private val perfonalInfo: PersonalInfo,
    private val appKey: String,
    private val bundleId: String
) : UseCase<AppConfigFetcher.Params, AppConfig>() {

    override suspend fun execute(params: Params): CallResult<AppConfig?, NetworkError> {
        val result = try {
            val response = networkManager.oblatecSDKApi.getAppConfig(
                appKey = appKey,
                bundle = bundleId,
                attributes = AttributeProvider.getAttributeMap(),
                appVersion = perfonalInfo.appVersion,
                audioVolume = getDeviceVolumeStr(audioManager),
                retryAmount = params.retryAmount
            )
            SuccessResult(response)
        } catch (e: Exception) {
            // Failures of the request surface as an ErrorResult instead of propagating out of
            // execute.
            ErrorResult(e)
        }
        return track("AppConfig", result.transformNetworkErrors())
    }

    /**
     * retryAmount is only forwarded to the request; this class performs no retries itself.
     */
    data class Params(val retryAmount: Int)
}
