/*
 * Draws one line inside the shape's own width and height, either solid, dashed or as a shaft
 * ending in an arrowhead. A horizontal line runs through the vertical center and a vertical line
 * through the horizontal center. ShapeDrawable calls draw with its own Paint, and this code sets
 * that Paint's color, stroke style and width on every call.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.shapes.Shape

internal class StyledLineShape(
    private val strokeWidth: Float,
    private val color: Int,
    private val style: LineStyle,
    private val orientation: Orientation
) : Shape() {

    override fun draw(canvas: Canvas, paint: Paint) {
        // apply changes the Paint passed in rather than a copy, so its settings carry over into
        // the next draw; that is why the solid and arrow branches set pathEffect back to null.
        val configuredPaint = paint.apply {
            color = this@StyledLineShape.color
            this.style = Paint.Style.STROKE
            strokeWidth = this@StyledLineShape.strokeWidth
        }

        when (style) {
            LineStyle.STRAIGHT -> {
                configuredPaint.pathEffect = null
                if (orientation == Orientation.HORIZONTAL) {
                    canvas.drawLine(
                        0f,
                        height / 2f,
                        width.toFloat(),
                        height / 2f,
                        configuredPaint
                    )
                } else {
                    canvas.drawLine(
                        width / 2f,
                        0f,
                        width / 2f,
                        height.toFloat(),
                        configuredPaint
                    )
                }
            }

            LineStyle.DASHED -> {
                // Dash intervals alternate 10 px drawn and 5 px skipped, starting at phase 0 from
                // the line's first end.
                configuredPaint.pathEffect = DashPathEffect(
                    floatArrayOf(10f, 5f),
                    0f
                )
                if (orientation == Orientation.HORIZONTAL) {
                    canvas.drawLine(
                        0f,
                        height / 2f,
                        width.toFloat(),
                        height / 2f,
                        configuredPaint
                    )
                } else {
                    canvas.drawLine(
                        width / 2f,
                        0f,
                        width / 2f,
                        height.toFloat(),
                        configuredPaint
                    )
                }
            }

            LineStyle.DOUBLE_ARROWS -> {
                configuredPaint.pathEffect = null
                val arrowSize = 10f
                val arrowPadding = 20f

                // The head is traced as part of one stroked path: out to one side point, on to the
                // tip at the far edge, over to the other side point and back to the shaft's end,
                // so it shows as a triangle outline rather than a filled one.
                val path = Path().apply {
                    if (orientation == Orientation.HORIZONTAL) {
                        // Horizontal line ending in an arrow head
                        moveTo(0f, height / 2f)
                        // For a shape 100 wide and 40 high, the shaft runs from (0, 20) to (80,
                        // 20) and the head passes through (80, 10), (100, 20) and (80, 30) before
                        // returning to (80, 20).
                        lineTo(width - arrowPadding, height / 2f)

                        // Right arrow
                        lineTo(width - arrowPadding, height / 2f - arrowSize)
                        lineTo(width.toFloat(), height / 2f)
                        lineTo(width - arrowPadding, height / 2f + arrowSize)
                        lineTo(width - arrowPadding, height / 2f)
                    } else {
                        // Vertical line ending in an arrow head
                        moveTo(width / 2f, 0f)
                        lineTo(width / 2f, height - arrowPadding)

                        // Bottom arrow
                        lineTo(width / 2f - arrowSize, height - arrowPadding)
                        lineTo(width / 2f, height.toFloat())
                        lineTo(width / 2f + arrowSize, height - arrowPadding)
                        lineTo(width / 2f, height - arrowPadding)
                    }
                }

                canvas.drawPath(path, configuredPaint)
            }
        }
    }
}
