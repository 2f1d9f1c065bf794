package com.melnoto.sdk

import android.util.Log
import com.melnoto.sdk.util.LogTag
import com.melnoto.sdk.util.Logger

/**
 * User specific targeting parameters
 */
class RTBUserTargeting() {

    private val logTag = LogTag { "RTBUserTargeting" }

    /**
     * Identifier of the user
     */
    var userID: String? = null

    /**
     * Utiq adtechpass advertising identifier
     */
    var utiqAdtechpass: String? = null

    /**
     * Enumerated constants to indicate the gender of the user
     */
    var gender: RTBGender? = null

    /**
     * Keywords of user interests that may be relevant for evaluating applicable advertising
     */
    var keywords: List<String>? = null

    /**
     * Four Digit Year of Birth
     */
    var yearOfBirth: Int? = null
        set(value) {
            // Only four-digit years count: 1985 is kept, while 85 or 19850 is logged and the
            // stored value is cleared.
            if (value != null && value !in 1000..9999) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.log(Log.ERROR, Logger.format(logTag, "Invalid value for yearOfBirth parameter " +
                            "$value. please pass a 4-digit value.\n" +
                            "Ignoring yearOfBirth!"))
                }
                // A bad year clears any earlier valid value instead of keeping it.
                field = null
                return
            }
            field = value
        }

    constructor(
        userID: String? = null,
        utiqAdtechpass: String? = null,
        gender: RTBGender? = null,
        keywords: List<String>? = null,
        yearOfBirth: Int? = null
    ) : this() {
        this.userID = userID
        this.utiqAdtechpass = utiqAdtechpass
        this.gender = gender
        this.keywords = keywords
        // This goes through the setter, so the constructor applies the same four-digit check.
        this.yearOfBirth = yearOfBirth
    }
}
