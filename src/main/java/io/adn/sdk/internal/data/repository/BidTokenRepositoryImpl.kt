/*
 * Builds the bid token string for one ad placement: it numbers the request, gathers device, app,
 * session, privacy and publisher data into one JSONObject, then turns it into a protobuf Base64
 * string through the data converter. buildBidToken is the only entry point; it bumps the counters,
 * calls createTokenJSONObject, and hands the result to serializeToProtobufBase64. The four
 * AtomicInteger counters are the only mutable state and live as long as the instance. Privacy and
 * ad-tracking fields are always added, while session, system, advertising ID and download data are
 * added only when the privacy source allows data use.
 */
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

    /**
     * tokenIndex counts tokens across all placements; the other three count per placement.
     * incrementAndGet makes each first value 1, e.g. interstitial, rewarded, interstitial gives
     * global 1, 2, 3 and interstitial 1, 2 with rewarded 1.
     */
    private val tokenIndex = AtomicInteger(0)
    private val interstitialTokenIndex = AtomicInteger(0)
    private val rewardedTokenIndex = AtomicInteger(0)
    private val nativeTokenIndex = AtomicInteger(0)

    /**
     * Both counters are bumped before the payload is built, so if a later step throws, those index
     * values are used up and never sent.
     */
    override suspend fun buildBidToken(placement: AdnAdPlacement): String {
        val globalIndex = getGlobalTokenIndex()
        val placementIndex = getPlacementTokenIndex(placement)

        val payload = createTokenJSONObject(globalIndex, placementIndex)
        Logger.internal(TAG, "Bid Token: $payload")

        return serializeToProtobufBase64(payload)
    }

    private fun getGlobalTokenIndex() = tokenIndex.incrementAndGet()
    /**
     * The when covers each AdnAdPlacement value with its own counter, so a new placement value
     * needs a new counter here.
     */
    private fun getPlacementTokenIndex(placement: AdnAdPlacement) = when (placement) {
        AdnAdPlacement.INTERSTITIAL -> interstitialTokenIndex.incrementAndGet()
        AdnAdPlacement.REWARDED -> rewardedTokenIndex.incrementAndGet()
        AdnAdPlacement.NATIVE -> nativeTokenIndex.incrementAndGet()
    }

    /**
     * Publisher signals are merged in first; the add* steps that follow use JSONObject.put, which
     * replaces any signal key with the same name.
     */
    private suspend fun createTokenJSONObject(
        globalIndex: Int,
        placementIndex: Int,
    ): JSONObject = buildBaseData(globalIndex, placementIndex).mergeWith(collectPublisherSignals()).apply {
        addPrivacyInfo()
        addLimitAdTrackingFlag()
        addAppSetIdScope()

        // This returns only from the apply lambda, so the object is still returned, just without
        // the consent-based fields.
        if (!privacyDataSource.canUseData()) return@apply

        addConsentBasedData()
    }

    private fun buildBaseData(globalIndex: Int, placementIndex: Int) = JSONObject().apply {
        put(GLOBAL_TOKEN_INDEX, globalIndex)
        put(TOKEN_INDEX, placementIndex)
        put(UTC_DATE, utcNow())
        put(LOCAL_DATE, now())
        put(SDK_VERSION, "4.27.0")
        put(APP_VERSION, appInfoDataSource.getAppVersion())
        put(TEST_MODE, getSdkConfigsDataSource().isTestMode().toInt())
        put(ORIENTATION, systemInfoDataSource.orientation())
        put(DEVICE_MODEL, systemInfoDataSource.getModel())
        put(DEVICE_MANUFACTURER, systemInfoDataSource.getManufacturer())
    }

    /**
     * Any exception while reading or parsing the signals, such as malformed JSON, is dropped and
     * yields an empty object, so bad publisher input never stops token creation.
     */
    private fun collectPublisherSignals() = runCatching {
        addPublisherSignalsMap(
            jsonObject = parsePublisherSignalsJson(
                publisherSignalsJson = publisherSignalsDataSource.signalsJson
            ),
            signalsMap = publisherSignalsDataSource.signalsMap()
        )
    }.getOrNull() ?: JSONObject()

    /**
     * With null input the map entries are written into a fresh empty object.
     */
    private fun parsePublisherSignalsJson(publisherSignalsJson: String?) = if (publisherSignalsJson != null) {
        JSONObject(publisherSignalsJson)
    } else {
        JSONObject()
    }

    /**
     * Map entries are added after the JSON string is parsed, so a map key overrides the same key
     * from the string.
     */
    private fun addPublisherSignalsMap(jsonObject: JSONObject, signalsMap: Map<String, Any?>?): JSONObject {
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
        sdkSessionRepository.getInstallDate().let { put(APP_INSTALL_DATE, it) }
        put(APP_OPEN_COUNT_SINCE_INSTALL, sdkSessionRepository.getAppOpenCount())
        put(SESSION_COUNT_SINCE_INSTALL, sdkSessionRepository.getSessionCount())
        put(APP_OPEN_DATE, sdkSessionRepository.getAppOpenDate())
        // The previous session date is optional and is left out when absent, while the other
        // session fields are always written.
        sdkSessionRepository.getPreviousSessionStartDate()?.let {
            put(PREVIOUS_APP_OPEN_DATE, it)
        }
        put(TOTAL_TIME, sdkSessionRepository.getSessionDuration())
    }

    private suspend fun JSONObject.addSystemInfo() = apply {
        put(AIRPLANE_MODE_ENABLE, systemInfoDataSource.isAirplaneModeEnabled())
        put(CONNECTIVITY, networkStatusService.currentConnectionType())
        put(BATTERY, systemInfoDataSource.batteryLevel())
        put(BATTERY_SAVER_ENABLE, systemInfoDataSource.isBatterySaverEnabled())
        put(BATT_CHARGE, systemInfoDataSource.isBatteryCharging())
        put(BLUETOOTH, systemInfoDataSource.isBluetoothEnabled())
        put(DARK_MODE_ENABLE, systemInfoDataSource.isNightModeEnabled())
        put(AVAILABLE_DISK_SPACE, systemInfoDataSource.availableDiskSpaceInMB())
        put(TOTAL_DISK_SPACE, systemInfoDataSource.totalDiskSpaceInMB())
        put(DO_NOT_DIST, systemInfoDataSource.doNotDisturbStatus())
        put(HEADSET, systemInfoDataSource.hasHeadset())
        put(SOUND_ENABLE, systemInfoDataSource.isSoundEnabled())
        put(PPI, systemInfoDataSource.getPpi())
        put(IS_WALKING, systemInfoDataSource.isWalking())
        put(BOOT_TIME, systemInfoDataSource.bootTime())
        addKeyboardLanguages(systemInfoDataSource.keyboardLanguages())
    }
    
    /**
     * An empty language list still writes the key, as an empty array.
     */
    private fun JSONObject.addKeyboardLanguages(languages: List<String>) = apply {
        put(KEYBOARD_LANG, JSONArray(languages))
    }

    private fun JSONObject.addPrivacyInfo() = apply {
        val privacyInfo = privacyDataSource.getPrivacyInfo()
        put(DO_NOT_SELL, privacyInfo.hasUSDoNotSell.toInt())
        put(ADS_CONSENT_GIVEN, privacyInfo.hasEUPurposeConsent.toInt())
    }

    /**
     * A null advertising info omits the limit-ad-tracking flag, but the authorization status is
     * still written from the nullable info.
     */
    private suspend fun JSONObject.addLimitAdTrackingFlag() = apply {
        val info = advertisingIdsDataSource.getAdvertisingInfo()
        putIfNotNull(LIMIT_AD_TRACKING, info?.limitAdTrackingEnabled?.toInt())
        put(IDFA_AUTHORIZATION_STATUS, info.authorizationStatus())
    }

    /**
     * Kept apart from addAdvertisingInfo because the scope is sent even when data use is not
     * allowed, while the IDs themselves are not.
     */
    private suspend fun JSONObject.addAppSetIdScope() = apply {
        val info = advertisingIdsDataSource.getAdvertisingInfo()
        putIfNotNull(APPSET_ID_SCOPE, info?.appSetIdScope)
    }

    private suspend fun JSONObject.addAdvertisingInfo() = apply {
        val info = advertisingIdsDataSource.getAdvertisingInfo()
        putIfNotNull(GAID, info?.advertisingId)
        putIfNotNull(APPSET_ID, info?.appSetId)
    }

    /**
     * Each stored download becomes one object with date, success, size and duration; with no
     * downloads the key is still written with an empty array.
     */
    private fun JSONObject.addAssetDownloadMetrics() = apply {
        val list = assetDownloadMetricsRepository.getAllDownloadInfo()
        val jsonArray = JSONArray()
        for (info in list) {
            val downloadJson = JSONObject().apply {
                put(DOWNLOAD_DATE, info.date)
                put(DOWNLOAD_SUCCESS, info.downloadSuccess)
                put(DOWNLOADED_SIZE, info.downloadedSize)
                put(DOWNLOAD_DURATION, info.downloadDuration)
            }
            jsonArray.put(downloadJson)
        }
        put(LAST_X_ASSETS_DOWNLOADS_INFO, jsonArray)
    }

    /**
     * Conversion errors do not stop the call: the Base64 from the converter result is returned
     * either way, and the errors are only reported.
     */
    private fun serializeToProtobufBase64(jsonData: JSONObject): String {
        val result = dataConverter.convertToProto(jsonData)
        if (result.errors.isNotEmpty()) {
            // Report proto conversion errors as a diagnostic
            // but don't throw an error in this case
            reportProtoConversionError(errors = result.errors)
        }
        return result.protobufBase64
    }

    /**
     * All error messages go into one reason string joined by "; ". runCatching drops any failure
     * of the reporter itself, so a failed report cannot break token building.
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
