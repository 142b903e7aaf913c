/*
 * Glide target that puts an animated GIF behind a ContainerView3's content; applyBackground uses
 * it when the resolved asset URL ends in ".gif". When the GifDrawable is ready, it is set to loop
 * without end and started. When the container has a border, the GIF is layered under a border
 * drawable built from the container's properties, and the result becomes the container's
 * background. Errors while building the drawable are logged and leave the background unchanged.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils

class GifLoadTarget(private val container: ContainerView3) : CustomTarget<GifDrawable>() {

    override fun onResourceReady(resource: GifDrawable,  transition: Transition<in GifDrawable>?) {
        try
            {
                val gifDrawable = resource
                // Unlike the bitmap path, the GIF is not scaled here; as a view background, the
                // drawable is stretched to the view bounds.
                var resultDrawable: Drawable = gifDrawable

                // Set the loop count (-1 for infinite looping)
                gifDrawable.setLoopCount(-1)

                // Ensure it starts playing the GIF animation
                gifDrawable.start()




                // Check if a border is needed
                if (container.properties.hasBorder) {
                    // Uses the same border arguments as BitmapLoadTarget, with 0 for the two
                    // trailing fill arguments.
                    val borderDrawable = BorderDrawable(
                        container.properties.border.top.toFloat(), container.properties.border.right.toFloat(), container.properties.border.bottom.toFloat(), container.properties.border.left.toFloat(),
                        Color.parseColor(container.properties.borderColor),
                        container.properties.roundness,
                        container.properties.borderOpacity,
                        0, 0
                    )

                    // The GIF is the bottom layer and the border is drawn over it.
                    resultDrawable = LayerDrawable(arrayOf(resultDrawable, borderDrawable))
                }

                // Apply the final drawable to the container
                container.background = resultDrawable
            }
         catch (e: Exception) {
            // Catches the IllegalArgumentException from Color.parseColor when borderColor is
            // invalid.
            ExceptionLogger.logException(
                e,
               StringBuilderUtils.createBuilder("Error while applying GIF: "),
               "Drawable Error"
            )
        }
    }

    override fun onLoadCleared(drawable: Drawable?) {
    }
}
