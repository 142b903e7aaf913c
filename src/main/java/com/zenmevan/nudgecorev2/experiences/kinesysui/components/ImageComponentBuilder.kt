/*
 * Builds a LinearLayout that hosts a Rive animation for an image component and styles it from the
 * component's props. The constructor copies each prop that is present into a field that has a
 * default. build() turns those fields into a background drawable, padding, margins and gravity,
 * and picks the layout params type by whether the parent is a FrameLayout. The Rive file is
 * fetched and decoded on an IO coroutine that build() does not wait for, so the animation is
 * attached on the main thread some time after the layout is returned. The returned view is not
 * added to the parent here.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Alignment
import app.rive.runtime.kotlin.core.File
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop

import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.Border
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageComponentBuilder(
    context: Context,
    imageData: ImageComponent,
    parent: ViewGroup,
    onClickListener: View.OnClickListener?
) {
    /**
     * Corner radius passed to BorderDrawable as a float in both branches of build(), so corners
     * are rounded with or without a border.
     */
    private var roundness: Int = 1
    /**
     * Asset reference passed through AssetUrlResolver and then to the cache lookup in build().
     */
    private var asset: String = ""

    //base variables
    private var width = 10
    /**
     * Width and height go straight into LinearLayout.LayoutParams for the Rive view, so they are
     * read as pixels or as the MATCH_PARENT/WRAP_CONTENT constants.
     */
    private var height = 10
    private var padding: padding = padding(0, 0, 0, 0)
    private var margin: margin = margin(0, 0, 0, 0)
    private var elevation: Int = 1
    private var border: Border = Border(0, 0, 0, 0)
    private var hasBorder = false
    /**
     * Parsed with Color.parseColor only when hasBorder is true; a string it cannot parse then
     * throws from build().
     */
    private var borderColor = ""
    private var borderOpacity = 1
    /**
     * Matched in build() against "left"/"right"/"center" and "top"/"bottom"/"center"; any other
     * value adds no gravity on that axis.
     */
    private var horizontalAlignment: String = "center"
    private var verticalAlignment: String = "center"
    private var context = context
    private var parent = parent
    private var onClickListener = onClickListener

    /**
     * Only non-null props overwrite the defaults. The exception is border: it must be present, or
     * the !! throws NullPointerException during construction. Padding and margin, when present,
     * must have all four sides set for the same reason.
     */
    init {
        //initializing base variables
        imageData?.let {
            imageData.props?.let {
                it.roundness?.let { roundness = it }
                it.asset?.let { asset = it }
                it.hasAction?.let { }
                it.elevation?.let { elevation = it }
                border = it.border!!
                it.hasBorder?.let { hasBorder = it }
                it.borderColor?.let { borderColor = it }
                it.borderOpacity?.let { borderOpacity = it }
                it.autoDimension?.let { }
                it.width?.let { width = it }
                it.height?.let { height = it }
                this.parent = parent
                it.horiAlignment?.let { horizontalAlignment = it }
                it.verAlignment?.let { verticalAlignment = it }
                it.padding?.let {
                    // Sides are passed in top, bottom, left, right order; build() later reads them
                    // back by name.
                    this.padding = padding(
                        it.top!!,
                        it.bottom!!,
                        it.left!!,
                        it.right!!
                    )
                }
                it.margin?.let {
                    this.margin = margin(
                        it.top!!,
                        it.bottom!!,
                        it.left!!,
                        it.right!!
                    )
                }
            }
        }
    }

    fun build(): LinearLayout {
        // Replaced in both branches below. Without a border, the drawable gets zero stroke widths
        // and colours but keeps roundness and opacity.
        var backgroundDrawable: BorderDrawable? = BorderDrawable(0f, 0f, 0f, 0f, 0, 0f, 0, 0, 0)
        if (hasBorder) {
            // Stroke widths are taken from the border sides in top, right, bottom, left order.
            backgroundDrawable = BorderDrawable(
                border.top!!.toFloat(),
                border.right!!.toFloat(),
                border.bottom!!.toFloat(),
                border.left!!.toFloat(),
                Color.parseColor(borderColor),
                roundness!!.toFloat(),
                borderOpacity,
                Color.RED,
                0
            )
        } else {
            backgroundDrawable = BorderDrawable(0f, 0f, 0f, 0f, 0, roundness!!.toFloat(), borderOpacity, 0, 0)
        }
//        using Linear layout
        val linearLayout = LinearLayout(context)
        linearLayout.background = backgroundDrawable

        // Sized at once, so the layout can be measured before the animation has loaded.
        val riveView = RiveAnimationView(context)

// Set layout params for size
        val width = width
        val height = height
        riveView.layoutParams = LinearLayout.LayoutParams(width, height)

// Load Rive file in background -> then apply to UI

// run network + decoding in background
        CoroutineScope(Dispatchers.IO).launch {
            // NudgeSessionData.context must already be set, or the !! throws inside the coroutine.
            val imageCacheManager = ImageCacheManager(NudgeSessionData.context!!)
            val resolvedAsset = AssetUrlResolver.resolveAssetUrl(asset)
            val file = imageCacheManager.resolveImagePath(resolvedAsset)

            // Any result that is not a java.io.File is logged as a failed download, and the view
            // is left without an animation.
            if (file !is java.io.File) {
                Log.e("Rive", "Failed to download and load Rive file.")
            } else {
                try {
                // The bytes are read and decoded on the IO thread. Only setRiveFile, which touches
                // the view, is switched to Main.
                val riveFile = File(file.readBytes())
                withContext(Dispatchers.Main) {
                    riveView.setRiveFile(
                        file = riveFile,
                        autoplay = true,
                        fit = Fit.CONTAIN,
                        alignment = Alignment.CENTER,
                        loop = Loop.AUTO
                    )

                }
                riveFile.release()
                } catch (e: Exception) {
                    Log.e("Rive", "Failed to load Rive file.", e)
                }
            }
        }



        Logger.log(
            "button padding",
            "${padding.left},${padding.top},${padding.right},${padding.bottom}"
        )
        Logger.log(
            "button margin",
            "${margin.left},${margin.top},${margin.right},${margin.bottom}"
        )

        // Padding is set on the wrapper, so the background drawable surrounds the inset animation.
        linearLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        riveView.elevation = elevation.toFloat()
        val layoutParams: ViewGroup.MarginLayoutParams
//            if parent is frame layout
        if (parent is FrameLayout) {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)

            val gravityH = when (horizontalAlignment) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                "center" -> Gravity.CENTER_HORIZONTAL
                else -> 0
            }

            val gravityV = when (verticalAlignment) {
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER_VERTICAL
                else -> 0
            }

            // For example, "left" with "bottom" gives START or BOTTOM. "center" on both axes gives
            // CENTER_HORIZONTAL or CENTER_VERTICAL, which equals Gravity.CENTER.
            layoutParams.gravity = gravityH or gravityV
        } else {
            // Every parent that is not a FrameLayout gets LinearLayout params, whose gravity is
            // only read by a LinearLayout parent.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom)

            Logger.log("Image View","h:"+horizontalAlignment+",v:"+verticalAlignment)
            val gravityH = when (horizontalAlignment) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                "center" -> Gravity.CENTER_HORIZONTAL
                else -> 0
            }

            val gravityV = when (verticalAlignment) {
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER_VERTICAL
                else -> 0
            }

            layoutParams.gravity = gravityH or gravityV
        }


        linearLayout.layoutParams = layoutParams
        // Centers the single Rive child inside the wrapper, whatever alignment the wrapper itself
        // has.
        linearLayout.gravity =Gravity.CENTER

//        if onclick listener is not null, add listener
        onClickListener?.let { linearLayout.setOnClickListener(onClickListener) }

        // The wrapper holds only this one child, added after its params and listener are set.
        linearLayout.addView(riveView)
        return linearLayout
    }
}
