/*
 * The regions a host picks when starting the SDK, for example Region.IN.
 */
package com.zenmevan.nudgecorev2.models.enums

enum class Region {
    IN,
    US
}
