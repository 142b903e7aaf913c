/*
 * Sets an image or GIF asset as the background of a PropertyTextView once layout has given the
 * view a non-zero size. Each global layout pass launches a main-thread coroutine that resolves the
 * asset URL and loads it: GIF URLs go through Glide and loop forever, while other URLs go through
 * Picasso, resized to the container and corner-rounded. When the properties ask for a border, a
 * BorderDrawable is layered over the image. The listener unregisters itself on the first pass that
 * sees a non-zero size, and Picasso targets are held in a shared set until their callback runs.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedCornerTransform
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AssetLayoutListener(
    private val container: PropertyTextView,
    private val properties: TextProperties,
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * This fires on every layout pass while registered; the work is posted as a coroutine, so it
     * runs after this callback returns.
     */
    override fun onGlobalLayout() {
        CoroutineScope(Dispatchers.Main).launch {
            Logger.debug(
                "container1010",
                " ${container.width} and height ${container.height} for assets ${properties.asset}"
            )
            // The size is read again when the coroutine runs; if either side is zero, this pass
            // does nothing and a later pass retries.
            if (container.width > 0 && container.height > 0) {

                Logger.debug(
                    "container10101",
                    " ${container.width} and height ${container.height} for assets ${properties.asset}"
                )
                val assetUrl = AssetUrlResolver.resolveAssetUrl(properties.asset!!)
                // Only the URL suffix picks the loader, compared without case, so "a.GIF" goes to
                // Glide while "a.png" or "a.gif?x=1" goes to Picasso.
                if (assetUrl.endsWith(".gif", ignoreCase = true)) {
                    Glide.with(container.context)
                        .asGif()
                        .load(assetUrl)
                        .into(object :
                            CustomTarget<GifDrawable>(
                            ) {
                            // This remembers which drawable this target set, so onLoadCleared only
                            // removes a background it set itself.
                            private var applied: Drawable? = null

                            override fun onResourceReady(
                                resource: GifDrawable,
                                transition: Transition<in GifDrawable>?,
                            ) {
                                var drawable: Drawable = resource
                                // Any exception while starting the GIF or building the border,
                                // including a borderColor that Color.parseColor cannot parse, is
                                // logged and leaves the background as it was.
                                try {
                                    // LOOP_FOREVER makes the animation repeat, and start() is
                                    // needed for it to animate at all.
                                    resource.setLoopCount(GifDrawable.LOOP_FOREVER)
                                    resource.start()

                                    // LayerDrawable draws its items in array order, so the border
                                    // paints over the image.
                                    if (properties.hasBorder) {
                                        val borderDrawable = BorderDrawable(
                                            properties.border.top,
                                            properties.border.right,
                                            properties.border.bottom,
                                            properties.border.left,
                                            color = Color.parseColor(properties.borderColor),
                                            properties.roundness,
                                            properties.borderOpacity,
                                            0,
                                            0
                                        )
                                        drawable =
                                            LayerDrawable(arrayOf(drawable, borderDrawable))
                                    }

                                    container.background = drawable
                                    applied = drawable
                                } catch (e: Exception) {
                                    ExceptionLogger.logException(
                                        e,
                                        StringBuilderUtils.createBuilder("Error while applying GIF: "),
                                        "Drawable Error"
                                    )
                                }
                            }

                            // The cleared GIF must no longer be drawn, so it is taken off the
                            // container if it is still the background.
                            override fun onLoadCleared(placeholder: Drawable?) {
                                if (container.background === applied) {
                                    container.background = placeholder
                                }
                                applied = null
                            }

                            // The failure is only logged, and the container keeps its previous
                            // background.
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                Logger.error("GIF Load Error", "Failed to load GIF: $errorDrawable")
                            }
                        })
                } else {
                    // The request is resized to the container's pixel size at this moment and
                    // rounded by RoundedCornerTransform; the four 0f values and
                    // properties.roundness are passed through as they stand.
                    val picassoRequest =
                        Picasso.get().load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                            .resize(container.width, container.height).transform(
                                RoundedCornerTransform(
                                    0f,
                                    0f,
                                    0f,
                                    0f,
                                    properties.roundness
                                )
                            )
                    // Because also runs before into() receives the object, the target is already
                    // in pendingTargets when the load starts, so it is strongly held for the whole
                    // load.
                    picassoRequest.into(object :
                        Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            // The target is removed first, on success and failure alike, so a
                            // delivered target is no longer held by the shared set.
                            pendingTargets.remove(this)
                            // A null bitmap leaves the background unchanged.
                            bitmap?.let {
                                try {
                                    // This scales again to the container's current size, which can
                                    // differ from the size requested at load time if layout
                                    // changed in between; for example, if 300x200 was requested
                                    // and the container is now 320x200, the bitmap is stretched to
                                    // 320x200.
                                    val resizedBitmap = Bitmap.createScaledBitmap(
                                        it, container.width, container.height, true
                                    )
                                    var drawable: Drawable =
                                        BitmapDrawable(container.context.resources, resizedBitmap)
                                    if (properties.hasBorder) {
                                        val borderDrawable = BorderDrawable(
                                            properties.border.top,
                                            properties.border.right,
                                            properties.border.bottom,
                                            properties.border.left,
                                            color = Color.parseColor(properties.borderColor),
                                            properties.roundness,
                                            properties.borderOpacity,
                                            0,
                                            0
                                        )
                                        drawable = LayerDrawable(arrayOf(drawable, borderDrawable))
                                    }
                                    container.background = drawable
                                } catch (e: Exception) {
                                    ExceptionLogger.logException(
                                        e,
                                        StringBuilderUtils.createBuilder("Error while creating drawable: "),
                                        "Drawable Error"
                                    )
                                }
                            }
                        }

                        // On failure, only the exception message is logged.
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            pendingTargets.remove(this)
                            Logger.error(
                                "Picasso Error", StringBuilderUtils.createBuilder("Image loading failed: ").append(e?.message).toString()
                            )
                        }

                        // No placeholder is shown while loading.
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    }.also { pendingTargets.add(it) })
                }
            }
        }
        // This runs synchronously, before the launched block. The listener stays registered until
        // the container has a non-zero size, so a later layout pass can load the asset.
        if (container.width > 0 && container.height > 0) {
            // The same size test as the coroutine is used, evaluated now rather than when the
            // coroutine runs.
            container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * The set lives in the companion, so every listener instance in the process shares it.
     */
    private companion object {
        // Picasso holds targets weakly, so pending ones are kept here until delivery.
        val pendingTargets = mutableSetOf<Target>()
    }
}
