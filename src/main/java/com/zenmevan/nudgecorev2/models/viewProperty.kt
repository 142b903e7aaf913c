/*
 * Immutable holder for fragmentPath, which has a default, so callers may omit it.
 */
package com.zenmevan.nudgecorev2.models

data class viewProperty(
    val fragmentPath: String = ""
)
