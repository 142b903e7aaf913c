/*
 * Sizes and fills a container's background image once the container has been laid out. On each
 * global layout pass it launches a main-thread coroutine. Only when the container has a nonzero
 * width and height does it give the image view FrameLayout params of exactly that size. It then
 * loads the resolved asset URL into the view with Picasso, unless the session platform is 5 and
 * the container's image flag is set.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContainerLayoutListener(private val container: SelectContainerView, private val properties: ContainerProperties, val imageView: RoundedImageView) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        CoroutineScope(Dispatchers.Main).launch {
            Logger.log("container1010"," "+container.width+" and height "+container.height+" for assets "+(properties.bgColor))
            // Before measurement both sizes are 0, so passes that run before layout do nothing.
            if (container.width > 0 && container.height > 0) {
                val finalWidth = container.width
                val finalHeight = container.height
                Logger.log("container1010"," "+finalWidth+" and height "+finalHeight+" for assets ${NudgeSessionData.baseAssetUrl}${properties.asset}")
                // The image matches the container exactly, e.g. a 300x200 container gives a
                // 300x200 image view.
                val params = FrameLayout.LayoutParams(container.width, container.height)
                imageView.layoutParams = params

                // Platform 5 with the container's image flag set skips loading the background image
                if((NudgeSessionData.platformEnum == 5 && container.imageEnabled))
                    Logger.log("BG IMAGE","nOT lOADING FOR aPPcOMPONENT")
                else
                    Picasso.get().load( AssetUrlResolver.resolveAssetUrl(properties.asset!!)).into(imageView)
            }
        }
    }
}
