/*
 * Builds an OpenRTB-style JSON bid request from a configuration, an optional banner size and DSP
 * signals. It posts the request to the exchange endpoint on a shared thread pool. The HTTP answer
 * becomes either a parsed BannerResponse or an error message. The body and endpoint are read on
 * the calling thread, so the settings in force at call time are used. post returns Any so one
 * value can carry either outcome, and load dispatches on its type.
 */
package com.melnoto.sdk.request

import android.content.Context
import android.location.LocationManager
import android.os.Build
import com.melnoto.sdk.RTBAbstractRequestConfiguration
import com.melnoto.sdk.RTBBannerSize
import com.melnoto.sdk.RTBFullscreenRequestConfiguration
import com.melnoto.sdk.RTBNativeAdRequestConfiguration
import com.melnoto.sdk.RTBRewardedVideoRequestConfiguration
import com.melnoto.sdk.RTBSDKManager
import com.melnoto.sdk.response.BannerResponse
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger
import com.melnoto.sdk.util.SdkInitializer
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

interface BannerLoadCallback {
    fun requestDidSuccess(response: BannerResponse)
    fun requestDidFail(errorMessage: String)
}

/**
 * Sends one bid request (OpenRTB JSON) for a configuration to the exchange named by the run's
 * setting [SdkInitializer.ENDPOINT_PROPERTY], and hands the winning bid, or why there is none,
 * to [callback] off the main thread (a caller that shows views posts to it).
 */
open class AdRequester {
    var callback: BannerLoadCallback? = null
    private val logTag = LogTag { "AdRequester" }

    /**
     * Overload without a banner size. A configuration that falls into buildRequest's banner branch
     * then gets w and h of 0.
     */
    fun load(configuration: RTBAbstractRequestConfiguration, signals: Map<String, String>? = null) =
        load(configuration, null, signals)

    fun load(configuration: RTBAbstractRequestConfiguration, bannerSize: RTBBannerSize?, signals: Map<String, String>?) {
        val body = buildRequest(configuration, bannerSize, signals).toString()
        val endpoint = SdkInitializer.endpoint
        executor.execute {
            // Any exception, from URL parsing or I/O, becomes a failure message, so a set callback
            // gets one call per load.
            val result: Any = try {
                if (endpoint == null) "No bid endpoint set" else post(endpoint, body)
            } catch (e: Exception) {
                "Bid request failed: ${e.message}"
            }
            // The callback is read at completion, so one replaced after load() started receives
            // this result.
            if (result is BannerResponse) callback?.requestDidSuccess(result)
            else callback?.requestDidFail(result as String)
        }
    }

    private fun post(endpoint: String, body: String): Any {
        Logger.logd(logTag) { "Bid request: $body" }
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // 204 is the exchange's no-bid answer. It is reported as a failure with its own
            // message, not as an HTTP error code.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) return "No bid"
            if (code != HttpURLConnection.HTTP_OK) return "Bid request failed with HTTP $code"
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            // A 200 body that lacks seatbid[0].bid[0], price or adm fails parsing and becomes a
            // failure message.
            return try {
                BannerResponse.parse(answer)
            } catch (e: Exception) {
                "Malformed bid response: ${e.message}"
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun buildRequest(
        configuration: RTBAbstractRequestConfiguration,
        bannerSize: RTBBannerSize?,
        signals: Map<String, String>?
    ): JSONObject {
        val context = SdkInitializer.appContext
        val metrics = context?.resources?.displayMetrics
        val imp = JSONObject()
            .put("id", "1")
            .put("tagid", configuration.placementId.toString())
            .put("bidfloor", configuration.bidFloor.toDouble())
            .put("secure", 0)
        // Fullscreen and rewarded configurations take their size from the display metrics and set
        // instl to 1. Any other configuration is treated as a banner sized by bannerSize.
        when (configuration) {
            is RTBNativeAdRequestConfiguration -> imp.put("native", JSONObject().put("ver", "1.2"))
            is RTBRewardedVideoRequestConfiguration -> imp.put("instl", 1).put(
                "video", JSONObject().put("mimes", JSONArray().put("video/mp4"))
                    .put("w", metrics?.widthPixels ?: 0).put("h", metrics?.heightPixels ?: 0)
                    .put("ext", JSONObject().put("rewarded", 1))
            )
            is RTBFullscreenRequestConfiguration -> imp.put("instl", 1).put(
                "banner", JSONObject().put("w", metrics?.widthPixels ?: 0).put("h", metrics?.heightPixels ?: 0)
                    .put("api", JSONArray().put(MRAID_2))
            )
            else -> imp.put("banner", JSONObject().put("w", bannerSize?.width ?: 0).put("h", bannerSize?.height ?: 0))
        }
        // Signals are nested as given: {"a":"s1"} becomes imp.ext.signals {"a":"s1"}. A null or
        // empty map adds no ext.
        if (!signals.isNullOrEmpty()) imp.put("ext", JSONObject().put("signals", JSONObject(signals)))

        val app = JSONObject().put("bundle", configuration.bundleId)
        configuration.sellerId?.let { app.put("publisher", JSONObject().put("id", it)) }
        // A null isPaid leaves paid out instead of sending 0. The same holds for coppa below.
        RTBSDKManager.isPaid?.let { app.put("paid", if (it) 1 else 0) }

        val device = JSONObject()
            .put("os", "android")
            .put("osv", Build.VERSION.RELEASE)
            .put("make", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("language", Locale.getDefault().language)
            .put("w", metrics?.widthPixels ?: 0)
            .put("h", metrics?.heightPixels ?: 0)
        // Geo is added only when geolocation is enabled, a context is set, and a last known
        // passive location exists.
        if (RTBSDKManager.useGeoLocation && context != null) geo(context)?.let { device.put("geo", it) }

        val regs = JSONObject().put("ext", JSONObject().put("gdpr", if (RTBSDKManager.isGDPRApplies) 1 else 0))
        RTBSDKManager.isChildDirected?.let { regs.put("coppa", if (it) 1 else 0) }

        // Each request gets a fresh UUID. test is 1 only when testModeEnabled is exactly true, so
        // null counts as off.
        val request = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("imp", JSONArray().put(imp))
            .put("app", app)
            .put("device", device)
            .put("regs", regs)
            .put("test", if (RTBSDKManager.testModeEnabled == true) 1 else 0)
            .put("ext", JSONObject().put("sdk_version", RTBSDKManager.sdkVersion))
        // user is added whenever targeting is set, even if all its fields are null, which gives an
        // empty object.
        configuration.userTargeting?.let { targeting ->
            val user = JSONObject()
            targeting.userID?.let { user.put("id", it) }
            targeting.gender?.let { user.put("gender", it.code) }
            targeting.yearOfBirth?.let { user.put("yob", it) }
            // Keywords go out as one comma-joined string: ["a","b"] becomes "a,b".
            targeting.keywords?.let { user.put("keywords", it.joinToString(",")) }
            targeting.utiqAdtechpass?.let { user.put("ext", JSONObject().put("utiq_adtechpass", it)) }
            request.put("user", user)
        }
        return request
    }

    /**
     * A missing location permission raises SecurityException, which yields no geo rather than a
     * failed request.
     */
    private fun geo(context: Context): JSONObject? = try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)?.let {
            JSONObject().put("lat", it.latitude).put("lon", it.longitude).put("type", 1)
        }
    } catch (e: SecurityException) {
        null
    }

    companion object {
        private const val TIMEOUT_MILLIS = 10_000
        private const val MRAID_2 = 5
        /**
         * The pool is cached, so concurrent loads run in parallel and their callbacks may arrive
         * in any order.
         */
        private val executor = Executors.newCachedThreadPool()
    }
}
