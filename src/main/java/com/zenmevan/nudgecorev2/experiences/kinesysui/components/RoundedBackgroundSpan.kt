/*
 * Draws a span of text as a black label on a rounded, translucent pill of the given color. getSize
 * reserves the text width plus 15 px on each side, and draw fills that same width from the line's
 * top to its bottom before drawing the text inset by the left padding. Both methods must therefore
 * use the same paddings, or the pill would overlap or fall short of its neighbours.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import com.zenmevan.nudgecorev2.utility.Logger

class RoundedBackgroundSpan(private val backgroundColor: Int) : ReplacementSpan() {
    private val cornerRadius = 20f
    private val paddingLeft = 15f
    private val paddingRight = 15f

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // Measures only this span's characters, using the paint the layout passes in.
        val textWidth = paint.measureText(text, start, end)
        val background = RectF(x, top.toFloat(), x + textWidth + paddingLeft + paddingRight, bottom.toFloat())

        // Set opacity based on background color
        val opacity: Int = if (backgroundColor == Color.WHITE) {
            // White gets alpha 0.81 × 255 = 206.55, truncated to 206; any other color gets 26,
            // roughly 10 percent.
            Logger.log("here color is white","1")
            (0.81 * 255).toInt()
        } else {
            26
        }

        // Adjust the color with calculated opacity
        val bgPaint = Paint(paint).apply {
            // Copies of the incoming paint keep its font and size while leaving the caller's paint
            // unchanged.
            color = backgroundColor
            // Setting alpha after color overrides whatever alpha the color value carried.
            alpha = opacity
        }
        canvas.drawRoundRect(background, cornerRadius, cornerRadius, bgPaint)

        // Draw text in black
        val textPaint = Paint(paint).apply {
            color = Color.BLACK
        }
        canvas.drawText(text, start, end, x + paddingLeft, y.toFloat(), textPaint)
    }

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Example: text measuring 100.4 px reports 130, since 100.4 + 15 + 15 = 130.4 and the
        // result is truncated; fm is left untouched, so the line keeps the text's own height.
        return (paint.measureText(text, start, end) + paddingLeft + paddingRight).toInt()
    }
}
