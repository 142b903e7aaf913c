/*
 * Shows a spotlight arrow image in a non-focusable popup placed over a nudge's target. load reads
 * the arrow asset path from the nudge JSON props and then, on the main thread, builds a layout
 * holding an ImageView sized from the shared width and height refs. It shows that layout in a
 * PopupWindow at the window origin and stores the popup on the owner as dimPopupWindow. A second
 * coroutine loads the image, and on the layout's first global layout pass it moves the popup so
 * the arrow is centred on the target view or on the owner's customRect, shifted by scaled offsets.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The size refs are read each time they are used, so a change the owner makes before the layout
 * pass is picked up.
 */
internal class SpotlightArrowLoader(
    private val owner: SpotlightNudge,
    private val widthRef: Ref.IntRef,
    private val heightRef: Ref.IntRef
) {
    /**
     * Returns as soon as the coroutines are launched, so owner.dimPopupWindow has not been set yet
     * when this call ends.
     */
    fun load() {
        try {
            var imageUrl = NudgeSessionData.baseAssetUrl
            // If "props" or the arrow asset key is absent, there is no arrow to show, so nothing
            // is loaded.
            val arrowAsset = JsonUtils.getObject("props", owner.nudgeObject)?.let {
                JsonUtils.getString("spotlightArrowAsset", it)
            } ?: return
            // The key is joined to the base URL by plain concatenation, so any separator between
            // them must already be in one of the two strings.
            imageUrl = imageUrl + arrowAsset

            // The scope is made per call and held nowhere else, so nothing in this class cancels
            // these coroutines.
            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {

                val layout = LinearLayout(NudgeSessionData.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }

                // The popup is wrap-content, so until the update below, the size of this ImageView
                // sets the size of the popup.
                val view1 = ImageView(NudgeSessionData.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        widthRef.element,
                        heightRef.element
                    )
                }
                layout.addView(view1)

                val imageScope = CoroutineScope(Dispatchers.Main)
                // This launch is dispatched, so the outer block first shows the popup and sets
                // owner.dimPopupWindow. The listener below can then update it.
                imageScope.launch {
                    // The position update below uses only the ref sizes and the target geometry,
                    // not the loaded image.
                    owner.loadImage(imageUrl, view1, widthRef.element, heightRef.element)

                    layout.viewTreeObserver.addOnGlobalLayoutListener(object :
                        ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // Removing the listener first means the popup is moved once, on the
                            // first layout pass; otherwise every later layout pass would call
                            // update again.
                            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            val valuesDip: FloatArray =
                                floatArrayOf(widthRef.element.toFloat(), heightRef.element.toFloat())
                            val location = IntArray(2) // array to store the coordinates
                            owner.targetView.getLocationOnScreen(location)
                            var centerX: Int
                            var centerY: Int
                            val width = valuesDip[0].toInt()
                            val x = location[0] + (owner.targetView.width / 2) - (width / 2)
                            val height = valuesDip[1].toInt()
                            val y =
                                location[1] + (owner.targetView.height / 2) - (height) - (owner.targetView.height / 2)

                            Logger.log("location", location[0].toString() + "," + location[1])
                            val windowHeight =
                                Resources.getSystem().displayMetrics.heightPixels
                            val offset1 =
                                if (-valuesDip[1] > y) 0 else windowHeight - owner.targetView.height
                            val offset2 = if (-valuesDip[0] > x) 0 else width

                            Logger.log(
                                "PopUp View B",
                                "0 " + (location[0]).toString() + "," + (location[1]).toString()
                            )

                            // With no customRect, the arrow centres on the target view's screen
                            // centre; for example, a view at (40,600) sized 200x100 gives
                            // (140,650).
                            if (owner.customRect == null) {
                                val targetLocation = IntArray(2)
                                owner.targetView.getLocationOnScreen(targetLocation)
                                centerX = targetLocation[0] + owner.targetView.width / 2
                                centerY = targetLocation[1] + owner.targetView.height / 2
                            } else {
                                // Uses the centre of customRect; for example, left 100, right 300,
                                // top 50, bottom 150 gives (200,100), with the float result
                                // truncated by toInt.
                                centerX =
                                    ((owner.customRect!!.right - owner.customRect!!.left) / 2f + owner.customRect!!.left).toInt()
                                centerY =
                                    ((owner.customRect!!.bottom - owner.customRect!!.top) / 2f + owner.customRect!!.top).toInt()
                            }

                            Logger.log("PopUp View A", "1 $centerX,$centerY")

                            // Shift the arrow by the configured offsets, scaled to the screen
                            val arrowX = JsonUtils.getObject("props", owner.nudgeObject)
                                ?.let { JsonUtils.getInt("spotlightArrowX", it) } ?: 0
                            // A missing props object or key gives an offset of 0; for example,
                            // arrowX 10 with nudgeswidthScale 1.5 moves the centre 15 px right,
                            // truncated toward zero.
                            centerX += (NudgeSessionData.nudgeswidthScale * arrowX.toFloat()).toInt()

                            // Applies the vertical offset in the same way, scaled by
                            // nudgesheightScale.
                            val arrowY = JsonUtils.getObject("props", owner.nudgeObject)
                                ?.let { JsonUtils.getInt("spotlightArrowY", it) } ?: 0
                            centerY += (NudgeSessionData.nudgesheightScale * arrowY.toFloat()).toInt()

                            Logger.log("PopUp View A", "2 $centerX,$centerY")
                            Logger.log("PopUp View A", "3 " + valuesDip[0].toInt())
                            Logger.log("PopUp View A", "4 " + valuesDip[0].toInt())

                            Logger.log(
                                "PopUp View A",
                                "5 " + (centerX - (valuesDip[0].toInt() / 2)).toString() + "," + (centerY - (valuesDip[1].toInt() / 2)).toString()
                            )

                            // Sets the popup's top-left to the centre minus half the arrow size;
                            // for example, centre (200,100) with an 80x60 arrow gives (160,70),
                            // and true forces the reposition even if the values look unchanged.
                            owner.dimPopupWindow.update(
                                centerX - (valuesDip[0].toInt() / 2),
                                centerY - (valuesDip[1].toInt() / 2),
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                true
                            )
                        }
                    })
                }

                // The animation is set on the layout before the popup attaches it to a window.
                layout.startAnimation(owner.popoutAnimation)

                // Create a PopupWindow
                val popupWindow = PopupWindow(
                    layout,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                // A colour value of 0 gives a fully transparent background behind the arrow.
                popupWindow.setBackgroundDrawable(ColorDrawable(0))
                popupWindow.isOutsideTouchable = false
                // Because the popup is neither focusable nor outside-touchable, it takes no key
                // focus and does not receive touches outside its bounds.
                popupWindow.isFocusable = false

                // The popup first appears at (0,0) in the target view's window; its real position
                // comes from the layout listener's update.
                popupWindow.showAtLocation(owner.targetView, Gravity.NO_GRAVITY, 0, 0)
                // This replaces any popup the owner held before; the old one is not dismissed
                // here.
                owner.dimPopupWindow = popupWindow
            }

        } catch (e: Exception) {
            // Only failures in the synchronous part, such as the JSON reads, URL building and
            // scope creation, end up here; exceptions inside the launched coroutines do not pass
            // through this try.
            e.printStackTrace()
        }

    }
}
