/*
 * Two orientations, horizontal and vertical; the enum carries no data or behaviour beyond its
 * constants.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

enum class Orientation {
    HORIZONTAL,
    VERTICAL
}
