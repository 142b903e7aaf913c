package com.zenmevan.nudgecorev2.utility

/**
 * HTTP methods of a custom API. A config's "method" is the ordinal plus one.
 */
enum class RequestMethods {
    GET,
    POST,
    PUT,
    DELETE
}
