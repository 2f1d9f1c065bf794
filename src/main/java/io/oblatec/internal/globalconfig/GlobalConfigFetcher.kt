package io.oblatec.internal.globalconfig

import android.media.AudioManager
import io.oblatec.internal.result.CallResult
import io.oblatec.internal.result.ErrorResult
import io.oblatec.internal.result.SuccessResult
import io.oblatec.internal.attributes.AttributeProvider
import io.oblatec.internal.model.GlobalConfig
import io.oblatec.internal.util.getDeviceVolumeStr
import io.oblatec.internal.util.transformNetworkErrors
import io.oblatec.internal.error.OblatecError
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.UseCase

/**
 * [UseCase] for fetching data from the global config endpoint.
 *
 * @property networkManager The network manager used for making network requests.
 * @property audioManager The [AudioManager] is used to read the device volume.
 * @property appKey The application key used for identifying the caller.
 * @property bundleId The bundle ID associated with the application.
 */
internal class GlobalConfigFetcher(
  private val networkManager: NetworkManager,
  private val audioManager: AudioManager,
  private val appKey: String,
  private val bundleId: String
) : UseCase<GlobalConfigFetcher.Params, CallResult<GlobalConfig, OblatecError>>() {

  override suspend fun execute(params: Params): CallResult<GlobalConfig, OblatecError> {
    // Any exception from the request, including one thrown while building its arguments, becomes
    // an ErrorResult, so execute returns a result instead of throwing.
    val callResult = try {
      SuccessResult(
        networkManager.getOblatecSDKApi().getGlobalConfig(
          apikey = this.appKey,
          bundleId = this.bundleId,
          attributes = AttributeProvider.getAttributeMap(),
          deviceVolume = audioManager.getDeviceVolumeStr(),
          retryAmount = params.retryAmount
        )
      )
    } catch (e: Exception) {
      // The raw exception is kept here, and transformNetworkErrors then maps it into the
      // OblatecError type this use case declares.
      ErrorResult(e)
    }
      .transformNetworkErrors()
    // The result is passed on with the "GlobalConfig" label, so a caller gets the same wrapping
    // whether the call succeeded or failed.
    return wrapResult("GlobalConfig", callResult)
  }

  /**
   * retryAmount is forwarded unchanged to the request.
   */
  data class Params(val retryAmount: Int)
}
