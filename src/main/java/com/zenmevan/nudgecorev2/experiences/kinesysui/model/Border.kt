package com.zenmevan.nudgecorev2.experiences.kinesysui.model

/**
 * Border width of each side; all sides default to zero and can be changed in place.
 */
data class Border(
    var top: Int = 0,
    var right: Int = 0,
    var bottom: Int = 0,
    var left: Int = 0
)
