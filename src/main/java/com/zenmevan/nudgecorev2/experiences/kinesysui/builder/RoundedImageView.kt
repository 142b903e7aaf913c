/*
 * An ImageView that clips its drawing to a rounded rectangle rebuilt from its current width and
 * height on every draw.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.ImageView

/**
 * An ImageView that clips its content to a rounded rectangle of cornerRadius.
 */
class RoundedImageView(context: Context) : ImageView(context) {
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            // Invalidating makes a change of radius show on the next frame.
            invalidate()
        }

    /**
     * This accepts any Number, such as an Int or Double, and stores it as a Float.
     */
    fun setCornerRadius(radius: Number) {
        cornerRadius = radius.toFloat()
    }

    /**
     * The clip is set before super.onDraw so the image is cut. A radius of 0 or less draws the
     * image unclipped.
     */
    override fun onDraw(canvas: Canvas) {
        if (cornerRadius > 0f) {
            val path = Path()
            path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
            canvas.clipPath(path)
        }
        super.onDraw(canvas)
    }
}
