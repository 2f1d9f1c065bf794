/*
 * Converts org.json data into typed fields or a protobuf Struct, gathering problems in a
 * caller-owned errors list instead of throwing. The typed readers share read, which returns null
 * for an absent or null key and, when convert rejects the value, adds one error line and returns
 * null. toProtobufStruct and toProtobufValue call each other through nested objects and arrays
 * with the same errors list, so a single call collects every problem in the tree.
 */
package adn.analytics

import com.google.protobuf.ListValue
import com.google.protobuf.NullValue
import com.google.protobuf.Struct
import com.google.protobuf.Value
import org.json.JSONArray
import org.json.JSONObject

// Readers of one JSON field for the converter: an absent or null key gives null; a value of
// another type gives null and one line in errors.

internal fun getStringOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): String? =
    read(json, key, errors, "String") { it as? String }

/**
 * A Long is narrowed only inside the Int range: 3000000000 exceeds Int.MAX_VALUE, so it gives null
 * and an error, and a Double such as 1.5 is rejected too.
 */
internal fun getIntOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): Int? =
    read(json, key, errors, "Int") {
        when (it) {
            is Int -> it
            is Long -> if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else null
            else -> null
        }
    }

/**
 * Only integer types pass; a Double such as 2.0 is rejected, not truncated.
 */
internal fun getLongOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): Long? =
    read(json, key, errors, "Long") {
        when (it) {
            is Int -> it.toLong()
            is Long -> it
            else -> null
        }
    }

/**
 * Any Number is accepted and widened, so an Int 3 becomes 3.0.
 */
internal fun getDoubleOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): Double? =
    read(json, key, errors, "Double") { (it as? Number)?.toDouble() }

private inline fun <T> read(
    json: JSONObject,
    key: String,
    errors: MutableList<String>,
    expected: String,
    convert: (Any) -> T?,
): T? {
    // Checking has and isNull first keeps JSONObject.NULL from reaching convert and being reported
    // as a type error.
    if (!json.has(key) || json.isNull(key)) return null
    val value = json.get(key)
    return convert(value) ?: run {
        // A line reads, for example, "age: expected Int, got String (ten)".
        errors.add("$key: expected $expected, got ${value.javaClass.simpleName} ($value)")
        null
    }
}

/** The array's strings, in order; other entries are left out. */
internal fun toStringList(array: JSONArray): List<String> =
    (0 until array.length()).mapNotNull { array.opt(it) as? String }

internal fun toProtobufStruct(json: JSONObject, errors: MutableList<String>): Struct {
    val builder = Struct.newBuilder()
    // A key whose value is unsupported is left out of the struct, while the other keys are still
    // added.
    json.keys().forEach { key ->
        toProtobufValue(key, json.get(key), errors)?.let { builder.putFields(key, it) }
    }
    return builder.build()
}

private fun toProtobufValue(key: String, value: Any?, errors: MutableList<String>): Value? = when (value) {
    // Both a Kotlin null and JSONObject.NULL become the protobuf null value.
    null, JSONObject.NULL -> Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build()
    is Boolean -> Value.newBuilder().setBoolValue(value).build()
    is Number -> Value.newBuilder().setNumberValue(value.toDouble()).build()
    is String -> Value.newBuilder().setStringValue(value).build()
    is JSONObject -> Value.newBuilder().setStructValue(toProtobufStruct(value, errors)).build()
    is JSONArray -> {
        val list = ListValue.newBuilder()
        for (i in 0 until value.length()) {
            // An element is reported under its array's key because it has no key of its own;
            // unsupported elements are dropped, so the list can come out shorter than the array.
            toProtobufValue(key, value.opt(i), errors)?.let { list.addValues(it) }
        }
        Value.newBuilder().setListValue(list).build()
    }
    else -> {
        errors.add("$key: unsupported value ${value.javaClass.simpleName}")
        null
    }
}
