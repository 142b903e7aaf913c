/*
 * Draws the source through a clamped bitmap shader into a rounded rectangle on a new transparent
 * bitmap. When any side has a border, it then paints a ring over the image's edges. The border
 * lies inside the image bounds, and the outer and inner edges use the same corner radius.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the bitmap's corners by roundCorner and draws a border of the
 * given width on each side in borderColor.
 */
class RoundedCornerTransform(
    private val borderTop: Float,
    private val borderRight: Float,
    private val borderBottom: Float,
    private val borderLeft: Float,
    private val roundCorner: Int,
    private val borderColor: Int = Color.TRANSPARENT
) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // The output is a new ARGB_8888 bitmap of the source's size, so the pixels outside the
        // rounded corners stay transparent.
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val rect = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        val radius = roundCorner.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // With CLAMP tiling, each source pixel is painted at its own position, so filling the
            // rounded rectangle reproduces the image with its corners cut off.
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(rect, radius, radius, paint)
        if (borderTop > 0f || borderRight > 0f || borderBottom > 0f || borderLeft > 0f) {
            // Each side is inset by its own width. For a 100×80 source with top 4, right 2, bottom
            // 4 and left 2, the inner rectangle is (2, 4, 98, 76).
            val inner = RectF(rect.left + borderLeft, rect.top + borderTop, rect.right - borderRight, rect.bottom - borderBottom)
            val frame = Path().apply {
                // EVEN_ODD fill leaves out the area inside both shapes, so only the frame between
                // the outer and inner rectangles is painted.
                fillType = Path.FillType.EVEN_ODD
                addRoundRect(rect, radius, radius, Path.Direction.CW)
                addRoundRect(inner, radius, radius, Path.Direction.CW)
            }
            canvas.drawPath(frame, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = borderColor })
        }
        // The output here is always a new bitmap, so the source is recycled and must not be used
        // after this returns.
        if (output != source) source.recycle()
        return output
    }

    /**
     * The key lists every parameter, so Picasso caches each combination of borders, radius and
     * colour separately.
     */
    override fun key(): String =
        "rounded_corner($borderTop,$borderRight,$borderBottom,$borderLeft,$roundCorner,$borderColor)"
}
