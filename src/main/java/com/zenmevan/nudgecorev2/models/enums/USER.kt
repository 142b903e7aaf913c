package com.zenmevan.nudgecorev2.models.enums

/**
 * Keys of the saved user in the NudgePref preferences.
 */
enum class USER(val value: String) {
    EXTERNAL_ID("ext_id"),
    NAME("name"),
    EMAIL("email"),
    PHONE("phone"),
    UID("uid"),
    REFCODE("ref_code"),
    PROPS("props")
}
