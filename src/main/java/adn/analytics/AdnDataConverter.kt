/*
 * Turns one flat JSON object of analytics signals into a serialized AnalyticsData protobuf
 * message, returned as Base64 text together with a list of per-field problems. convertToProto
 * drives the work. mapKnownFields walks every top-level key, asks FeatureKey.fromKey for a match
 * and hands each match to setFieldValue. setFieldValue picks a typed getter or a nested converter
 * and writes into one shared builder. Keys that match no FeatureKey entry's key are copied
 * unchanged into a separate JSON object, stored as the extra signals string. One errors list is
 * created per call and passed down through every helper, so problems from nested objects and
 * arrays land in the same list.
 */
package adn.analytics

import adn.analytics.Analytics.AdInfo
import adn.analytics.Analytics.AnalyticsData
import adn.analytics.Analytics.AssetDownloadInfo
import adn.analytics.Analytics.Attribution
import adn.analytics.Analytics.LastClick
import adn.analytics.Analytics.PerformanceMetrics
import adn.analytics.Analytics.Purchase
import adn.analytics.Analytics.RevenueGeneration

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state between calls: each convertToProto call creates its own builder and its own
 * errors list.
 */
class AdnDataConverter {
    /**
     * A bad field never stops the conversion. A getter returning null leaves that proto field
     * unset, and the method still builds and encodes the rest. The result pairs the Base64 text
     * with every error string collected along the way, and that list stays empty when no helper
     * added anything. The known-field pass and the unknown-field pass both read jsonData without
     * changing it, so their order does not affect the output.
     */
    fun convertToProto(jsonData: JSONObject): ProtoConversionResult {
        val errors = mutableListOf<String>()
        // Single builder shared by every branch of setFieldValue; nested messages get their own
        // builders and are attached here only once built.
        val builder = AnalyticsData.newBuilder()

        // Map all known fields
        mapKnownFields(builder, jsonData, errors)

        // Keys without a FeatureKey go into the extra signals as JSON
        val extraJson = extractUnknownFields(jsonData)
        // Extra signals are written only when at least one key matched no FeatureKey, so an input
        // of only known keys leaves the field unset instead of holding the text {}. Example: if
        // keys a and b are the only unmatched ones, the field receives a JSON object holding just
        // a and b with their original values.
        if (extraJson.length() > 0) {
            builder.setExtraSignals(extraJson.toString())
        }

        val message = builder.build()
        // Uses the standard Base64 alphabet with padding, not the URL-safe one, so the text may
        // contain +, / and =. Example: a 4-byte message becomes 8 characters, two 4-character
        // groups with the second padded by two = signs.
        val encoded = Base64.getEncoder().encodeToString(message.toByteArray())

        return ProtoConversionResult(encoded, errors)
    }

    /**
     * Handles only keys for which FeatureKey.fromKey returns an entry; keys it rejects are neither
     * reported in errors nor set here, and are left for extractUnknownFields.
     */
    private fun mapKnownFields(
        builder: AnalyticsData.Builder,
        jsonData: JSONObject,
        errors: MutableList<String>,
    ) {
        // Entries are added to errors in the iteration order of keys(), since each branch below
        // appends as it goes.
        jsonData.keys().forEach { key ->
            val value = jsonData.get(key)
            val featureKey = FeatureKey.fromKey(key)
            if (featureKey != null) {
                setFieldValue(builder, featureKey, value, jsonData, errors)
            }
        }
    }

    /**
     * Scalar entries look their value up again in jsonData through a typed getter that also
     * receives errors. Object and array entries instead cast the already-read value. A getter
     * result of null leaves the proto field at its default. A structured value of the wrong JSON
     * kind, for example a string where PERF_METRICS expects an object, is skipped with no entry in
     * errors. It is also kept out of extra signals, because its key is known.
     */
    private fun setFieldValue(
        builder: AnalyticsData.Builder,
        featureKey: FeatureKey,
        value: Any,
        jsonData: JSONObject,
        errors: MutableList<String>,
    ) {
        // Key string used by the scalar branches for their second lookup; the structured branches
        // ignore it and work on value.
        val key = featureKey.key

        when (featureKey) {
            FeatureKey.UNITY_VERSION -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.unityVersion = it
                }
            }
            FeatureKey.VSAUCE_VERSION -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.vsauceVersion = it
                }
            }
            FeatureKey.SESSION_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.sessionId = it
                }
            }
            FeatureKey.INSTALL_DATE -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.installDate = it
                }
            }
            FeatureKey.SESSION_START_DATE -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.sessionStartDate = it
                }
            }
            // Counts like this one go through the int getter, while the disk space and boot time
            // entries further down use the long getter.
            FeatureKey.APP_OPEN_COUNT_SINCE_INSTALL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.appOpenCountSinceInstall = it
                }
            }
            FeatureKey.SESSION_COUNT_SINCE_INSTALL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.sessionCountSinceInstall = it
                }
            }
            FeatureKey.VAN_USER_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.vanUserId = it
                }
            }
            FeatureKey.MMP_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.mmpId = it
                }
            }
            FeatureKey.GAME_COUNT_SINCE_INSTALL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.gameCountSinceInstall = it
                }
            }
            FeatureKey.GAME_COUNT -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.gameCount = it
                }
            }
            // The nested object gets its own builder in convertPerformanceMetrics, and the
            // finished message replaces any perfMetrics already on the builder.
            FeatureKey.PERF_METRICS -> {
                (value as? JSONObject)?.let {
                    builder.perfMetrics = convertPerformanceMetrics(it, errors)
                }
            }
            FeatureKey.GAME_COUNT_SUCCESS -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.gameCountSuccess = it
                }
            }
            FeatureKey.PLAY_TIME -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.playTime = it
                }
            }
            FeatureKey.TOTAL_TIME -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.totalTime = it
                }
            }
            // A non-object value here leaves attribution unset, while the inner fields are checked
            // one by one inside convertAttribution.
            FeatureKey.ATTRIBUTION -> {
                (value as? JSONObject)?.let {
                    builder.attribution = convertAttribution(it, errors)
                }
            }
            FeatureKey.FS_LOAD_INDEX -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.fsLoadIndex = it
                }
            }
            FeatureKey.RV_LOAD_INDEX -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.rvLoadIndex = it
                }
            }
            FeatureKey.FS_COUNT_SINCE_INSTALL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.fsCountSinceInstall = it
                }
            }
            FeatureKey.RV_COUNT_SINCE_INSTALL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.rvCountSinceInstall = it
                }
            }
            FeatureKey.FS_CLICK_COUNT_SINCE_INSTALL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.fsClickCountSinceInstall = it
                }
            }
            FeatureKey.RV_CLICK_COUNT_SINCE_INSTALL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.rvClickCountSinceInstall = it
                }
            }
            FeatureKey.REV_GEN -> {
                (value as? JSONObject)?.let {
                    builder.revGen = convertRevenueGeneration(it, errors)
                }
            }
            // Same converter and same fs and rv shape as REV_GEN, written to a separate field.
            FeatureKey.REV_GEN_SINCE_INSTALL -> {
                (value as? JSONObject)?.let {
                    builder.revGenSinceInstall = convertRevenueGeneration(it, errors)
                }
            }
            FeatureKey.VAN_IMPRESSION_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.vanImpressionId = it
                }
            }
            FeatureKey.VAN_FS_IMPRESSION_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.vanFsImpressionId = it
                }
            }
            FeatureKey.VAN_RV_IMPRESSION_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.vanRvImpressionId = it
                }
            }
            FeatureKey.COUNT_REQ -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.countReq = it
                }
            }
            // Despite the entry name, the value must be an object holding fs and rv ints, read by
            // convertLastClick.
            FeatureKey.HAS_LAST_CLICK -> {
                (value as? JSONObject)?.let {
                    builder.hasLastClick = convertLastClick(it, errors)
                }
            }
            // addAll appends the converted entries in array order, minus any element that was not
            // an object.
            FeatureKey.LAST_X_SESSION_DESC -> {
                (value as? JSONArray)?.let {
                    builder.addAllLastXSessionDesc(convertAdInfoList(it, errors))
                }
            }
            FeatureKey.PREV_X_SESSION_DESC -> {
                (value as? JSONArray)?.let {
                    builder.addAllPrevXSessionDesc(convertAdInfoList(it, errors))
                }
            }
            FeatureKey.FIRST_X_SESSION_DESC -> {
                (value as? JSONArray)?.let {
                    builder.addAllFirstXSessionDesc(convertAdInfoList(it, errors))
                }
            }
            FeatureKey.HAS_SKIP_PRIOR_RV -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.hasSkipPriorRv = it
                }
            }
            FeatureKey.ADS_CONSENT_GIVEN -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.adsConsentGiven = it
                }
            }
            FeatureKey.IDFA_AUTHORIZATION_STATUS -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.idfaAuthorizationStatus = it
                }
            }
            // Each purchase goes through convertPurchaseList; non-object elements are reported and
            // left out of the repeated field.
            FeatureKey.PURCHASE_SINCE_INSTALL -> {
                (value as? JSONArray)?.let {
                    builder.addAllPurchaseSinceInstall(convertPurchaseList(it, errors))
                }
            }
            FeatureKey.IS_PREMIUM -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.isPremium = it
                }
            }
            FeatureKey.AIRPLANE_MODE_ENABLE -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.airplaneModeEnable = it
                }
            }
            FeatureKey.CONNECTIVITY -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.connectivity = it
                }
            }
            FeatureKey.BATTERY -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.battery = it
                }
            }
            FeatureKey.BATTERY_SAVER_ENABLE -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.batterySaverEnable = it
                }
            }
            FeatureKey.BATT_CHARGE -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.battCharge = it
                }
            }
            // The long getter lets values above 2,147,483,647 fit, which an int field could not
            // hold.
            FeatureKey.AVAILABLE_DISK_SPACE -> {
                getLongOrNullWithError(jsonData, key, errors)?.let {
                    builder.availableDiskSpace = it
                }
            }
            FeatureKey.TOTAL_DISK_SPACE -> {
                getLongOrNullWithError(jsonData, key, errors)?.let {
                    builder.totalDiskSpace = it
                }
            }
            FeatureKey.DO_NOT_DIST -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.doNotDist = it
                }
            }
            FeatureKey.GAID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.gaid = it
                }
            }
            FeatureKey.APPSET_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.appsetId = it
                }
            }
            FeatureKey.LIMIT_AD_TRACKING -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.limitAdTracking = it
                }
            }
            FeatureKey.GLOBAL_TOKEN_INDEX -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.globalTokenIndex = it
                }
            }
            FeatureKey.TOKEN_INDEX -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.tokenIndex = it
                }
            }
            FeatureKey.UTC_DATE -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.utcDate = it
                }
            }
            FeatureKey.LOCAL_DATE -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.localDate = it
                }
            }
            FeatureKey.SDK_VERSION -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.sdkVersion = it
                }
            }
            FeatureKey.APP_VERSION -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.appVersion = it
                }
            }
            FeatureKey.TEST_MODE -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.testMode = it
                }
            }
            FeatureKey.DEVICE_MODEL -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.deviceModel = it
                }
            }
            FeatureKey.DEVICE_MANUFACTURER -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.deviceManufacturer = it
                }
            }
            FeatureKey.BLUETOOTH -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.bluetooth = it
                }
            }
            FeatureKey.DARK_MODE_ENABLE -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.darkModeEnable = it
                }
            }
            FeatureKey.HEADSET -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.headset = it
                }
            }
            FeatureKey.SOUND_ENABLE -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.soundEnable = it
                }
            }
            FeatureKey.PPI -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.ppi = it
                }
            }
            FeatureKey.IS_WALKING -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.isWalking = it
                }
            }
            // toStringList receives no errors list, so nothing about this array's contents is
            // added to errors here.
            FeatureKey.KEYBOARD_LANG -> {
                (value as? JSONArray)?.let {
                    builder.addAllKeyboardLang(toStringList(it))
                }
            }
            FeatureKey.ORIENTATION -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.orientation = it
                }
            }
            FeatureKey.DO_NOT_SELL -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.doNotSell = it
                }
            }
            FeatureKey.PREV_SESSION_START_DATE -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.prevSessionStartDate = it
                }
            }
            FeatureKey.DATE -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.date = it
                }
            }
            FeatureKey.IDFV -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.idfv = it
                }
            }
            FeatureKey.IDFA -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.idfa = it
                }
            }
            FeatureKey.APPSTORE_ID -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.appstoreId = it
                }
            }
            FeatureKey.PLUGIN_VERSION -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.pluginVersion = it
                }
            }
            FeatureKey.APPSET_ID_SCOPE -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.appsetIdScope = it
                }
            }
            // Read as a long, like the two disk space values.
            FeatureKey.BOOT_TIME -> {
                getLongOrNullWithError(jsonData, key, errors)?.let {
                    builder.bootTime = it
                }
            }
            FeatureKey.NATIVE_TOTAL_TIME_V2 -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.nativeTotalTimeV2 = it
                }
            }
            FeatureKey.NATIVE_APP_INSTALL_DATE_V2 -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.nativeAppInstallDateV2 = it
                }
            }
            FeatureKey.NATIVE_APP_OPEN_COUNT_SINCE_INSTALL_V2 -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.nativeAppOpenCountSinceInstallV2 = it
                }
            }
            FeatureKey.NATIVE_SESSION_COUNT_SINCE_INSTALL_V2 -> {
                getIntOrNullWithError(jsonData, key, errors)?.let {
                    builder.nativeSessionCountSinceInstallV2 = it
                }
            }
            FeatureKey.NATIVE_APP_OPEN_DATE_V2 -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.nativeAppOpenDateV2 = it
                }
            }
            FeatureKey.NATIVE_PREVIOUS_APP_OPEN_DATE_V2 -> {
                getStringOrNullWithError(jsonData, key, errors)?.let {
                    builder.nativePreviousAppOpenDateV2 = it
                }
            }
            // The object is passed whole to toProtobufStruct, with errors, instead of being read
            // key by key like the other nested objects.
            FeatureKey.CONTEXTSDK_SIGNALS -> {
                (value as? JSONObject)?.let {
                    builder.contextsdkSignals = toProtobufStruct(it, errors)
                }
            }
            FeatureKey.LAST_X_ASSETS_DOWNLOADS_INFO -> {
                (value as? JSONArray)?.let {
                    // An empty array is skipped before conversion; addAll with an empty list would
                    // add nothing either, so the outcome matches the other list branches.
                    if (it.length() > 0) {
                        builder.addAllLastXAssetsDownloadsInfo(convertAssetDownloadInfoList(it, errors))
                    }
                }
            }
        }
    }

    /**
     * Reads only bad_frames and terrible_frames as ints. An empty object yields a message with
     * neither field set. Any other inner key is dropped, because extractUnknownFields looks only
     * at top-level keys.
     */
    private fun convertPerformanceMetrics(
        json: JSONObject,
        errors: MutableList<String>,
    ): PerformanceMetrics {
        val builder = PerformanceMetrics.newBuilder()

        getIntOrNullWithError(json, "bad_frames", errors)?.let { builder.badFrames = it }
        getIntOrNullWithError(json, "terrible_frames", errors)?.let { builder.terribleFrames = it }

        return builder.build()
    }

    /**
     * cost_amount is the only double here. network, campaign, cost_type and cost_currency are read
     * as strings, and each missing one stays at its default.
     */
    private fun convertAttribution(
        json: JSONObject,
        errors: MutableList<String>,
    ): Attribution {
        val builder = Attribution.newBuilder()

        getStringOrNullWithError(json, "network", errors)?.let { builder.network = it }
        getDoubleOrNullWithError(json, "cost_amount", errors)?.let { builder.costAmount = it }
        getStringOrNullWithError(json, "campaign", errors)?.let { builder.campaign = it }
        getStringOrNullWithError(json, "cost_type", errors)?.let { builder.costType = it }
        getStringOrNullWithError(json, "cost_currency", errors)?.let { builder.costCurrency = it }

        return builder.build()
    }

    /**
     * Reads fs and rv as doubles, while convertLastClick reads the same two key names as ints.
     */
    private fun convertRevenueGeneration(
        json: JSONObject,
        errors: MutableList<String>,
    ): RevenueGeneration {
        val builder = RevenueGeneration.newBuilder()

        getDoubleOrNullWithError(json, "fs", errors)?.let { builder.fs = it }
        getDoubleOrNullWithError(json, "rv", errors)?.let { builder.rv = it }

        return builder.build()
    }

    /**
     * Same two keys as convertRevenueGeneration, but through the int getter.
     */
    private fun convertLastClick(
        json: JSONObject,
        errors: MutableList<String>,
    ): LastClick {
        val builder = LastClick.newBuilder()

        getIntOrNullWithError(json, "fs", errors)?.let { builder.fs = it }
        getIntOrNullWithError(json, "rv", errors)?.let { builder.rv = it }

        return builder.build()
    }

    /**
     * The index in each error message is the array index, while the returned list closes up the
     * gaps. Example: [{"placement":"a"}, 5, {"cpm":1.5}] yields two AdInfo messages and one error
     * for index 1. The third array element then sits at list position 1.
     */
    private fun convertAdInfoList(
        jsonArray: JSONArray,
        errors: MutableList<String>,
    ): List<AdInfo> {
        val list = mutableListOf<AdInfo>()
        for (i in 0 until jsonArray.length()) {
            // An element that is not an object is listed in errors and skipped.
            val json = jsonArray.optJSONObject(i)
            if (json == null) {
                // opt(i) supplies the offending element in its string form, for example got 5, or
                // got null for a JSON null.
                errors.add("session description $i: expected JSONObject, got ${jsonArray.opt(i)}")
                continue
            }
            // Eleven keys are read from each element. Any key whose getter returns null keeps the
            // default, so an empty object still adds one AdInfo with nothing set.
            val builder = AdInfo.newBuilder()

            getStringOrNullWithError(json, "placement", errors)?.let { builder.placement = it }
            getStringOrNullWithError(json, "crea_id", errors)?.let { builder.creaId = it }
            getStringOrNullWithError(json, "ad_network", errors)?.let { builder.adNetwork = it }
            getDoubleOrNullWithError(json, "cpm", errors)?.let { builder.cpm = it }
            getStringOrNullWithError(json, "date", errors)?.let { builder.date = it }
            getIntOrNullWithError(json, "duration", errors)?.let { builder.duration = it }
            getIntOrNullWithError(json, "is_shown", errors)?.let { builder.isShown = it }
            getIntOrNullWithError(json, "is_clicked", errors)?.let { builder.isClicked = it }
            getIntOrNullWithError(json, "is_skipped", errors)?.let { builder.isSkipped = it }
            getStringOrNullWithError(json, "promoted_app_id", errors)?.let { builder.promotedAppId = it }
            getStringOrNullWithError(json, "review_crea_id", errors)?.let { builder.reviewCreaId = it }

            list.add(builder.build())
        }
        return list
    }

    /**
     * Applies the same skip-and-report rule as convertAdInfoList. price is the only double, and
     * id, type and currency are strings.
     */
    private fun convertPurchaseList(
        jsonArray: JSONArray,
        errors: MutableList<String>,
    ): List<Purchase> {
        val list = mutableListOf<Purchase>()
        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.optJSONObject(i)
            if (json == null) {
                errors.add("purchase $i: expected JSONObject, got ${jsonArray.opt(i)}")
                continue
            }
            // Each accepted element becomes its own Purchase, so duplicate entries in the array
            // stay as duplicates in the result.
            val builder = Purchase.newBuilder()

            getStringOrNullWithError(json, "id", errors)?.let { builder.id = it }
            getStringOrNullWithError(json, "type", errors)?.let { builder.type = it }
            getDoubleOrNullWithError(json, "price", errors)?.let { builder.price = it }
            getStringOrNullWithError(json, "currency", errors)?.let { builder.currency = it }

            list.add(builder.build())
        }
        return list
    }

    /**
     * download_success is read as an int, and downloaded_size and download_duration as doubles.
     * Non-object elements are reported under the asset download info label and skipped.
     */
    private fun convertAssetDownloadInfoList(
        jsonArray: JSONArray,
        errors: MutableList<String>,
    ): List<AssetDownloadInfo> {
        val list = mutableListOf<AssetDownloadInfo>()
        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.optJSONObject(i)
            if (json == null) {
                errors.add("asset download info $i: expected JSONObject, got ${jsonArray.opt(i)}")
                continue
            }
            val builder = AssetDownloadInfo.newBuilder()

            getStringOrNullWithError(json, "date", errors)?.let { builder.date = it }
            getIntOrNullWithError(json, "download_success", errors)?.let { builder.downloadSuccess = it }
            getDoubleOrNullWithError(json, "downloaded_size", errors)?.let { builder.downloadedSize = it }
            getDoubleOrNullWithError(json, "download_duration", errors)?.let { builder.downloadDuration = it }

            list.add(builder.build())
        }
        return list
    }

    /**
     * Checks each top-level key against the key string of every FeatureKey entry directly, not
     * through fromKey, and copies unmatched values unchanged, nested objects and arrays included.
     * Example: for input {"x":{"y":1}} where x matches no entry, the result is {"x":{"y":1}}.
     */
    private fun extractUnknownFields(jsonData: JSONObject): JSONObject {
        val extraJson = JSONObject()
        // The list is rebuilt on every call, and each contains check scans all entries.
        val knownKeys = FeatureKey.entries.map { it.key }

        jsonData.keys().forEach { key ->
            if (!knownKeys.contains(key)) {
                // A JSON null value is copied as JSONObject.NULL, which is not a Java null, so the
                // key is kept and prints as null in the extra signals text.
                extraJson.put(key, jsonData.get(key))
            }
        }

        return extraJson
    }
}
