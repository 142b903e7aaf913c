package com.zenmevan.nudgecorev2.utility

/**
 * The kind of a JSON value, as JsonUtils.getValueType reads it.
 */
enum class ApiResponse {
    String,
    Int,
    Double,
    Boolean,
    JSONObject,
    JSONArray,
    Null,
    Unknown
}
