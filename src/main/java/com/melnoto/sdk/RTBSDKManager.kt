package com.melnoto.sdk

import android.util.Log
import com.melnoto.sdk.util.Logger

/**
 * Diagnostics and other settings are managed here
 */
object RTBSDKManager {

    /**
     * Logging level, also applied to the SDK logger.
     */
    var logLevel = Log.INFO
        set(value) {
            // Storing the field first keeps the getter in step with the value pushed to the
            // logger.
            field = value
            Logger.logLevel = value
        }

    /**
     * SDK version
     */
    val sdkVersion: String
        get() = "1.8.3"

    /**
     * Nullable so that an unset state can be told apart from an explicit false.
     */
    var testModeEnabled: Boolean? = false

    var isChildDirected: Boolean? = null

    var isGDPRApplies = true

    var useGeoLocation = false

    var isPaid: Boolean? = null
}
