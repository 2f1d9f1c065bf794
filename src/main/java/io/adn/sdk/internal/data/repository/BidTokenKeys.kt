/*
 * Defines string key constants in two regions: general signals (device state, privacy flags,
 * identifiers, download records, connectivity) and app lifecycle values. A const val with no
 * modifier is public, so these keys are visible outside the module, unlike the internal classes in
 * this package.
 */
package io.adn.sdk.internal.data.repository

// region Constants

const val TEST_MODE = "test_mode"
const val HEADSET = "headset"
const val DARK_MODE_ENABLE = "dark_mode_enable"
const val SOUND_ENABLE = "sound_enable"
const val AIRPLANE_MODE_ENABLE = "airplane_mode_enable"
const val BATTERY_SAVER_ENABLE = "battery_saver_enable"
const val BATTERY = "battery"
const val BATT_CHARGE = "batt_charge"
const val IS_WALKING = "is_walking"
const val AVAILABLE_DISK_SPACE = "available_disk_space"
const val TOTAL_DISK_SPACE = "total_disk_space"
const val ORIENTATION = "orientation"
const val LOCAL_DATE = "local_date"
const val UTC_DATE = "utc_date"
const val TOKEN_INDEX = "token_index"
const val ADS_CONSENT_GIVEN = "ads_consent_given"
const val DO_NOT_SELL = "do_not_sell"
const val DO_NOT_DIST = "do_not_dist"
const val BLUETOOTH = "bluetooth"
const val SDK_VERSION = "sdk_version"
const val APP_VERSION = "app_version"
const val DEVICE_MANUFACTURER = "device_manufacturer"
const val DEVICE_MODEL = "device_model"
const val PPI = "ppi"
const val GAID = "gaid"
const val LIMIT_AD_TRACKING = "limit_ad_tracking"
const val APPSET_ID = "appset_id"
const val APPSET_ID_SCOPE = "appset_id_scope"
const val GLOBAL_TOKEN_INDEX = "global_token_index"
const val IDFA_AUTHORIZATION_STATUS = "idfa_authorization_status"
const val KEYBOARD_LANG = "keyboard_lang"
const val LAST_X_ASSETS_DOWNLOADS_INFO = "last_x_assets_downloads_info"
const val DOWNLOAD_SUCCESS = "download_success"
/**
 * The value is the bare string date, shorter than the constant's name.
 */
const val DOWNLOAD_DATE = "date"
const val DOWNLOADED_SIZE = "downloaded_size"
const val DOWNLOAD_DURATION = "download_duration"
const val CONNECTIVITY = "connectivity"
// endregion

// region APP
const val APP_OPEN_DATE = "native_app_open_date_v2"
const val SESSION_COUNT_SINCE_INSTALL = "native_session_count_since_install_v2"
const val TOTAL_TIME = "native_total_time_v2"
const val PREVIOUS_APP_OPEN_DATE = "native_previous_app_open_date_v2"
const val BOOT_TIME = "boot_time"
const val APP_INSTALL_DATE = "native_app_install_date_v2"
const val APP_OPEN_COUNT_SINCE_INSTALL = "native_app_open_count_since_install_v2"

// endregion
