/*
 * Names the string keys and fixed string values that are put into analytics event maps. Some
 * entries are keys, such as SOURCE or DELIVERY_MODE, while others are the values stored under
 * those keys.
 */
package io.adn.sdk.internal.domain.constants

/**
 * Keys used in analytics event constant maps.
 *
 * Shared across all analytics recordings to ensure consistency.
 */
internal object AnalyticsConstants {
    /**
     * Key whose values are SOURCE_SYSTEM_TYPE or SOURCE_USER_TYPE, which record whether the system
     * or the user started the event.
     */
    const val SOURCE = "source"
    const val SOURCE_SYSTEM_TYPE = "system"
    const val SOURCE_USER_TYPE = "user"
    const val ERROR_NAME = "error_name"
    const val ERROR_DESCRIPTION = "error_description"
    const val DEBUG_DATA = "debug_data"
    const val ASSET_ID = "asset_id"
    const val FILE_URL = "file_url"
    const val IS_CACHED = "is_cached"
    const val DURATION = "duration"
    const val THERMAL_STATE = "thermal_state"
    const val SHOW_STARTED = "show_started"
    const val SCENE_INDEX = "scene_index"
    const val SCENE_EXPECTED_COUNT = "scene_expected_count"
    const val AUTO_CLOSED = "auto_closed"
    const val IS_CLICKTHROUGH = "is_clickthrough"
    const val SCENE_TYPE = "scene_type"
    const val BUFFERING_POSITIONS = "buffering_positions"
    const val ELEMENT_ID = "element_id"
    const val TCF_MODE = "tcf_mode"
    const val TCF_PURPOSE_CONSENTS = "tcf_purpose_consents"
    const val US_PRIVACY_STRING = "us_privacy_string"
    const val GDPR_CONSENT = "gdpr_consent"
    const val DO_NOT_SELL = "do_not_sell"
    /**
     * Key whose values are DELIVERY_STREAMING_MODE or DELIVERY_DOWNLOAD_MODE.
     */
    const val DELIVERY_MODE = "delivery_mode"
    const val DELIVERY_STREAMING_MODE = "streaming"
    const val DELIVERY_DOWNLOAD_MODE = "download"
    /**
     * The three values "start", "success" and "failure" mark the phase of a recorded operation.
     */
    const val EVENT_START = "start"
    const val EVENT_SUCCESS = "success"
    const val EVENT_FAILURE = "failure"

    // Scene types
    const val CREATIVE_TYPE_IMAGE = "image"
    const val CREATIVE_TYPE_VIDEO = "video"
    const val CREATIVE_TYPE_HTML = "html"
    const val CREATIVE_TYPE_END_CARD = "endcard"
}
