/*
 * Compares, merges and converts flat String-keyed maps. findDifferences returns readable messages
 * for keys of the first map that the second lacks and for values that differ, comparing numbers by
 * kind. mergeMaps overlays the first map onto the second and also returns only the entries that
 * changed. parseJsonToMap turns a flat JSON string into such a map, and mapToJson turns a map back
 * into JSON through Gson. Both comparisons treat floating-point values as equal when they differ
 * by at most 1e-9.
 */
package com.zenmevan.nudgecorev2.utility

import com.google.gson.Gson
import org.json.JSONObject

object MapUtils {

fun findDifferences(
    map1: Map<String, Any?>,
    map2: Map<String, Any?>
): ArrayList<String> {

    val str = map2.toString()
    Logger.log("userdetails",str)
    val str1 = map1.toString()
    Logger.log("properties",str1)
    val differences: ArrayList<String> = ArrayList()

    val keys1 = map1.keys
    for (key in keys1) {
        // phone, email and name are exempt only from the missing-key check; the loop below still
        // compares their values when both maps hold them.
        if (key == "phone" || key == "email" || key == "name") {
            continue
        } else if (!map2.containsKey(key)) {
            differences.add("Key $key is missing in the second map")
        }
    }

    val keys2 = map2.keys
    for (key in keys2) {
        if (!map1.containsKey(key)) {
        }
    }
    // Only keys present in both maps are compared, so keys found only in the second map never
    // produce a message.
    for (key in keys1) {
        if (map2.containsKey(key)) {
            val value1 = map1[key]
            val value2 = map2[key]

            // Two Ints compare exactly; if either side is a Float or Double, the pair counts as
            // equal within 1e-9, so 3 vs 3.0 adds nothing while 3 vs 3.5 is reported. Number pairs
            // that fit neither case, such as an Int with a Long, add no message.
            if (value1 is Number && value2 is Number) {
                val isInteger1 = value1 is Int
                val isInteger2 = value2 is Int
                val isFloat1 = value1 is Float || value1 is Double
                val isFloat2 = value2 is Float || value2 is Double

                if (isInteger1 && isInteger2) {
                    if (value1.toInt() != value2.toInt()) {
                        differences.add("Value for key $key differs: $value1 != $value2")
                    }
                } else if (isFloat1 || isFloat2) {
                    val floatDiff = Math.abs(value1.toDouble() - value2.toDouble())
                    if (floatDiff > 1e-9) {
                        differences.add("Value for key $key differs: $value1 != $value2")
                    }
                }
            } else if (value1 != value2) {
                differences.add("Value for key $key differs: $value1 != $value2")
            }
        }
    }


    return differences
}

/**
 * map2 is the base and map1 supplies the updates. The first result is a merged copy; the second
 * holds only the updates that were applied, or is null when none were. Neither input map is
 * modified.
 */
fun mergeMaps(
    map1: Map<String, Any?>?,
    map2: Map<String, Any?>?
): Pair<MutableMap<String, Any?>, MutableMap<String, Any?>?> {
    Logger.logMessage("", "Input map1: $map1")
    Logger.logMessage("", "Input map2: $map2")

    // Copying map2 keeps its keys that map1 lacks unchanged in the result; a null map2 starts from
    // empty, so every map1 entry is applied.
    val mergedMap = map2?.toMutableMap() ?: mutableMapOf()
    var deltaMap: MutableMap<String, Any?>? = mutableMapOf()
    var hasChanges = false

    map1?.forEach { (key, updatedValue) ->
        val existingValue = map2?.get(key)

        // An update applies when the base has no value for the key (missing or null), or when both
        // sides share a kind (String, Int, Boolean, or Float/Double beyond 1e-9) and differ. A
        // change of kind, such as an Int replacing a String, is ignored. Example: base {a=1} with
        // updates {a=1, b="x"} gives merged {a=1, b="x"} and delta {b="x"}.
        val shouldUpdate = (
                existingValue == null ||
                        (updatedValue is String && existingValue is String && updatedValue != existingValue) ||
                        (updatedValue is Int && existingValue is Int && updatedValue != existingValue) ||
                        (updatedValue is Float || updatedValue is Double) &&
                        (existingValue is Float || existingValue is Double)
                        && ((existingValue as? Number)?.toDouble() ?: 0.0).let { existingDouble ->
                    val updatedDouble = (updatedValue as? Number)?.toDouble() ?: 0.0
                    val floatDiff = Math.abs(updatedDouble - existingDouble)
                    if (floatDiff > 1e-9) {
                        println("Comparing floating-point numbers: value1=$updatedDouble, value2=$existingDouble, difference=$floatDiff")
                    }
                    floatDiff > 1e-9
                } || (updatedValue is Boolean && existingValue is Boolean && updatedValue != existingValue)
                )

        if (shouldUpdate) {
            mergedMap[key] = updatedValue
            deltaMap?.put(key, updatedValue)
            hasChanges = true
        }
    }



    // Returning null instead of an empty map signals that no entry changed.
    if (!hasChanges) {
        deltaMap = null
    }

    println("Merged map: $mergedMap")
    println("Delta map: $deltaMap")
    Logger.logMessage("", "Output map1: $mergedMap")
    Logger.logMessage("", "Output map2: $deltaMap")
    return Pair(mergedMap, deltaMap)
}

/**
 * Reads only the top level. Int, Boolean and String values are kept, and Doubles may narrow to
 * Float. Any other value, such as a nested object, an array or JSON null, is left out of the map.
 * Malformed JSON returns null.
 */
fun parseJsonToMap(json: String): HashMap<String, Any>? {
    return try {
        val jsonObject = JSONObject(json)
        val resultMap = HashMap<String, Any>()

        jsonObject.keys().forEach { key ->
            val value = jsonObject[key]
            resultMap[key] = when (value) {
                is Int -> value  // Keep as Integer
                is Double -> {
                    // Narrows to Float only when the round trip is exact: 2.5 becomes 2.5f, while
                    // 0.1 stays a Double because 0.1f widens to 0.10000000149011612.
                    if (value.toString().contains(".") && value.toFloat().toDouble() == value) {
                        value.toFloat()  // Convert to Float when no precision is lost
                    } else {
                        value
                    }
                }
                is Boolean -> value  // Keep as Boolean
                is String -> value   // Keep as String
                else -> {
                    println("Skipping unsupported value type for key $key")
                    // Returning from the lambda skips the assignment, so the key is absent from
                    // the map rather than mapped to null.
                    return@forEach
                }
            }
        }
        resultMap
    } catch (e: Exception) {
        println("Error during manual deserialization: ${e.message}")
        null
    }
}


fun mapToJson(map: Map<String, Any?>): String {
    // Gson writes nested maps and lists inside the map as nested JSON; a new Gson instance is
    // built on each call.
    val gson = Gson()
    return gson.toJson(map)
}
}
