/*
 * Loads a remote background image for a StyledEditText once the view has a measured size, because
 * the image is sized to the view's pixel width and height. The listener is registered on the
 * view's ViewTreeObserver. On each global layout pass it posts work to the main dispatcher, which
 * starts a Picasso request with rounded corners and passes a Target that sets the view background.
 * When the properties ask for a border, a border drawable is layered over the image. The listener
 * unregisters itself on the first pass where the view has a non-zero size, and a shared set keeps
 * each Target reachable until Picasso reports success or failure.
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

/**
 * Reads asset, roundness and border values from properties when the load starts, not when the
 * listener is constructed.
 */
class BackgroundImageLayoutListener(private val view: StyledEditText, private val properties: TextProperties) :
    ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The set lives in the companion, so one set is shared by every listener instance and every
     * view.
     */
    private companion object {
        // Picasso holds targets weakly, so each target is kept here until its request completes.
        private val pendingTargets = mutableSetOf<Target>()
    }

    override fun onGlobalLayout() {
        // The launch is dispatched rather than run inline, so the size check inside runs after
        // this layout pass returns and reads width and height at that later moment; a zero size
        // then skips the load without any log beyond the first line.
        CoroutineScope(Dispatchers.Main).launch {
            Logger.log("container1010", " ${view.width} and height ${view.height} for assets ${properties.asset}")
            // Both dimensions must be positive because they become the Picasso resize target and
            // the scaled bitmap size, and Bitmap.createScaledBitmap throws for a zero width or
            // height.
            if (view.width > 0 && view.height > 0) {
                Logger.log("container10101", " ${view.width} and height ${view.height} for assets ${properties.asset}")
                // Now that width and height are available, load the image with Picasso
                Picasso.get()
                    .load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                    .resize(view.width, view.height) // Resize image to match EditText dimensions
                    .transform(
                        RoundedCornerTransform(
                            0f,
                            0f,
                            0f,
                            0f,
                            properties.roundness // Apply rounded corners
                        )
                    )
                    .into(object : Target {
                        // Registering in init ties the Target's lifetime to its request: it stays
                        // in pendingTargets until one of the two callbacks below removes it.
                        init {
                            pendingTargets.add(this)
                        }

                        // Removes itself first, so the set shrinks even when the bitmap is null or
                        // building the drawable throws.
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            pendingTargets.remove(this)
                            bitmap?.let {
                                try {
                                    // Picasso resized to the size seen when the request started;
                                    // scaling again to the current width and height fits the image
                                    // if the view changed size while loading, and true enables
                                    // filtering.
                                    val scaledBitmap = Bitmap.createScaledBitmap(
                                        it,
                                        view.width,
                                        view.height,
                                        true
                                    )

                                    val bitmapDrawable = BitmapDrawable(
                                        view.context.resources,
                                        scaledBitmap
                                    ) // Convert Bitmap to Drawable
                                    // With a border, the LayerDrawable draws the bitmap first and
                                    // the border drawable on top, so the image never covers the
                                    // border.
                                    if (properties.hasBorder) {
                                        val customBorderDrawable = BorderDrawable(
                                            properties.border.top,
                                            properties.border.right,
                                            properties.border.bottom,
                                            properties.border.left,
                                            Color.parseColor(properties.borderColor),
                                            properties.roundness,
                                            properties.borderOpacity,
                                            0,
                                            0
                                        )
                                        view.background = LayerDrawable(
                                            arrayOf(
                                                bitmapDrawable,
                                                customBorderDrawable
                                            )
                                        )


                                    } else {
                                        // Apply the final Drawable to the EditText
                                        view.background = bitmapDrawable
                                    }
                                } catch (e: Exception) {
                                    // Any exception while building the drawables, such as an
                                    // unparseable borderColor from Color.parseColor, is only
                                    // logged, and the background set earlier stays in place.
                                    ExceptionLogger.logException(
                                        e,
                                        StringBuilder("Error while creating drawable: "),
                                        "Drawable Error"
                                    )
                                }
                            }
                        }

                        // On failure the target is dropped and the error logged; the view keeps
                        // the background applyProperties gave it.
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            pendingTargets.remove(this)
                            Logger.error(
                                "Picasso Error",
                                "Image loading failed: ${e?.message}",
                            )

                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            // Optional: Set a placeholder if needed
                        }
                    })
            }

        }
        // Removed on the first layout pass with a non-zero size, so a later pass can still load the
        // image and each registration loads it at most once.
        if (view.width > 0 && view.height > 0) view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
