/*
 * Loads a container's background asset into a RoundedImageView once the container has a real size.
 * The view tree calls it after layout passes, and each call launches a main-thread coroutine. That
 * coroutine reads the container's measured width and height, stretches the image view to match,
 * and then picks a loader from the resolved asset URL: Glide for GIFs, decoded at the container's
 * size, and Picasso for everything else. The container, its properties and the image view are
 * fixed at construction.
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

class GlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
    private  var view: ContainerView2
    private  var properties: ContainerProperties
    private var  imageView:RoundedImageView
    constructor(view: ContainerView2, properties: ContainerProperties, imageView: RoundedImageView){
        this.view = view
        this.properties = properties
        this.imageView = imageView
    }

    /**
     * Passes where the container is still 0 by 0 are ignored, and every later pass with a nonzero
     * size repeats the sizing and the load.
     */
    override fun onGlobalLayout() {
        // Use a coroutine to run this code
        CoroutineScope(Dispatchers.Main).launch {
            Logger.log(
                "container1010",
                " ${view.width} and height ${view.height} for assets ${properties.bgColor}"
            )

            // Check if the view's width and height are greater than zero
            if (view.width > 0 && view.height > 0) {
                val viewWidth = view.width
                val viewHeight = view.height

                Logger.log(
                    "container1010",
                    " ${viewWidth} and height ${viewHeight} for assets ${NudgeSessionData.baseAssetUrl}${properties.asset}"
                )

                // Update layout parameters with the actual view width and height
                imageView.layoutParams = FrameLayout.LayoutParams(view.width, view.height)

                // When the session platform value is 5 and the container has loadingEnabled set,
                // the image view is still resized but nothing is loaded into it.
                if (NudgeSessionData.platformEnum == 5 &&  view.loadingEnabled)
                {
                    Logger.log("BG IMAGE", "nOT lOADING FOR aPPcOMPONENT")
                }

                else
                {
                    // Check if the image URL contains ".gif"
                    if (AssetUrlResolver.resolveAssetUrl(properties.asset!!).contains(".gif", true)) {
                        // The GIF test ignores case, so a resolved URL like banner.GIF?v=2 goes to
                        // Glide, where override decodes frames at the container's pixel size; a
                        // null asset makes the !! above throw before any load starts.
                        Glide.with(view.context)
                            .asGif()
                            .load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                            .override(view.width, view.height)
                            .dontTransform() // Disable default transformations
                            .into(imageView)
                    } else {
                        // Picasso loads other formats at their own size, and the image view's
                        // scale type then governs how the picture fits the container.
                        Picasso.get()
                            .load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                            .into(imageView)
                    }

                    // Invalidate the view to trigger a redraw if necessary
                    view.invalidate()
                }
            }
        }
    }
}
