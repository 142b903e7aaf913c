/*
 * Mutable user record; only externalId is required, and every other field accepts null.
 */
package com.zenmevan.nudgecorev2.models

data class UserDetails(
    var externalId: String,
    var uid: String?,
    var name: String?,
    var email: String?,
    var phone: String?,
    var refCode: String?,
    var properties:HashMap<String,Any>?
)
