package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that rounds the corners, optionally center-cropping to a square first.
 */
class RoundedTransformation internal constructor(
    private val radius: Float,
    private val cropType: String
) : Transformation {
    private val margin = 0f // Inset of the rounded rectangle, always 0

    override fun transform(source: Bitmap): Bitmap {
        val finalBitmap = when (cropType) {
            "centerCrop" -> {
                // Center crop: crop the center of the image
                val size = source.width.coerceAtMost(source.height)
                val xOffset = (source.width - size) / 2
                val yOffset = (source.height - size) / 2
                val croppedBitmap = Bitmap.createBitmap(
                    source,
                    xOffset,
                    yOffset,
                    size,
                    size
                )
                // createBitmap can hand back the source itself when nothing is cut off, and
                // recycling it then would destroy the result.
                if (croppedBitmap != source) {
                    source.recycle()  // Only recycle if we cropped the bitmap
                }
                croppedBitmap
            }

            else -> {
                // Default: copy the image at its own size
                val scaledBitmap = Bitmap.createScaledBitmap(
                    source,
                    source.width,
                    source.height,
                    true
                )
                scaledBitmap
            }
        }

        // Create a new bitmap for drawing rounded corners
        val finalOutputBitmap =
            Bitmap.createBitmap(finalBitmap.width, finalBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(finalOutputBitmap)
        val paint = Paint()
        paint.isAntiAlias = true

        // Rounded corners mask
        val rect =
            RectF(margin, margin, finalBitmap.width - margin, finalBitmap.height - margin)
        // The mask must be drawn first: SRC_IN then keeps image pixels only where the mask is
        // opaque.
        canvas.drawRoundRect(rect, radius, radius, paint)

        // Set the paint to draw the image on top of the mask
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(finalBitmap, 0f, 0f, paint)

        // The intermediate is no longer needed once it has been drawn into the output.
        finalBitmap.recycle()  // Recycle the scaled/cropped bitmap
        return finalOutputBitmap
    }

    /**
     * Radius and crop type are part of the key, so images transformed with different values are
     * cached apart.
     */
    override fun key(): String {
        return StringBuilderUtils.createBuilder("RoundedTransformation(radius=").append(radius)
            .append(", margin=").append(margin).append(", cropType=")
            .append(cropType).append(')').toString()
    }
}
