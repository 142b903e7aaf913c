package com.zenmevan.nudgecorev2.experiences.stories.core

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 *
 * Custom transformation that crops the image to a rectangle with rounded corners.
 *
 * @param cornerRadius The radius of the corners to be rounded.
 */

class RectangleCropTransformation(private val cornerRadius: Float) : BitmapTransformation() {

    private val ID = "com.zenmevan.nudgecorev2.experiences.stories.core.RectangleCropTransformation"
    private val ID_BYTES = (ID + cornerRadius).toByteArray()

    /**
     * Crops the given bitmap to a rectangle with rounded corners.
     *
     * @param pool The bitmap pool used for obtaining a new bitmap.
     * @param source The original bitmap image.
     * @param width The target width of the output bitmap.
     * @param height The target height of the output bitmap.
     *
     * @return The bitmap cropped to a rounded rectangle. The returned bitmap
     *  will be of the given width and height.
     */
    private fun cropRectangleWithRoundedCorners(
        pool: BitmapPool,
        source: Bitmap,
        width: Int,
        height: Int
    ): Bitmap {

        // This is a centre crop. For example, a 400x300 source cut to 200x200 starts at x=100 and
        // y=50. A source smaller than the target is first scaled up to cover it.
        val cropSource = if (source.width < width || source.height < height) {
            TransformationUtils.centerCrop(pool, source, width, height)
        } else {
            source
        }
        val bmCopy = Bitmap.createBitmap(
            cropSource,
            (cropSource.width - width) / 2,
            (cropSource.height - height) / 2,
            width,
            height
        )

        // A pooled bitmap is reused when one is available. ARGB_8888 keeps alpha, so the
        // rounded-off corners can be transparent.
        val bitmap = pool[width, height, Bitmap.Config.ARGB_8888]
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(bmCopy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        // The copy is no longer needed once it has been drawn through the shader.
        bmCopy.recycle()

        return bitmap
    }

    /**
     * Equality, hash and disk cache key all depend on cornerRadius, so each radius is cached
     * separately.
     */
    override fun equals(other: Any?): Boolean {
        return other is RectangleCropTransformation && cornerRadius == other.cornerRadius
    }

    override fun hashCode(): Int {
        return ID.hashCode() + cornerRadius.hashCode() * 31
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return cropRectangleWithRoundedCorners(pool, toTransform, outWidth, outHeight)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key is the class id followed by the radius, for example
        // "...RectangleCropTransformation12.0".
        messageDigest.update(ID_BYTES)
    }
}
