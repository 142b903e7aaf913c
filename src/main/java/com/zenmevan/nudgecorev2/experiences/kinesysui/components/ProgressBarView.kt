/*
 * Draws a progress bar as two rounded rectangles: a full-length track and a fill sized by
 * currentProgress over maxProgress. The fill grows left-to-right when horizontal and bottom-up
 * when vertical. Every public property setter calls invalidate(), so any change schedules a
 * redraw, and onDraw reads all the values fresh each time. The bar is centred across the view's
 * thickness and spans the full length of the other axis.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class ProgressBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Configuration parameters
    var orientation: Orientation = Orientation.HORIZONTAL
        set(value) {
            field = value
            invalidate()
        }

    var unfilledColor: Int = ContextCompat.getColor(context, android.R.color.darker_gray)
        set(value) {
            field = value
            invalidate()
        }

    var filledColor: Int = ContextCompat.getColor(context, android.R.color.holo_blue_light)
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Thickness across the bar, centred in the view. For example, a 100-pixel-tall horizontal view
     * with 20 gives a band from 40 to 60.
     */
    var barWidth: Float = 20f // Thickness of the bar
        set(value) {
            field = value
            invalidate()
        }

    var currentProgress: Int = 0 // 0 to maxProgress (default 100)
        set(value) {
            field = value
            invalidate()
        }

    var maxProgress: Int = 100
        set(value) {
            field = value
            invalidate()
        }

    var endRoundness: Float = 10f // Roundness for the end edges
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Both paints are allocated once and only recoloured in onDraw, so drawing a frame allocates
     * no Paint objects.
     */
    private val unfilledPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val filledPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = width.toFloat()
        val height = height.toFloat()
        // Float division, so 30 of 100 gives 0.3 rather than the integer 0.
        val progressRatio = currentProgress / maxProgress.toFloat()

        unfilledPaint.color = unfilledColor
        filledPaint.color = filledColor

        // Any orientation other than HORIZONTAL is drawn vertically.
        if (orientation == Orientation.HORIZONTAL) {
            // Horizontal bar
            val top = height / 2 - barWidth / 2
            val bottom = height / 2 + barWidth / 2

            // Draw the unfilled background
            canvas.drawRoundRect(
                0f, top, width, bottom, // Left, Top, Right, Bottom
                endRoundness, endRoundness, // Rounded corners
                unfilledPaint
            )

            // Draw the filled progress
            canvas.drawRoundRect(
                0f, top, width * progressRatio, bottom, // Partially filled
                endRoundness, endRoundness, // Rounded corners
                filledPaint
            )
        } else {
            // Vertical bar
            val left = width / 2 - barWidth / 2
            val right = width / 2 + barWidth / 2

            // Draw the unfilled background
            canvas.drawRoundRect(
                left, 0f, right, height, // Left, Top, Right, Bottom
                endRoundness, endRoundness, // Rounded corners
                unfilledPaint
            )

            // Draw the filled progress (grows from bottom)
            canvas.drawRoundRect(
                left, height - (height * progressRatio), right, height, // Bottom-up filling
                endRoundness, endRoundness, // Rounded corners
                filledPaint
            )
        }
    }
}
