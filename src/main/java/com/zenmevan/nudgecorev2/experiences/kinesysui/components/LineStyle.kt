/*
 * Three line styles; the enum carries no data or behaviour beyond its constants and their order.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

enum class LineStyle {
    STRAIGHT,
    DASHED,
    DOUBLE_ARROWS
}
