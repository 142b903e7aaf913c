/*
 * Builds a ShapeDrawable around a StyledLineShape and gives it an intrinsic size from the stroke
 * width: the full strokeWidth along the line's orientation and half of it across, truncated to
 * int, so strokeWidth 9 gives a horizontal drawable 9 wide and 4 high.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.drawable.ShapeDrawable

internal object LineDrawableFactory {
    fun createLineDrawable(
        strokeWidth: Float,
        color: Int,
        style: LineStyle,
        orientation: Orientation
    ): ShapeDrawable {
        val shape = StyledLineShape(strokeWidth, color, style, orientation)
        return ShapeDrawable(shape).apply {
            if (orientation == Orientation.HORIZONTAL) {
                setIntrinsicWidth(strokeWidth.toInt())
                setIntrinsicHeight((strokeWidth / 2).toInt())
            } else {
                setIntrinsicWidth((strokeWidth / 2).toInt())
                setIntrinsicHeight(strokeWidth.toInt())
            }
        }
    }
}
