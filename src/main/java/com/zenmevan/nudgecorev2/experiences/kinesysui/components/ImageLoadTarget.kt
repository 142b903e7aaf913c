/*
 * Picasso target that connects ContainerView3.loadImage to a scratch-card callback: a loaded
 * bitmap is wrapped in a BitmapDrawable built with the container's resources and passed to
 * onLoaded, and a failure calls onLoadFailed.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.ScratchCardCallback
import com.zenmevan.nudgecorev2.experiences.quiz.core.ImageLoadCallback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class ImageLoadTarget(private val container: ContainerView3, callback: ScratchCardCallback) : Target {

    /**
     * Stored as ImageLoadCallback, which compiles only because ScratchCardCallback is a subtype of
     * it; only onLoaded and onLoadFailed are called.
     */
    private val callback: ImageLoadCallback = callback

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        // The bitmap is passed on unscaled; sizing is left to whatever receives the drawable.
        val drawable = BitmapDrawable(container.context.resources, bitmap)
        callback.onLoaded(drawable)
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        callback.onLoadFailed()
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
