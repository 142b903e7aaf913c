/*
 * Builds two fill paints from colour and 0–100 opacity at construction. On each draw it fills the
 * inset area with the background, then paints the border as an even-odd ring between the outer
 * bounds and that inset.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A rounded rectangle filled with bgColor and framed by a border whose width is given per side.
 * Opacities run from 0 to 100.
 */
class BorderDrawable(
    topSize: Number,
    endSize: Number,
    bottomSize: Number,
    startSize: Number,
    color: Int,
    roundedCornerValue: Number,
    borderOpacity: Int,
    bgColor: Int,
    bgOpacity: Int
) : Drawable() {
    /**
     * endSize and startSize are stored as right and left as given; layout direction is not
     * consulted.
     */
    private val top = topSize.toFloat()
    private val right = endSize.toFloat()
    private val bottom = bottomSize.toFloat()
    private val left = startSize.toFloat()
    private val radius = roundedCornerValue.toFloat()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = withOpacity(color, borderOpacity)
        style = Paint.Style.FILL
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = withOpacity(bgColor, bgOpacity)
        style = Paint.Style.FILL
    }

    /**
     * Opacity scales the colour's existing alpha after being clamped to 0–100. For example, alpha
     * 255 at opacity 40 gives 102, and an opacity of 150 counts as 100.
     */
    private fun withOpacity(color: Int, opacity: Int): Int =
        Color.argb(Color.alpha(color) * opacity.coerceIn(0, 100) / 100, Color.red(color), Color.green(color), Color.blue(color))

    override fun draw(canvas: Canvas) {
        val outer = RectF(bounds)
        val inner = RectF(outer.left + left, outer.top + top, outer.right - right, outer.bottom - bottom)
        // The inner corners shrink by the widest border so the frame stays even. Radius 16 with a
        // widest side of 4 gives 12, and a border wider than the radius gives square inner
        // corners.
        val innerRadius = (radius - maxOf(top, right, bottom, left)).coerceAtLeast(0f)
        // The background covers only the inset area; the border ring fills the rest, so the two
        // never overlap.
        canvas.drawRoundRect(inner, innerRadius, innerRadius, bgPaint)
        if (top > 0f || right > 0f || bottom > 0f || left > 0f) {
            val frame = Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRoundRect(outer, radius, radius, Path.Direction.CW)
                addRoundRect(inner, innerRadius, innerRadius, Path.Direction.CW)
            }
            canvas.drawPath(frame, borderPaint)
        }
    }

    /**
     * This sets the alpha on both paints directly, replacing the alpha that was derived from the
     * opacities.
     */
    override fun setAlpha(alpha: Int) {
        borderPaint.alpha = alpha
        bgPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        borderPaint.colorFilter = colorFilter
        bgPaint.colorFilter = colorFilter
    }

    /**
     * This always reports TRANSLUCENT, since the paints can carry partial alpha and the corners
     * outside the radius stay empty.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
