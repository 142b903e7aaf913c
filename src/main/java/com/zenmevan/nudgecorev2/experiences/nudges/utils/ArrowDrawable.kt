package com.zenmevan.nudgecorev2.experiences.nudges.utils

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity

/**
 * Tooltip arrow: a triangle in the bubble's colour filling the bounds and pointing at the anchor.
 * gravity is where the bubble sits beside the anchor, so TOP points down and LEFT points right.
 */
class ArrowDrawable(color: Int, private val gravity: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val path = Path()
        when (gravity) {
            Gravity.TOP -> { path.moveTo(b.left.toFloat(), b.top.toFloat()); path.lineTo(b.right.toFloat(), b.top.toFloat()); path.lineTo(b.exactCenterX(), b.bottom.toFloat()) }
            Gravity.BOTTOM -> { path.moveTo(b.left.toFloat(), b.bottom.toFloat()); path.lineTo(b.right.toFloat(), b.bottom.toFloat()); path.lineTo(b.exactCenterX(), b.top.toFloat()) }
            Gravity.LEFT -> { path.moveTo(b.left.toFloat(), b.top.toFloat()); path.lineTo(b.left.toFloat(), b.bottom.toFloat()); path.lineTo(b.right.toFloat(), b.exactCenterY()) }
            else -> { path.moveTo(b.right.toFloat(), b.top.toFloat()); path.lineTo(b.right.toFloat(), b.bottom.toFloat()); path.lineTo(b.left.toFloat(), b.exactCenterY()) }
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }

    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
