/*
 * Sizes a rounded image view to match its experience container once the container has a real size,
 * then loads the container's background asset into it. Each global layout callback posts work to
 * the main dispatcher, which sizes the target, chooses a loader and redraws the container. GIF
 * URLs go through Glide and all other URLs through Picasso.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackgroundImageLayoutListener2(
    private val view: ExperienceContainerView,
    private val target: RoundedImageView
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The block runs after this callback returns, so width and height are read then, and every
        // layout pass launches a new coroutine.
        CoroutineScope(Dispatchers.Main).launch{
            Logger.log("container1010"," "+view.width+" and height "+view.height+" for assets ${view.properties.bgColor}")
            // Before the first measure, zero width or height skips all the work.
            if (view.width > 0 && view.height > 0) {
                Logger.log("imgbg101"," "+view.width+" and height "+view.height+" for assets ${view.properties.bgColor}")
                // A container measured at 320 by 180 gives the target 320 by 180.
                val lp = FrameLayout.LayoutParams(view.width, view.height)
                target.layoutParams = lp

                // Interactive app components on this platform skip the background image
                if(NudgeSessionData.platformEnum==5 && view.interactive){
                    Logger.log("BG IMAGE","nOT lOADING FOR aPPcOMPONENT")
                }else{
                    // A null asset throws NullPointerException here.
                    val assetUrl = view.properties.asset!!

                    // The check is a case-insensitive substring match on the resolved URL, so
                    // ".GIF" anywhere in it selects Glide.
                    if (AssetUrlResolver.resolveAssetUrl(assetUrl).contains(".gif", ignoreCase = true)) {
                        Glide.with(view.context)
                            .asGif()
                            .load(AssetUrlResolver.resolveAssetUrl(view.properties.asset!!))
                            .override(view.width, view.height)
                            .dontTransform()
                            .into(target)
                    } else {
                        Picasso.get()
                            .load(AssetUrlResolver.resolveAssetUrl(view.properties.asset!!))
                            .into(target)
                    }

                    // Redraw the container after the load request is queued.
                    view.invalidate()
                }

            }
        }
    }

}
