/*
 * Sizes a background image view to its container once layout has given the container a real size,
 * then loads the container's asset into that view. Each global layout pass posts a main-thread
 * coroutine that reads the container's width and height. It copies them into the image view's
 * layout params and picks a loader by URL: Glide for GIFs, Picasso for everything else.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.view.ViewTreeObserver
import android.widget.FrameLayout

import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LayoutListener(
    private val view: ContainerView,
    private val properties: ContainerProperties,
    private val imageView: RoundedImageView
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        CoroutineScope(Dispatchers.Main).launch {

            Logger.log("container1010"," ${view.width} and height ${view.height} for assets ${properties.bgColor}");
            // Layout passes can report zero size before measuring finishes, so nothing is sized or
            // loaded until both dimensions are positive, and each later layout pass checks again.
            if (view.width > 0 && view.height > 0) {

                val viewWidth = view.width
                val viewHeight = view.height
                Logger.log("container1010"," ${viewWidth} and height ${viewHeight} for assets ${NudgeSessionData.baseAssetUrl}${properties.asset}");
                // The image view gets the container's exact pixel size, so a 300x200 container
                // yields 300x200 params.
                imageView.layoutParams =
                    FrameLayout.LayoutParams(view.width, view.height)

                // Platform 5 with media enabled skips the background image
                if (NudgeSessionData.platformEnum == 5 && view.mediaEnabled) {
                    Logger.log("BG IMAGE", "nOT lOADING FOR aPPcOMPONENT")
                } else {
                    // Load the asset dynamically
                    val assetUrl = AssetUrlResolver.resolveAssetUrl(properties.asset!!)

                    // The match ignores case, so a URL ending in .GIF also goes through Glide as
                    // an animated GIF, sized to the container and left untransformed; every other
                    // URL goes to Picasso with no resize.
                    if (assetUrl.contains(".gif", ignoreCase = true)) {
                        Glide.with(view.context).asGif().load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                            .override(view.width, view.height)
                            .dontTransform()
                            .into(imageView)
                    } else {
                        Picasso.get().load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                            .into(imageView)
                    }

                    // Redraws the container after the image view's params and content change.
                    view.invalidate()
                }
            }
        }
    }
}
