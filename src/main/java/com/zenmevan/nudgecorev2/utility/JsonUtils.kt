/*
 * Reads values out of org.json objects and arrays without throwing. Each getter first checks that
 * the key exists, or that the index is in range, and that the slot is not JSON null. It then reads
 * through an opt* call and returns null when the value is absent or cannot be read as the
 * requested kind. getValueType and getValueTypeAt classify a slot into an ApiResponse by probing
 * in a fixed order, and getTypedValue pairs that classification with the matching getter so
 * callers get the kind and the value together. getTypeName classifies values that already sit in a
 * Kotlin map.
 */
package com.zenmevan.nudgecorev2.utility

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {

/**
 * Checks run top to bottom and the first match wins, so the order object, array, string, int,
 * double, boolean sets the precedence; a missing key and an explicit JSON null both give Null.
 */
fun getValueType(key: String, obj: JSONObject): ApiResponse {
    return when {
        !obj.has(key) || obj.isNull(key) -> ApiResponse.Null
        obj.optJSONObject(key) != null -> ApiResponse.JSONObject
        obj.optJSONArray(key) != null -> ApiResponse.JSONArray
        obj.optString(key, null) != null -> ApiResponse.String
        obj.optInt(key, Int.MIN_VALUE) != Int.MIN_VALUE -> ApiResponse.Int
        obj.optDouble(key, Double.NaN).takeUnless { it.isNaN() } != null -> ApiResponse.Double
        obj.optBoolean(key, false) || obj.optBoolean(key, true) -> ApiResponse.Boolean
        else -> ApiResponse.Unknown
    }
}

/**
 * Uses the same probing order as getValueType; an index outside 0 until length() is treated like
 * JSON null instead of throwing.
 */
fun getValueTypeAt(array: JSONArray, i: Int): ApiResponse {
    return when {
        i < 0 || i >= array.length() || array.isNull(i) -> ApiResponse.Null
        array.optJSONObject(i) != null -> ApiResponse.JSONObject
        array.optJSONArray(i) != null -> ApiResponse.JSONArray
        array.optString(i, null) != null -> ApiResponse.String
        array.optInt(i, Int.MIN_VALUE) != Int.MIN_VALUE -> ApiResponse.Int
        array.optDouble(i, Double.NaN).takeUnless { it.isNaN() } != null -> ApiResponse.Double
        array.optBoolean(i, false) || array.optBoolean(i, true) -> ApiResponse.Boolean
        else -> ApiResponse.Unknown
    }
}

fun getTypeName(key: String, map: Map<String, Any?>): String {
    // A missing key and a key mapped to null both report "Null"; otherwise the first matching
    // is-check decides the name.
    if (!map.containsKey(key)) return "Null"
    return map[key]?.let {
        when (it) {
            is Int -> "Int"
            is String -> "String"
            is Boolean -> "Boolean"
            is Double -> "Double"
            is Float -> "Float"
            is Long -> "Long"
            is List<*> -> "List"
            is Map<*, *> -> "Map"
            is HashMap<*, *> -> "HashMap"
            is JSONObject -> "JSONObject"
            is JSONArray -> "JSONArray"
            else -> "Unknown"
        }
    } ?: "Null"
}

fun getBooleanAt(array: JSONArray, i: Int): Boolean? {
    // A present value that cannot be read as a boolean comes back false, not null; null is
    // reserved for out-of-range or JSON-null slots.
    return if (i >= 0 && i < array.length() && !array.isNull(i)) array.optBoolean(i, false) else null
}

/**
 * The value is fetched through the getter that matches the classified type, so it is null whenever
 * the type is Null or Unknown.
 */
fun getTypedValue(key: String, obj: JSONObject): Pair<ApiResponse, Any?> {
    val type = getValueType(key, obj)
    val value: Any? = when (type) {
        ApiResponse.JSONObject -> getObject(key, obj)
        ApiResponse.JSONArray -> getArray(key, obj)
        ApiResponse.String -> getString(key, obj)
        ApiResponse.Int -> getInt(key, obj)
        ApiResponse.Double -> getDouble(key, obj)
        ApiResponse.Boolean -> getBoolean(key, obj)
        ApiResponse.Null, ApiResponse.Unknown -> null
    }
    return Pair(type, value)
}

fun getDoubleAt(array: JSONArray, i: Int): Double? {
    return if (i >= 0 && i < array.length() && !array.isNull(i)) {
        val value = array.optDouble(i, Double.NaN)
        value.takeUnless { it.isNaN() }  // Return null if the value is NaN
    } else {
        null
    }
}

fun getBoolean(key: String, obj: JSONObject): Boolean? {
    return if (obj.has(key) && !obj.isNull(key)) obj.optBoolean(key, false) else null
}

/**
 * NaN serves as the unreadable-value sentinel, as in getDoubleAt, so a value that cannot be read
 * as a number gives null rather than a default number.
 */
fun getDouble(key: String, obj: JSONObject): Double? {
    return if (obj.has(key) && !obj.isNull(key)) {
        val value = obj.optDouble(key, Double.NaN)
        value.takeUnless { it.isNaN() }
    } else {
        null
    }
}

fun getIntAt(array: JSONArray, i: Int): Int? {
    return if (i >= 0 && i < array.length() && !array.isNull(i)) {
        // -1 is the fallback sentinel, so an unreadable value and a stored -1 both come back as
        // null.
        array.optInt(i, -1).takeIf { it != -1 }
    } else {
        null
    }
}

fun getInt(key: String, obj: JSONObject): Int? {
    return if (obj.has(key) && !obj.isNull(key)) {
        // Same sentinel rule as getIntAt: {"n": 3} gives 3, while {"n": -1} gives null.
        obj.optInt(key, -1).takeIf { it != -1 }
    } else {
        null
    }
}

/**
 * The range and JSON-null guard runs first; optJSONObject then yields null when the slot holds
 * something other than an object.
 */
fun getObjectAt(array: JSONArray, i: Int): JSONObject? {
    return if (i >= 0 && i < array.length() && !array.isNull(i)) array.optJSONObject(i) else null
}

fun getStringAt(array: JSONArray, i: Int): String? {
    return if (i >= 0 && i < array.length() && !array.isNull(i)) array.optString(i, null) else null
}

/**
 * As with getObject, null covers a missing key, a JSON null and a value of another kind.
 */
fun getArray(key: String, obj: JSONObject): JSONArray? {
    return if (obj.has(key) && !obj.isNull(key)) obj.optJSONArray(key) else null
}

fun getObject(key: String, obj: JSONObject): JSONObject? {
    return if (obj.has(key) && !obj.isNull(key)) obj.optJSONObject(key) else null
}

fun getString(key: String, obj: JSONObject): String? {
    return if (obj.has(key) && !obj.isNull(key)) obj.optString(key, null) else null
}
}
