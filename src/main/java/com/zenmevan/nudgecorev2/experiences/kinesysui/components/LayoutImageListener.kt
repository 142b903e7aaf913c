/*
 * Loads a background image for a SwipeUpView's text once the container has a measured size. On
 * each global layout pass it reads the container's width and height. When both are nonzero it asks
 * Picasso for the asset, sized to the container and passed through RoundedCornerTransform. The
 * result becomes the text view's background, drawn under a BorderDrawable when a border is set.
 * Each Picasso target is held in a shared set until one of its callbacks runs, and the listener
 * unregisters itself on the first pass where the container has a size.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.ViewTreeObserver
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedCornerTransform
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LayoutImageListener(
    private val container: SwipeUpView,
    private val textProperties: TextProperties
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The block is sent to the main dispatcher instead of running inline, and it reads the
        // container's dimensions again when it runs.
        CoroutineScope(Dispatchers.Main).launch {
            Logger.debug(
                "container1010",
                " ${container.width} and height ${container.height} for assets ${textProperties.asset}"
            )
            // Early layout passes can report 0×0. Those passes only log, and the listener stays
            // registered so a later pass can try again.
            if (container.width > 0 && container.height > 0) {
                Logger.debug(
                    "container10101",
                    " ${container.width} and height ${container.height} for assets ${textProperties.asset}"
                )
                // asset and roundness are required here. If either is null, the !! throws outside
                // the try block below.
                val imageUrl = textProperties.asset!!
                // The request is resized to the container's pixel size, for example 600×200. The
                // four zero arguments come before roundness in the transform call.
                Picasso.get().load(AssetUrlResolver.resolveAssetUrl(imageUrl))
                    .resize(container.width, container.height)
                    .transform(
                        RoundedCornerTransform(
                            0f,
                            0f,
                            0f,
                            0f,
                            roundCorner = textProperties.roundness!!
                        )
                    )
                    .into(object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            // The target is released before the bitmap is checked, so it leaves
                            // the shared set even when the bitmap is null.
                            pendingTargets.remove(this)
                            bitmap?.let {
                                try {
                                    // Scale the fetched Bitmap to the container and wrap it in a BitmapDrawable
                                    val resizedBitmap =
                                        Bitmap.createScaledBitmap(
                                            bitmap,
                                            container.width,
                                            container.height,
                                            true
                                        )
                                    // Scaling again uses the container's current size, which can
                                    // differ from the size used for the Picasso request.
                                    val bitmapDrawable =
                                        BitmapDrawable(container.context.resources, resizedBitmap)
                                    // Use the drawable as the text view's background
                                    if(textProperties.hasBorder!!)
                                    {
                                        // The border has zero background colour and opacity, so
                                        // only the border strokes cover the image.
                                        val borderDrawable = BorderDrawable(
                                            textProperties.border!!.top.toFloat(),
                                            textProperties.border.right.toFloat(),
                                            textProperties.border.bottom.toFloat(),
                                            textProperties.border.left.toFloat(),
                                            Color.parseColor(textProperties.borderColor),
                                            roundedCornerValue = textProperties.roundness!!,
                                            borderOpacity = textProperties.borderOpacity!!,
                                            bgColor = 0,
                                            bgOpacity = 0
                                        )
                                        // LayerDrawable draws its layers in array order, so the
                                        // bitmap is at the bottom and the border is drawn over it.
                                        val layerDrawable = LayerDrawable(
                                            arrayOf(
                                                bitmapDrawable,
                                                borderDrawable
                                            )
                                        )
                                        container.textView.background = layerDrawable
                                    }
                                    else
                                    {
                                        container.textView.background = bitmapDrawable
                                    }
                                } catch (e: Exception) {
                                    // Any failure while building the drawable is logged, for
                                    // example Color.parseColor rejecting borderColor. The
                                    // background set by applyProperties then stays in place.
                                    ExceptionLogger.logException(e, StringBuilder("Error while creating drawable: "), "Drawable Error")
                                }
                            }
                        }

                        // A failed load is only logged, and the earlier background stays.
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            pendingTargets.remove(this)
                            Logger.error(
                                "Picasso Error",
                                StringBuilder("Image loading failed: ${e?.message}").toString()
                            )
                        }

                        // No placeholder is shown while the image loads.
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }
                    }.also { pendingTargets.add(it) })
            }

        }
        // Removal depends only on the size seen in this pass, so each listener starts a Picasso
        // load only once the container has a size.
        if (container.width > 0 && container.height > 0) {
            container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * Every listener instance shares this set. A target is added when it is created and removed in
     * either the loaded or the failed callback.
     */
    private companion object {
        // Picasso holds targets weakly, so pending ones are kept here until delivery.
        val pendingTargets = mutableSetOf<Target>()
    }
}
