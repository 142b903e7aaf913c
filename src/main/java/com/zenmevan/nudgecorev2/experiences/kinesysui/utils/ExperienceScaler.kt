/*
 * Converts layout values of image, container and text property objects in place, and reads view
 * bounds. Each scale method first replaces the asset reference, when the repository holds a record
 * for it, with that record's "f" field (gifs excepted for images). Vertical values then mostly go
 * through ScaleUtils.scaleHeight, and horizontal ones, roundness and line thickness through
 * ScaleUtils.scaleWidth, all with the caller's context and isMobile flag. Each call overwrites the
 * props fields, so a second call on the same object scales them again. Any exception silently
 * stops the remaining steps, leaving earlier fields changed.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.utils

import android.content.Context
import android.graphics.RectF
import android.view.View
import android.widget.LinearLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import org.json.JSONObject

object ExperienceScaler {

    /**
     * Builds the view's rectangle in window coordinates from its top-left location plus its
     * measured size, so a view not yet measured yields a zero-size rectangle; for example a view
     * at (10, 20) measured 100x50 gives RectF(10, 20, 110, 70).
     */
    internal fun getBoundsInWindow(view: View): RectF {
        val locationInWindow = IntArray(2)
        view.getLocationInWindow(locationInWindow)
        val x = locationInWindow[0]
        val y = locationInWindow[1]
        val right = (x + view.measuredWidth).toFloat()
        val bottom = (y + view.measuredHeight).toFloat()

        return RectF(x.toFloat(), y.toFloat(), right, bottom)
    }

    /**
     * Same arithmetic as getBoundsInWindow but anchored at the view's location on the whole
     * screen, which differs from the window location when the window itself is offset.
     */
    internal fun getBoundsOnScreen(view: View): RectF {
        val locationInWindow = IntArray(2)
        view.getLocationOnScreen(locationInWindow)
        val x = locationInWindow[0]
        val y = locationInWindow[1]
        val right = (x + view.measuredWidth).toFloat()
        val bottom = (y + view.measuredHeight).toFloat()

        return RectF(x.toFloat(), y.toFloat(), right, bottom)
    }

    /**
     * Resolves the image asset, scales its size and box values in place, and returns a map whose
     * "type" is 1 for a video or non-image asset and 0 otherwise, with "thumbnail" set from the
     * record's "tn" field only for videos. The map is filled after the try block, so it is
     * returned even when scaling fails partway.
     */
    internal fun scaleImageProperties(props : ImageProperties, context: Context, isMobile : Boolean): HashMap<String, Any> {
        var map = HashMap<String,Any>()
        var type = 0
        var thumbnail =""
        try {
            var assets:JSONObject? = null
            props.asset?.let {
                // The repository key drops any query string, so "banner.png?v=2" is looked up as
                // "banner.png"; a missing repository or unknown key leaves assets null and the
                // asset untouched.
                assets = NudgeCentralRepository.requireInstance()?.getAsset(props.asset!!.substringBefore("?"))}
            if (assets != null) {
                Logger.log("Updated Assets1", assets.toString())
                Logger.log("Updated Assets", JsonUtils.getString("f",assets).toString())
                // A gif keeps its original reference; every other type is swapped for the record's
                // "f" value.
                if(JsonUtils.getString("t",assets)!="gif")
                    props.asset=JsonUtils.getString("f",assets).toString()
                // type 1 marks a video or other non-image asset
                if(JsonUtils.getString("t",assets)=="vid"){
                    type=1
                    thumbnail= JsonUtils.getString("tn",assets).toString()
                } else if (!isImageAsset(props.asset!!)) {
                    type=1
                }
            }
            // Equal width and height both go through scaleWidth, so a square such as 120x120 gets
            // the same scaling on both sides; unequal sizes scale each axis with its own function.
            if (props.width!=props.height) {
                props.width = ScaleUtils.scaleWidth(props.width, context, isMobile)
                props.height = ScaleUtils.scaleHeight(props.height, context, isMobile)
            }else{
                props.width = ScaleUtils.scaleWidth(props.width, context, isMobile)
                props.height = ScaleUtils.scaleWidth(props.height, context, isMobile)
            }
            props.margin.top = ScaleUtils.scaleHeight(props.margin.top, context, isMobile)
            props.margin.bottom = ScaleUtils.scaleHeight(props.margin.bottom, context, isMobile)
            props.margin.left = ScaleUtils.scaleWidth(props.margin.left, context, isMobile)
            props.margin.right = ScaleUtils.scaleWidth(props.margin.right, context, isMobile)

            props.padding.top = ScaleUtils.scaleHeight(props.padding.top, context, isMobile)
            props.padding.bottom = ScaleUtils.scaleHeight(props.padding.bottom, context, isMobile)
            props.padding.left = ScaleUtils.scaleWidth(props.padding.left, context, isMobile)
            props.padding.right = ScaleUtils.scaleWidth(props.padding.right, context, isMobile)

            // border is asserted non-null here; if it is null the resulting exception ends the try
            // block, so border and roundness stay unscaled while margin and padding have already
            // changed.
            props.border!!.top = ScaleUtils.scaleHeight(props.border!!.top, context, isMobile)
            props.border!!.bottom = ScaleUtils.scaleHeight(props.border!!.bottom, context, isMobile)
            props.border!!.left = ScaleUtils.scaleWidth(props.border!!.left, context, isMobile)
            props.border!!.right = ScaleUtils.scaleWidth(props.border!!.right, context, isMobile)

            props.roundness = ScaleUtils.scaleWidth(props.roundness, context, isMobile)
        }catch (e: Exception){
        }
        map.put("type",type)
        map.put("thumbnail",thumbnail)
        return map
    }
    /**
     * Matches by substring, not suffix, ignoring case: "photo.PNG" and "a.jpg?x=1" pass, while
     * "clip.mp4" does not.
     */
    fun isImageAsset(asset:String):Boolean{
        val pdfResourceExtensions = listOf(".jpg",".jpeg",".png",".bmp",".gif",".avif",".webp")

        return pdfResourceExtensions.any { asset.contains(it,ignoreCase = true) }
    }

    /**
     * Same pattern as the image variant applied to containers, but with two asset references and
     * no return value; gap, line thickness, line height and font size are scaled as well.
     */
    internal fun scaleContainerProperties(props : ContainerProperties, context: Context, isMobile : Boolean){
        try {
            Logger.log("padding scaling 1", props.padding.toString())
            var assets:JSONObject? = null
            props.asset?.let{
                assets = NudgeCentralRepository.requireInstance()?.getAsset(props.asset!!.substringBefore("?")) }
            if(assets!=null) {
                Logger.log("Updated Assets", JsonUtils.getString("f", assets).toString())
                props.asset = JsonUtils.getString("f", assets).toString()
            }
            // Cleared so a failed sAsset lookup cannot reuse the record found for asset and
            // overwrite sAsset with the wrong file.
            assets = null
            props.sAsset?.let{
                assets = NudgeCentralRepository.requireInstance()?.getAsset(props.sAsset!!.substringBefore("?")) }
            if(assets!=null) {
                Logger.log("Updated Assets", JsonUtils.getString("f", assets).toString())
                props.sAsset = JsonUtils.getString("f", assets).toString()
            }

            // The comparison must run before constWidth is scaled, because once constWidth changes
            // equal inputs would no longer match; for example 200x200 sends constHeight through
            // scaleWidth, while 200x100 sends it through scaleHeight.
            if (props.constHeight!=props.constWidth){
                props.constHeight = ScaleUtils.scaleHeight(props.constHeight, context, isMobile)
            }else{
                props.constHeight = ScaleUtils.scaleWidth(props.constHeight, context, isMobile)
            }
            props.constWidth = ScaleUtils.scaleWidth(props.constWidth, context, isMobile)

            props.margin.top = ScaleUtils.scaleHeight(props.margin.top, context, isMobile)
            props.margin.bottom = ScaleUtils.scaleHeight(props.margin.bottom, context, isMobile)
            props.margin.left = ScaleUtils.scaleWidth(props.margin.left, context, isMobile)
            props.margin.right = ScaleUtils.scaleWidth(props.margin.right, context, isMobile)

            props.padding.top = ScaleUtils.scaleHeight(props.padding.top, context, isMobile)
            props.padding.bottom = ScaleUtils.scaleHeight(props.padding.bottom, context, isMobile)
            props.padding.left = ScaleUtils.scaleWidth(props.padding.left, context, isMobile)
            props.padding.right = ScaleUtils.scaleWidth(props.padding.right, context, isMobile)

            props.border.top = ScaleUtils.scaleHeight(props.border.top, context, isMobile)
            props.border.bottom = ScaleUtils.scaleHeight(props.border.bottom, context, isMobile)
            props.border.left = ScaleUtils.scaleWidth(props.border.left, context, isMobile)
            props.border.right = ScaleUtils.scaleWidth(props.border.right, context, isMobile)

            props.roundness = ScaleUtils.scaleWidth(props.roundness, context, isMobile)
            props.gap = ScaleUtils.scaleHeight(props.gap, context, isMobile)

            props.lineThickness = ScaleUtils.scaleWidth(props.lineThickness, context, isMobile)
            props.lineHeight = ScaleUtils.scaleHeight(props.lineHeight, context, isMobile)
            props.fontSize = ScaleUtils.scaleHeight(props.fontSize, context, isMobile)

            Logger.log("padding scaling 2", props.padding.toString())
        }catch (e: Exception){
        }
    }

    /**
     * Text variant of the same steps: one asset lookup, font size scaled as a height, and the same
     * before-scaling comparison of constHeight and constWidth, with nothing returned.
     */
    internal fun scaleTextProperties(props: TextProperties, context: Context, isMobile: Boolean) {
        try {
            val assets = props.asset?.let {
                NudgeCentralRepository.requireInstance()
                    ?.getAsset(props.asset!!.substringBefore("?"))
            }
            if (assets != null) {
                Logger.log("Updated Assets", JsonUtils.getString("f", assets).toString())
                props.asset = JsonUtils.getString("f", assets).toString()
            }
            props.fontSize = ScaleUtils.scaleHeight(props.fontSize, context, isMobile)
            if (props.constHeight != props.constWidth) {
                props.constHeight = ScaleUtils.scaleHeight(props.constHeight, context, isMobile)
            } else {
                props.constHeight = ScaleUtils.scaleWidth(props.constHeight, context, isMobile)
            }
            props.constWidth = ScaleUtils.scaleWidth(props.constWidth, context, isMobile)

            props.margin.top = ScaleUtils.scaleHeight(props.margin.top, context, isMobile)
            props.margin.bottom = ScaleUtils.scaleHeight(props.margin.bottom, context, isMobile)
            props.margin.left = ScaleUtils.scaleWidth(props.margin.left, context, isMobile)
            props.margin.right = ScaleUtils.scaleWidth(props.margin.right, context, isMobile)

            props.padding.top = ScaleUtils.scaleHeight(props.padding.top, context, isMobile)
            props.padding.bottom = ScaleUtils.scaleHeight(props.padding.bottom, context, isMobile)
            props.padding.left = ScaleUtils.scaleWidth(props.padding.left, context, isMobile)
            props.padding.right = ScaleUtils.scaleWidth(props.padding.right, context, isMobile)

            props.border.top = ScaleUtils.scaleHeight(props.border.top, context, isMobile)
            props.border.bottom = ScaleUtils.scaleHeight(props.border.bottom, context, isMobile)
            props.border.left = ScaleUtils.scaleWidth(props.border.left, context, isMobile)
            props.border.right = ScaleUtils.scaleWidth(props.border.right, context, isMobile)

            props.roundness = ScaleUtils.scaleWidth(props.roundness, context, isMobile)

            props.lineHeight = ScaleUtils.scaleHeight(props.lineHeight, context, isMobile)
            props.gap = ScaleUtils.scaleHeight(props.gap, context, isMobile)
        } catch (e: Exception) {
        }
    }
}
