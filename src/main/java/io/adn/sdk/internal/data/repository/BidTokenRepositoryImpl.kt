package io.adn.sdk.internal.data.repository

import adn.analytics.AdnDataConverter
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.mergeWith
import io.adn.sdk.internal.common.utils.now
import io.adn.sdk.internal.common.utils.putIfNotNull
import io.adn.sdk.internal.common.utils.toInt
import io.adn.sdk.internal.common.utils.utcNow
import io.adn.sdk.internal.data.api.local.AdvertisingIdsDataSource
import io.adn.sdk.internal.data.api.local.AppInfoDataSource
import io.adn.sdk.internal.data.api.local.PrivacyDataSource
import io.adn.sdk.internal.data.api.local.PublisherSignalsDataSource
import io.adn.sdk.internal.data.api.local.SystemInfoDataSource
import io.adn.sdk.internal.data.service.NetworkStatusService
import io.adn.sdk.internal.di.modules.getSdkConfigsDataSource
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.error.AdError
import io.adn.sdk.internal.domain.error.AdException
import io.adn.sdk.internal.domain.model.analytics.DiagnosticEventBuilder
import io.adn.sdk.internal.domain.model.privacy.authorizationStatus
import io.adn.sdk.internal.domain.repository.AssetDownloadMetricsRepository
import io.adn.sdk.internal.domain.repository.BidTokenRepository
import io.adn.sdk.internal.domain.repository.SdkSessionRepository
import io.adn.sdk.publisher.AdnAdPlacement
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class BidTokenRepositoryImpl(
    private val advertisingIdsDataSource: AdvertisingIdsDataSource,
    private val systemInfoDataSource: SystemInfoDataSource,
    private val appInfoDataSource: AppInfoDataSource,
    private val publisherSignalsDataSource: PublisherSignalsDataSource,
    private val privacyDataSource: PrivacyDataSource,
    private val networkStatusService: NetworkStatusService,
    private val sdkSessionRepository: SdkSessionRepository,
    private val assetDownloadMetricsRepository: AssetDownloadMetricsRepository,
    private val dataConverter: AdnDataConverter,
    private val diagnosticReporter: DiagnosticReporter,
) : BidTokenRepository {

    private val tokenIndex = AtomicInteger(0)
    private val interstitialTokenIndex = AtomicInteger(0)
    private val rewardedTokenIndex = AtomicInteger(0)
    private val nativeTokenIndex = AtomicInteger(0)

    override suspend fun buildBidToken(placement: AdnAdPlacement): String {
        val globalIndex = getGlobalTokenIndex()
        val placementIndex = getPlacementTokenIndex(placement)

        val payload = createTokenJSONObject(globalIndex, placementIndex)
        Logger.internal(TAG, "Bid Token: $payload")

        return serializeToProtobufBase64(payload)
    }

    /**
     * Counters start at 0 and incrementAndGet returns the new value, so the first token reports 1.
     * Each call to buildBidToken advances the global counter and exactly one placement counter,
     * atomically, so concurrent calls never share an index; after two interstitials and one
     * rewarded, global is 3 and rewarded is 1.
     */
    private fun getGlobalTokenIndex() = tokenIndex.incrementAndGet()
    /**
     * The when is exhaustive over AdnAdPlacement with no else, so adding a placement will not
     * compile until it gets its own counter.
     */
    private fun getPlacementTokenIndex(placement: AdnAdPlacement) = when (placement) {
        AdnAdPlacement.INTERSTITIAL -> interstitialTokenIndex.incrementAndGet()
        AdnAdPlacement.REWARDED -> rewardedTokenIndex.incrementAndGet()
        AdnAdPlacement.NATIVE -> nativeTokenIndex.incrementAndGet()
    }

    private suspend fun createTokenJSONObject(
        globalIndex: Int,
        placementIndex: Int,
    ): JSONObject = buildBaseData(globalIndex, placementIndex).mergeWith(collectPublisherSignals()).apply {
        addPrivacyInfo()
        addLimitAdTrackingFlag()
        addAppSetIdScope()

        // Everything up to here is written whatever privacyDataSource.canUseData() returns: base
        // data, publisher signals, privacy flags, limit-ad-tracking, authorization status and app
        // set id scope. Only the session, system, advertising id and download metrics fields below
        // depend on it.
        if (!privacyDataSource.canUseData()) return@apply

        addConsentBasedData()
    }

    private fun buildBaseData(globalIndex: Int, placementIndex: Int) = JSONObject().apply {
        put("global_token_index", globalIndex)
        put("token_index", placementIndex)
        put("utc_date", utcNow())
        put("local_date", now())
        put("sdk_version", "4.27.0")
        put("app_version", appInfoDataSource.getAppVersion())
        // Boolean flags such as test_mode, do_not_sell and ads_consent_given are sent as numbers
        // via toInt, unlike the system info flags, which go in as returned.
        put("test_mode", getSdkConfigsDataSource().isTestMode().toInt())
        put("orientation", systemInfoDataSource.orientation())
        put("device_model", systemInfoDataSource.getModel())
        put("device_manufacturer", systemInfoDataSource.getManufacturer())
    }

    /**
     * Any failure while reading or parsing publisher signals, such as malformed signalsJson, drops
     * every publisher signal and yields an empty object, so token building never fails on them.
     */
    private fun collectPublisherSignals() = runCatching {
        addPublisherSignalsMap(
            jsonObject = parsePublisherSignalsJson(
                publisherSignalsJson = publisherSignalsDataSource.signalsJson
            ),
            signalsMap = publisherSignalsDataSource.signalsMap()
        )
    }.getOrNull() ?: JSONObject()

    private fun parsePublisherSignalsJson(publisherSignalsJson: String?) = if (publisherSignalsJson != null) {
        JSONObject(publisherSignalsJson)
    } else {
        JSONObject()
    }

    private fun addPublisherSignalsMap(jsonObject: JSONObject, signalsMap: Map<String, Any?>?): JSONObject {
        // Entries from signalsMap are put after the parsed JSON, so a key present in both takes
        // the map's value. Putting a null value removes that key from the JSONObject.
        signalsMap?.forEach { (key, value) ->
            jsonObject.put(key, value)
        }
        return jsonObject
    }

    private suspend fun JSONObject.addConsentBasedData() = apply {
        addSdkSessionData()
        addSystemInfo()
        addAdvertisingInfo()
        addAssetDownloadMetrics()
    }

    private fun JSONObject.addSdkSessionData() = apply {
        // The install date and previous session start are written only when known; the other
        // session fields are always present.
        sdkSessionRepository.getInstallDate().let { put("native_app_install_date_v2", it) }
        put("native_app_open_count_since_install_v2", sdkSessionRepository.getAppOpenCount())
        put("native_session_count_since_install_v2", sdkSessionRepository.getSessionCount())
        put("native_app_open_date_v2", sdkSessionRepository.getAppOpenDate())
        sdkSessionRepository.getPreviousSessionStartDate()?.let {
            put("native_previous_app_open_date_v2", it)
        }
        put("native_total_time_v2", sdkSessionRepository.getSessionDuration())
    }

    private suspend fun JSONObject.addSystemInfo() = apply {
        put("airplane_mode_enable", systemInfoDataSource.isAirplaneModeEnabled())
        put("connectivity", networkStatusService.currentConnectionType())
        put("battery", systemInfoDataSource.batteryLevel())
        put("battery_saver_enable", systemInfoDataSource.isBatterySaverEnabled())
        put("batt_charge", systemInfoDataSource.isBatteryCharging())
        put("bluetooth", systemInfoDataSource.isBluetoothEnabled())
        put("dark_mode_enable", systemInfoDataSource.isNightModeEnabled())
        put("available_disk_space", systemInfoDataSource.availableDiskSpaceInMB())
        put("total_disk_space", systemInfoDataSource.totalDiskSpaceInMB())
        put("do_not_dist", systemInfoDataSource.doNotDisturbStatus())
        put("headset", systemInfoDataSource.hasHeadset())
        put("sound_enable", systemInfoDataSource.isSoundEnabled())
        put("ppi", systemInfoDataSource.getPpi())
        put("is_walking", systemInfoDataSource.isWalking())
        put("boot_time", systemInfoDataSource.bootTime())
        addKeyboardLanguages(systemInfoDataSource.keyboardLanguages())
    }
    
    private fun JSONObject.addKeyboardLanguages(languages: List<String>) = apply {
        put("keyboard_lang", JSONArray(languages))
    }

    private fun JSONObject.addPrivacyInfo() = apply {
        val privacyInfo = privacyDataSource.getPrivacyInfo()
        put("do_not_sell", privacyInfo.hasUSDoNotSell.toInt())
        put("ads_consent_given", privacyInfo.hasEUPurposeConsent.toInt())
    }

    /**
     * Each of these helpers asks advertisingIdsDataSource again rather than sharing one result. A
     * null info leaves out limit_ad_tracking, appset_id_scope, gaid and appset_id, while
     * idfa_authorization_status is still written from the null.
     */
    private suspend fun JSONObject.addLimitAdTrackingFlag() = apply {
        val info = advertisingIdsDataSource.getAdvertisingInfo()
        putIfNotNull("limit_ad_tracking", info?.limitAdTrackingEnabled?.toInt())
        put("idfa_authorization_status", info.authorizationStatus())
    }

    private suspend fun JSONObject.addAppSetIdScope() = apply {
        val info = advertisingIdsDataSource.getAdvertisingInfo()
        putIfNotNull("appset_id_scope", info?.appSetIdScope)
    }

    private suspend fun JSONObject.addAdvertisingInfo() = apply {
        val info = advertisingIdsDataSource.getAdvertisingInfo()
        putIfNotNull("gaid", info?.advertisingId)
        putIfNotNull("appset_id", info?.appSetId)
    }

    private fun JSONObject.addAssetDownloadMetrics() = apply {
        // Every entry returned is sent, in the order given, under last_x_assets_downloads_info; an
        // empty list is sent as an empty array.
        val list = assetDownloadMetricsRepository.getAllDownloadInfo()
        val jsonArray = JSONArray()
        for (info in list) {
            val downloadJson = JSONObject().apply {
                put("date", info.date)
                put("download_success", info.downloadSuccess)
                put("downloaded_size", info.downloadedSize)
                put("download_duration", info.downloadDuration)
            }
            jsonArray.put(downloadJson)
        }
        put("last_x_assets_downloads_info", jsonArray)
    }

    private fun serializeToProtobufBase64(jsonData: JSONObject): String {
        val result = dataConverter.convertToProto(jsonData)
        // Conversion errors are only reported; the token is still returned from protobufBase64
        // even when some fields could not be converted.
        if (result.errors.isNotEmpty()) {
            // Report proto conversion errors as a diagnostic
            // but don't throw an error in this case
            reportProtoConversionError(errors = result.errors)
        }
        return result.protobufBase64
    }

    /**
     * Reporting is wrapped in runCatching so a failure in the diagnostic path cannot break token
     * generation.
     */
    private fun reportProtoConversionError(errors: List<String>) = runCatching {
        val errorMessage = errors.joinToString(separator = "; ")
        diagnosticReporter.reportFailure(
            context = DiagnosticEventBuilder.TokenGeneration(),
            error = AdException(
                error = AdError.ProtoFieldConversionError,
                reason = errorMessage,
            ),
        )
    }

    companion object {
        private const val TAG = "BidTokenRepository"
    }
}
