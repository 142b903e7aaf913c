package com.zenmevan.nudgecorev2.models.enums

/**
 * The "action" of a submitted response.
 */
enum class ACTIONS(val value: String) {
    OPENED("OPENED"),
    DISMISSED("DISMISSED"),
    CTA_CLICKED("CTA_CLICKED"),
    SKIPPED("SKIPPED"),
    SPINNED("SPINNED")
}
