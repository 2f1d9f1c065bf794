package io.adn.sdk.internal.common.utils

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * The 'Z' is literal text, correct only because utcNow formats in UTC.
 */
private const val ISO_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
/**
 * XXX writes the offset as "+02:00", and "Z" at zero offset.
 */
private const val ISO_LOCAL = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"

internal fun randomUUID(): String = UUID.randomUUID().toString()

/** The current time in UTC, ISO 8601. */
internal fun utcNow(): String =
    SimpleDateFormat(ISO_UTC, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/** The current local time with its offset, ISO 8601. */
internal fun now(): String = SimpleDateFormat(ISO_LOCAL, Locale.US).format(Date())

/** Whole seconds since [startMillis] (System.currentTimeMillis). */
internal fun durationSecond(startMillis: Long): Long = (System.currentTimeMillis() - startMillis) / 1000

/**
 * NO_WRAP keeps the output on one line, with no trailing newline.
 */
internal fun JSONObject.toBase64(): String =
    Base64.encodeToString(toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

/** Puts every entry of [other] into this object (the other's value wins) and returns this. */
internal fun JSONObject.mergeWith(other: JSONObject): JSONObject = apply {
    // Values are not copied: a nested object from other is then the same instance in both.
    other.keys().forEach { put(it, other.get(it)) }
}

/**
 * org.json's put with null would remove the key. Here a null leaves any existing value in place.
 */
internal fun JSONObject.putIfNotNull(key: String, value: Any?): JSONObject = apply {
    if (value != null) put(key, value)
}

internal fun Boolean.toInt(): Int = if (this) 1 else 0

/** True for a file that exists and holds at least one byte. */
internal fun java.io.File.existsAndNotEmpty(): Boolean = isFile && length() > 0
