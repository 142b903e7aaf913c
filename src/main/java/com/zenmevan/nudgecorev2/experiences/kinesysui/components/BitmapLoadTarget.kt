/*
 * Picasso target that turns a downloaded bitmap into the background of a ContainerView3;
 * applyBackground uses it for assets that are not GIFs. On success the bitmap is scaled to the
 * container's current size and, when the container has a border, layered under a border drawable
 * built from the container's properties. The result is then set as the view background. On failure
 * the target only writes a log entry. The container keeps this target in a field because Picasso
 * holds targets only by weak reference.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class BitmapLoadTarget(private val container: ContainerView3) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // A null bitmap is ignored, so the container keeps whatever background applyBackground
        // already set.
        bitmap?.let {
            try {
                // Scales to the container's width and height at callback time; if either is 0,
                // createScaledBitmap throws IllegalArgumentException, the catch below logs it and
                // the background stays unchanged.
                val scaledBitmap = Bitmap.createScaledBitmap(it, container.width, container.height, true)
                var resultDrawable: Drawable = BitmapDrawable(container.context.resources, scaledBitmap)

                // If border is needed
                if (container.properties.hasBorder) {
                    // The border takes the same edge widths, color, roundness and opacity as
                    // applyBackground uses, with 0 passed for the two trailing fill arguments.
                    val borderDrawable = BorderDrawable(
                        container.properties.border.top.toFloat(), container.properties.border.right.toFloat(), container.properties.border.bottom.toFloat(), container.properties.border.left.toFloat(),
                        Color.parseColor(container.properties.borderColor),
                        container.properties.roundness,
                        container.properties.borderOpacity,
                        0, 0
                    )
                    // LayerDrawable draws its layers in array order, so the bitmap is the bottom
                    // layer and the border is painted over it.
                    resultDrawable = LayerDrawable(arrayOf(resultDrawable, borderDrawable))
                }

                container.background = resultDrawable
            } catch (e: Exception) {
                ExceptionLogger.logException(
                    e,
                   StringBuilderUtils.createBuilder("Error while creating drawable: "),
                   "Drawable Error"
                )
            }
        }
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        // Only a log entry is written; no error drawable is applied, so the earlier background
        // remains.
        Logger.logError("Picasso Error",
              StringBuilderUtils.createBuilder("Image loading failed: ").append(e?.message).toString()
        )
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        // This is called before loading starts
    }
}
