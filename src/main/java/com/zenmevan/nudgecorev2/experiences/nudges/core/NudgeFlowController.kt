/*
 * Runs a guided in-app flow of tooltip, coachmark and spotlight nudges, one nudge at a time.
 * trigger builds the flow from the campaign JSON into the shared companion state, then dispatches
 * NEXT_NUDGE. onEvent answers each NEXT_NUDGE by moving currentIndex forward and calling
 * showNudge. showNudge either draws on native views, or asks a host bridge for the target's bounds
 * and waits for a reply that onEvent passes to showNudgeWithDimension.
 * NudgeSessionData.inAppNudgesFlow acts as the lock that stops a second flow from starting while
 * one is being built or shown.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.RectF
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.experiences.nudges.models.NudgeData
import com.zenmevan.nudgecorev2.experiences.nudges.models.NudgeType
import com.zenmevan.nudgecorev2.models.ComposeViewData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.repository.NudgeExperience
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.TooltipScroller
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Nudge types are looked up by number: 1 = tooltip, 2 = spotlight, 3 = coachmark.
// platformEnum 1 renders on native views; 3 and 5 ask the host bridge ("FT" / "RN") to capture the target.
class NudgeFlowController : NudgeExperience(), NudgeGlobalCallback {
    /**
     * These are fixed values for this experience; the id and token getters return null on every
     * read.
     */
    override val type: Int = 5
    override val id: String? get() = null
    override val token: String? get() = null

    /**
     * A facade with no state of its own: every property reads or writes the matching companion
     * field, which lets other code reach the private companion fields such as screenId, variantId
     * and fwiData. Reads reflect the flow that trigger built most recently.
     */
    object NudgeFlowState {
        var nudges: ArrayList<NudgeData>
            get() = NudgeFlowController.nudges
            set(value) { NudgeFlowController.nudges = value }
        val title: String get() = NudgeFlowController.title
        val currentIndex: Int get() = NudgeFlowController.currentIndex
        val rootNudge: JSONObject get() = NudgeFlowController.rootNudge
        var fwiData: JSONObject?
            get() = NudgeFlowController.fwiData
            set(value) { NudgeFlowController.fwiData = value }
        var screenId: String
            get() = NudgeFlowController.screenId
            set(value) { NudgeFlowController.screenId = value }
        val rootName: String get() = NudgeFlowController.rootName
        var variantId: Int?
            get() = NudgeFlowController.variantId
            set(value) { NudgeFlowController.variantId = value }
        var variantInDev: Int
            get() = NudgeFlowController.variantInDev
            set(value) { NudgeFlowController.variantInDev = value }
        val triggerName: String get() = NudgeFlowController.triggerName
        /**
         * Setting the index to -1 means the first NEXT_NUDGE handled by onEvent increments it to
         * 0, so the first nudge in the list is shown first.
         */
        fun resetCurrentIndex() { NudgeFlowController.currentIndex = -1 }
    }

    /**
     * Flow state lives in the companion, so every NudgeFlowController instance shares one flow,
     * and each trigger call overwrites it.
     */
    companion object {
        /**
         * trigger replaces this list as a whole for each flow; it never appends to the existing
         * list.
         */
        var nudges = ArrayList<NudgeData>()
        /**
         * -1 means no nudge of the current flow has been shown yet; onEvent increments the index
         * before each showNudge call.
         */
        var currentIndex: Int = -1
        private var screenId = ""
        private var variantId: Int? = 0
        /**
         * Holds -1 until trigger runs. trigger then parses variant_indev, or "0" when it is
         * missing, and uses the result as the index into the root task's variants array.
         */
        private var variantInDev: Int = -1
        private var triggerName = ""
        /**
         * Holds per-widget override objects keyed by widget id; trigger merges each widget with
         * its entry here.
         */
        private var fwiData: JSONObject? = JSONObject()
        var rootNudge = JSONObject()
        private var title: String = ""
        var rootName: String = ""
        val flowState get() = NudgeFlowState
        /**
         * Three cases decide the result. With isFixTooltip true, or when elementId is a key of
         * NudgeSessionData.composeViews, it returns the activity's content root. Otherwise it
         * returns the descendant whose tag equals elementId, or null. The context must be an
         * Activity, or the cast throws.
         */
        fun findTargetView(elementId: String?, isFixTooltip: Boolean): View? {
            val rootView = (NudgeSessionData.context as Activity).findViewById<ViewGroup>(android.R.id.content)
            val view = rootView?.findViewWithTag<View>(elementId);
            return if (isFixTooltip || NudgeSessionData.composeViews.containsKey(elementId)) rootView
            else if (view != null) view else {
                null
            }
        }
        /**
         * Handles the host bridge's reply to a "capture_target" request. Only dimension[0] is
         * used. An empty list, a missing key or a non-numeric value throws, and the catch below
         * logs it and drops the nudge.
         */
        fun showNudgeWithDimension(nudges: java.util.ArrayList<NudgeData>, currentIndex: Int, dimension: java.util.ArrayList<java.util.HashMap<String, Any>>) {
            try {
                Logger.log("currentIndex", currentIndex.toString())
                // Sizes such as "360.0" are parsed through Double, and the fractional part is dropped.
                // Unlike showNudge, no status bar height is added. So the height scale is screen
                // height over design height, e.g. 2400 / 800 = 3.0.
                val sizeArray = nudges[currentIndex].size.split("x")
                val sizeWidth = sizeArray[0].toDouble().toInt()
                val sizeHeight = sizeArray[1].toDouble().toInt()

                val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                val screenHeight = Resources.getSystem().displayMetrics.heightPixels

                NudgeSessionData.nudgeswidthScale = screenWidth.toFloat() / sizeWidth
                NudgeSessionData.nudgesheightScale = screenHeight.toFloat() / sizeHeight

                // element and type are both read from the nudge's props. A type that matches none
                // of the three type names falls through every branch, so nothing is shown.
                val element = JsonUtils.getObject("props", nudges[currentIndex].nudge)?.let { JsonUtils.getString("element", it) }
                val type = JsonUtils.getObject("props", nudges[currentIndex].nudge)?.let { JsonUtils.getString("type", it) }
                if (type == NudgeType.typeName(1)) {
                    Logger.log("callbackSent", "4")
                    // Because isFixTooltip is true, the target is the content root; the rect built
                    // from the bridge's bounds decides where the tooltip actually points.
                    val targetView = findTargetView(element, true)

                    val component = dimension[0]

                    val x = component["x"].toString().toDouble()
                    val y = component["y"].toString().toDouble()
                    val x2 = x + component["width"].toString().toDouble()
                    val y2 = y + component["height"].toString().toDouble()

                    // The bridge's coordinates are multiplied by the scales set above. For
                    // example, x=10, y=50, width=100, height=30 at scale 3.0 gives RectF(30, 150,
                    // 330, 240).
                    var rect = RectF(
                        NudgeSessionData.nudgeswidthScale * x.toFloat(),
                        NudgeSessionData.nudgesheightScale * y.toFloat(),
                        NudgeSessionData.nudgeswidthScale * x2.toFloat(),
                        NudgeSessionData.nudgesheightScale * y2.toFloat(),
                    )

                    // On platformEnum 3 the reported bounds are used as given, so the same input
                    // gives RectF(10, 50, 110, 80).
                    if (NudgeSessionData.platformEnum == 3) {
                        rect = RectF(x.toFloat(), y.toFloat(), x2.toFloat(), y2.toFloat())
                    }

                    if (targetView != null) {
                        NudgeFlowController.showTooltip(targetView, nudges[currentIndex].nudge, rect)
                    }
                } else if (type == NudgeType.typeName(3)) {
                    Logger.log("Nudges Type", "coachmark")
                    // Takes the same path as the tooltip branch: content-root target, rect scaled
                    // from dimension[0], and raw coordinates on platformEnum 3.
                    val targetView = findTargetView(element, true)

                    JsonUtils.getObject("props", nudges[currentIndex].nudge)?.let { JsonUtils.getObject("component", it) }

                    val x = dimension[0]["x"].toString().toDouble()
                    val y = dimension[0]["y"].toString().toDouble()
                    val x2 = x + dimension[0]["width"].toString().toDouble()
                    val y2 = y + dimension[0]["height"].toString().toDouble()

                    var rect = RectF(
                        NudgeSessionData.nudgeswidthScale * x.toFloat(),
                        NudgeSessionData.nudgesheightScale * y.toFloat(),
                        NudgeSessionData.nudgeswidthScale * x2.toFloat(),
                        NudgeSessionData.nudgesheightScale * y2.toFloat(),
                    )

                    if (NudgeSessionData.platformEnum == 3) {
                         rect = RectF(x.toFloat(), y.toFloat(), x2.toFloat(), y2.toFloat())
                    }

                    if (targetView != null) {
                        // The coachmark is built from the activity, the root view's id, the nudge
                        // JSON, the root view and the computed rect.
                        CoachmarkNudge(NudgeSessionData.context as Activity, targetView.id, nudges[currentIndex].nudge, targetView, rect, true)
                    }
                } else if (type == NudgeType.typeName(2)) {
                    Logger.log("here", "spotlight")
                    // Takes the same path again for the spotlight type, with the same rect rules
                    // as the other two branches.
                    val targetView = findTargetView(element, true)

                    JsonUtils.getObject("props", nudges[currentIndex].nudge)?.let { JsonUtils.getObject("component", it) }

                    val x = dimension[0]["x"].toString().toDouble()
                    val y = dimension[0]["y"].toString().toDouble()
                    val x2 = x + dimension[0]["width"].toString().toDouble()
                    val y2 = y + dimension[0]["height"].toString().toDouble()

                    var rect = RectF(
                        NudgeSessionData.nudgeswidthScale * x.toFloat(),
                        NudgeSessionData.nudgesheightScale * y.toFloat(),
                        NudgeSessionData.nudgeswidthScale * x2.toFloat(),
                        NudgeSessionData.nudgesheightScale * y2.toFloat(),
                    )

                    if (NudgeSessionData.platformEnum == 3) {
                        rect = RectF(x.toFloat(), y.toFloat(), x2.toFloat(), y2.toFloat())
                    }

                    if (targetView != null) {
                        SpotlightNudge(NudgeSessionData.context as Activity, targetView.id, nudges[currentIndex].nudge, targetView, rect, true)
                    }
                }
            } catch (e: Exception) {
                // Clearing the flag here lets a later trigger start a new flow even though the
                // current one stopped partway through.
                NudgeSessionData.inAppNudgesFlow = false
                Logger.log("NudgeUI", "Error: ${e.message}")
            }
        }

        /**
         * Reads every visual setting from the nudge's props, with a default for each missing key,
         * and passes them to a TooltipPopup builder. A null rect leaves positioning to the builder
         * and the view alone; a non-null rect gives bounds in screen pixels.
         */
        private fun showTooltip(view: View, data: JSONObject, rect: RectF?) {
            // The flag is set before the popup is built, so triggers that arrive while the tooltip
            // is showing are refused.
            NudgeSessionData.inAppNudgesFlow = true
            Logger.log("Here", "its null1")
            val radius = JsonUtils.getObject("props", data)?.let { JsonUtils.getInt("roundness", it) } ?: 0
            Logger.log("TooltipData", data.toString())
            val arrowPosition = JsonUtils.getObject("props", data)?.let { JsonUtils.getString("tooltipArrow", it) } ?: "center"
            // Only "left" and "right" map to START and END; a missing value or any other value
            // centres the arrow.
            val arrowPositionValue = when (arrowPosition) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                else -> Gravity.CENTER
            }

            val tooltipPosition = JsonUtils.getObject("props", data)?.let { JsonUtils.getString("tooltipPosition", it) } ?: "top"
            // A missing value falls back to "top", but any unknown value maps to BOTTOM, so the
            // two defaults differ.
            val tooltipP = when (tooltipPosition) {
                "top" -> Gravity.TOP
                "left" -> Gravity.LEFT
                "right" -> Gravity.RIGHT
                "bottom" -> Gravity.BOTTOM
                else -> Gravity.BOTTOM
            }
            // Each padding side is scaled by its axis scale and truncated. For example, left 16 at
            // widthScale 2.75 gives 44.0, so 44, and top 10 at heightScale 3.0 gives 30.
            val left =
                (NudgeSessionData.nudgeswidthScale * (JsonUtils.getObject("props", data)
                    ?.let { JsonUtils.getObject("padding", it) }?.let { JsonUtils.getInt("left", it) } ?: 0)).toInt()
            val top =
                (NudgeSessionData.nudgesheightScale * (JsonUtils.getObject("props", data)
                    ?.let { JsonUtils.getObject("padding", it) }?.let { JsonUtils.getInt("top", it) } ?: 0)).toInt()
            val right =
                (NudgeSessionData.nudgeswidthScale * (JsonUtils.getObject("props", data)
                    ?.let { JsonUtils.getObject("padding", it) }?.let { JsonUtils.getInt("right", it) } ?: 0)).toInt()
            val bottom =
                (NudgeSessionData.nudgesheightScale * (JsonUtils.getObject("props", data)
                    ?.let { JsonUtils.getObject("padding", it) }?.let { JsonUtils.getInt("bottom", it) } ?: 0)).toInt()

            // The padding helper takes its arguments in the order top, bottom, left, right, which
            // differs from the order in which they are read above.
            val padding = padding(top, bottom, left, right)
            // bgOpacity is a percentage from 0 to 100; overlayOpacity is passed on to the builder
            // unconverted.
            val opacity = JsonUtils.getObject("props", data)?.let { JsonUtils.getInt("bgOpacity", it) } ?: 0
            val overlayOpacity = JsonUtils.getObject("props", data)?.let { JsonUtils.getInt("overlayOpacity", it) } ?: 0
            val color = JsonUtils.getObject("props", data)?.let { JsonUtils.getString("bgColor", it) } ?: "#ffffff"
            val overlayBgColor =
                JsonUtils.getObject("props", data)?.let { JsonUtils.getString("overlayColor", it) } ?: "#000000"
            val overlay = JsonUtils.getObject("props", data)?.let { JsonUtils.getBoolean("bgOverlay", it) } ?: false
            val orientation = JsonUtils.getObject("props", data)?.let { JsonUtils.getString("orientation", it) } ?: "vertical"

            Log.d("NudgeUI", "Props: " + JsonUtils.getObject("props", data))
            val outsideTouch = JsonUtils.getObject("props", data)?.let { JsonUtils.getBoolean("dismissOutside", it) } ?: false
            val interactiveTarget =
                JsonUtils.getObject("props", data)?.let { JsonUtils.getBoolean("interactiveTarget", it) } ?: false
            val dismissOnTargetTouch =
                JsonUtils.getObject("props", data)?.let { JsonUtils.getBoolean("dismissTarget", it) } ?: false
            Logger.log("Arrow Position", arrowPositionValue.toString())
            // Integer arithmetic turns the percentage into an alpha value from 0 to 255. For
            // example, 80 gives 20400 / 100 = 204, and 50 gives 12750 / 100 = 127.
            val alpha = (opacity * 255) / 100
            // Color.parseColor throws IllegalArgumentException on text it cannot parse. Both
            // callers call this method inside their try blocks, so the error clears the flag and
            // no tooltip is shown.
            val bgColor = Color.parseColor(color)
            val finalColor = Color.argb(alpha, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor))
            // Only the alpha comes from bgOpacity; the red, green and blue channels come from
            // bgColor.
            TooltipPopup.TooltipBuilder(view, rect)
                .setArrowGravity(arrowPositionValue)
                .setBackgroundColor(finalColor)
                .setOrientation(orientation)
                .setContent(data)
                .setPadding(padding)
                .setGravity(tooltipP)
                .setCornerRadius(radius.toFloat())
                .setFlags(outsideTouch, interactiveTarget, dismissOnTargetTouch)
                .setContentInfo(overlay, overlayBgColor, overlayOpacity)
                .show()
        }

        /**
         * Shows nudges[currentIndex] and chooses among three routes. A position-based or Compose
         * target gets a rect built here. A native target on platformEnum 1 gets no rect. Platforms
         * 3 and 5 send a capture_target request to the host bridge, and the nudge is drawn later
         * in showNudgeWithDimension.
         */
        fun showNudge(nudges: ArrayList<NudgeData>, currentIndex: Int) {
            val orientation = NudgeSessionData.context?.resources?.configuration?.orientation
            // In landscape the method returns before its try block. The nudge is skipped, and the
            // flag and currentIndex are left unchanged.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return
            }
            try {
                Logger.log("currentIndex", currentIndex.toString())
                // size has the form "WIDTHxHEIGHT" in design units, for example "360x780". Fewer
                // than two parts, or parts that are not numbers, throw, and the catch below
                // handles it.
                val sizeArray = nudges[currentIndex].size.split("x")
                val sizeWidth = sizeArray[0].toDouble().toInt()
                val sizeHeight = sizeArray[1].toDouble().toInt()

                val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                var screenHeight = Resources.getSystem().displayMetrics.heightPixels
                Logger.log("Screen Dimension", "$screenHeight $sizeHeight")

                // The status bar height is added to the screen height here, which makes this scale
                // differ from the one in showNudgeWithDimension.
                val resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                     screenHeight = screenHeight +  Resources.getSystem().getDimensionPixelSize(resourceId)
                }

                // For example, design "360x780" on a 1080 x 2280 screen with a 60 px status bar
                // gives a widthScale of 1080 / 360 = 3.0 and a heightScale of 2340 / 780 = 3.0.
                NudgeSessionData.nudgeswidthScale = screenWidth / sizeWidth.toFloat()
                NudgeSessionData.nudgesheightScale = screenHeight / sizeHeight.toFloat()

                val element = JsonUtils.getObject("props", nudges[currentIndex].nudge)?.let { JsonUtils.getString("element", it) }
                val isPositionBased =
                    JsonUtils.getObject("props", nudges[currentIndex].nudge)?.let { JsonUtils.getBoolean("isPositionBased", it) }
                // On platformEnum 5, or for a position-based nudge, the target is always the
                // content root. Otherwise the target is looked up by its tag and can be null, in
                // which case each native branch below draws nothing.
                var targetView = if (NudgeSessionData.platformEnum == 5 || isPositionBased == true) findTargetView(
                    element,
                    true
                ) else findTargetView(element, false)
                // TooltipScroller.scrollToView is called on the target before any nudge is drawn.
                targetView?.let { TooltipScroller.scrollToView(it) }

                // A Compose target needs platformEnum 1, a nudge that is not position-based, a
                // non-null target and an entry in composeViews. In that case findTargetView has
                // already returned the content root.
                val isComposable = NudgeSessionData.platformEnum == 1 && isPositionBased != true && targetView != null && NudgeSessionData.composeViews.containsKey(element);
                Logger.log("type of Nudge data", nudges[currentIndex].nudge.toString())
                val type = JsonUtils.getObject("props", nudges[currentIndex].nudge)?.let { JsonUtils.getString("type", it) }
                if (type == NudgeType.typeName(1)) {
                    Logger.log("Here", "its null")
                    // This branch builds the rect here from the props component, or from the
                    // Compose entry, instead of measuring a view.
                    if (isPositionBased == true || isComposable) {

                        Logger.log("isPositionbased", "true")
                        val component = JsonUtils.getObject("props", nudges[currentIndex].nudge)
                            ?.let { JsonUtils.getObject("component", it) }
                        // A missing component or missing key becomes 0.0, so with no component the
                        // rect is an empty rect at the origin.
                        var x = component?.let { JsonUtils.getDouble("x", it) } ?: 0.0
                        var y = component?.let { JsonUtils.getDouble("y", it) } ?: 0.0
                        var width = component?.let { JsonUtils.getDouble("width", it) } ?: 0.0
                        var height = component?.let { JsonUtils.getDouble("height", it) } ?: 0.0

                        var widthScale = NudgeSessionData.nudgeswidthScale
                        var heightScale = NudgeSessionData.nudgesheightScale

                        // Compose bounds are used at scale 1.0, unlike the component values, which
                        // are in design units.
                        if (isComposable) {
                            val composeData = NudgeSessionData.composeViews[element] as? ComposeViewData
                            x = composeData?.x?.toDouble() ?: 0.0
                            y = composeData?.y?.toDouble() ?: 0.0
                            width = composeData?.width?.toDouble() ?: 0.0
                            height = composeData?.height?.toDouble() ?: 0.0
                            widthScale = 1.0f
                            heightScale =  1.0f
                        }

                        // For example, x=20, y=100, width=120, height=40 at scale 3.0 gives
                        // RectF(60, 300, 420, 420).
                        val rect = RectF(
                            x.toFloat() * widthScale,
                            y.toFloat() * heightScale,
                            (x + width).toFloat() * widthScale,
                            (y + height).toFloat() * heightScale,
                        )

                        Logger.log("Compose Nudge", rect.toString())
                        if (targetView != null) {
                            showTooltip(targetView, nudges[currentIndex].nudge, rect)
                        }
                    } else {
                        // A null rect leaves positioning to the tooltip builder and the tagged
                        // view.
                        if (NudgeSessionData.platformEnum == 1) {
                            Logger.log(
                                "callbackSent", "3"
                            )
                            if (targetView != null) {
                                showTooltip(targetView, nudges[currentIndex].nudge, null)
                            }
                        } else if (NudgeSessionData.platformEnum == 3) {
                            // The request carries the element label and the screen size, including
                            // the status bar height. With a null element, only the action key is
                            // sent. The drawing is done later, when onEvent receives the
                            // "3_TO_1_NUDGES" reply.
                            val hashMap: HashMap<String, Any> = HashMap()
                            hashMap["1_TO_3"] = "capture_target"
                            if (element != null) {
                                hashMap["LABEL"] = element
                                hashMap["SCREEN_HEIGHT"] = screenHeight
                                hashMap["SCREEN_WIDTH"] = screenWidth
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(
                                NudgeInternalCallback(
                                    "FT", hashMap
                                )
                            )

                            Logger.log(
                                "callbackSent", "2"
                            )
                        } else if (NudgeSessionData.platformEnum == 5) {
                            // The request to the RN bridge carries only the label; the
                            // "5_TO_1_NUDGES" reply goes through the same route in onEvent.
                            val hashMap: HashMap<String, Any> = HashMap()
                            hashMap["1_TO_5"] = "capture_target"
                            if (element != null) {
                                hashMap["LABEL"] = element
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(
                                NudgeInternalCallback(
                                    "RN", hashMap
                                )
                            )

                            Logger.log(
                                "callbackSent", "1"
                            )
                        }
                    }
                } else if (type == NudgeType.typeName(3)) {
                    Logger.log("Nudges Type", "coachmark")
                    // The coachmark type uses the same rect rules and the same target choice as
                    // the tooltip branch above.
                    if (isPositionBased == true || isComposable) {
                        val component = JsonUtils.getObject("props", nudges[currentIndex].nudge)
                            ?.let { JsonUtils.getObject("component", it) }
                        var x = component?.let { JsonUtils.getDouble("x", it) } ?: 0.0
                        var y = component?.let { JsonUtils.getDouble("y", it) } ?: 0.0
                        var width = component?.let { JsonUtils.getDouble("width", it) } ?: 0.0
                        var height = component?.let { JsonUtils.getDouble("height", it) } ?: 0.0

                        var widthScale = NudgeSessionData.nudgeswidthScale
                        var heightScale = NudgeSessionData.nudgesheightScale

                        if (isComposable) {
                            val composeData = NudgeSessionData.composeViews[element] as? ComposeViewData
                            x = composeData?.x?.toDouble() ?: 0.0
                            y = composeData?.y?.toDouble() ?: 0.0
                            width = composeData?.width?.toDouble() ?: 0.0
                            height = composeData?.height?.toDouble() ?: 0.0
                            widthScale =  1.0f
                            heightScale = 1.0f
                        }

                        val rect = RectF(
                            x.toFloat() * widthScale,
                            y.toFloat() * heightScale,
                            (x + width).toFloat() * widthScale,
                            (y + height).toFloat() * heightScale,
                        )

                        if (targetView != null) {
                            CoachmarkNudge(
                                NudgeSessionData.context as Activity,
                                targetView.id,
                                nudges[currentIndex].nudge,
                                targetView,
                                rect
                            )
                        }

                    } else {
                        if (NudgeSessionData.platformEnum == 1) {
                            // Without a rect, the coachmark is built around the tagged view alone.
                            if (targetView != null) {
                                Log.d("checking", "sending custon rect null")
                                CoachmarkNudge(
                                    NudgeSessionData.context as Activity,
                                    targetView.id,
                                    nudges[currentIndex].nudge,
                                    targetView,
                                )
                            }
                        } else if (NudgeSessionData.platformEnum == 3) {
                            // The request matches the tooltip one, including the screen size sent
                            // when an element is present.
                            val hashMap: HashMap<String, Any> = HashMap()
                            hashMap["1_TO_3"] = "capture_target"
                            if (element != null) {
                                hashMap["LABEL"] = element
                                hashMap["SCREEN_HEIGHT"] = screenHeight
                                hashMap["SCREEN_WIDTH"] = screenWidth
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(
                                NudgeInternalCallback(
                                    "FT", hashMap
                                )
                            )
                        } else if (NudgeSessionData.platformEnum == 5 && NudgeSessionData.platformEnum == 5) {
                            val hashMap: HashMap<String, Any> = HashMap()
                            hashMap["1_TO_5"] = "capture_target"
                            if (element != null) {
                                hashMap["LABEL"] = element
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(
                                NudgeInternalCallback(
                                    "RN", hashMap
                                )
                            )
                        }
                    }

                } else if (type == NudgeType.typeName(2)) {
                    Logger.log("here", "spotlight")
                    // The spotlight type uses the same rect rules and the same bridge requests as
                    // the coachmark branch.
                    if (isPositionBased == true || isComposable) {
                        val component = JsonUtils.getObject("props", nudges[currentIndex].nudge)
                            ?.let { JsonUtils.getObject("component", it) }
                        var x = component?.let { JsonUtils.getDouble("x", it) } ?: 0.0
                        var y = component?.let { JsonUtils.getDouble("y", it) } ?: 0.0
                        var width = component?.let { JsonUtils.getDouble("width", it) } ?: 0.0
                        var height = component?.let { JsonUtils.getDouble("height", it) } ?: 0.0

                        var widthScale = NudgeSessionData.nudgeswidthScale
                        var heightScale = NudgeSessionData.nudgesheightScale

                        if (isComposable) {
                            val composeData = NudgeSessionData.composeViews[element] as? ComposeViewData
                            x = composeData?.x?.toDouble() ?: 0.0
                            y = composeData?.y?.toDouble() ?: 0.0
                            width = composeData?.width?.toDouble() ?: 0.0
                            height = composeData?.height?.toDouble() ?: 0.0
                            widthScale =  1.0f
                            heightScale = 1.0f
                        }

                        val rect = RectF(
                            x.toFloat() * widthScale,
                            y.toFloat() * heightScale,
                            (x + width).toFloat() * widthScale,
                            (y + height).toFloat() * heightScale,
                        )
                        if (targetView != null) {
                            SpotlightNudge(
                                NudgeSessionData.context as Activity,
                                targetView.id,
                                nudges[currentIndex].nudge,
                                targetView,
                                rect
                            )
                        }
                    } else {
                        if (NudgeSessionData.platformEnum == 1) {
                            if (targetView != null) {
                                SpotlightNudge(
                                    NudgeSessionData.context as Activity,
                                    targetView.id,
                                    nudges[currentIndex].nudge,
                                    targetView,
                                )
                            }
                        } else if (NudgeSessionData.platformEnum == 3) {
                            val hashMap: HashMap<String, Any> = HashMap()
                            hashMap["1_TO_3"] = "capture_target"
                            if (element != null) {
                                hashMap["LABEL"] = element
                                hashMap["SCREEN_HEIGHT"] = screenHeight
                                hashMap["SCREEN_WIDTH"] = screenWidth
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(
                                NudgeInternalCallback(
                                    "FT", hashMap
                                )
                            )
                        } else if (NudgeSessionData.platformEnum == 5 && NudgeSessionData.platformEnum == 5) {
                            val hashMap: HashMap<String, Any> = HashMap()
                            hashMap["1_TO_5"] = "capture_target"
                            if (element != null) {
                                hashMap["LABEL"] = element
                            }
                            NudgeGlobalCallbackManager.dispatchEvent(
                                NudgeInternalCallback(
                                    "RN", hashMap
                                )
                            )
                        }
                    }

                }
            } catch (e: Exception) {
                // Any failure in the lookup, parse or cast steps above, including an index past
                // the end of nudges, clears the flag and shows nothing.
                NudgeSessionData.inAppNudgesFlow = false
                Logger.log("NudgeUI", "Error: ${e.message}")
            }
        }
    }

    /**
     * A transparent view that fills its parent and consumes every touch, so the views underneath
     * receive none while it is attached.
     */
    class OverlayView(context: Activity) : View(context) {
        init {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.TRANSPARENT)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Intercept all touches
            return true
        }
    }

    override fun copyWith(id: String?, token: String?): NudgeExperience? {
        return null
    }

    override fun getCallback(listener: CampaignRouter.NavigationListener?) {

    }

    /**
     * Starts a flow unless one is already running or a full-screen, bottom-sheet or modal nudge is
     * visible. Only the first root returned by buildTree is used. The build runs after an optional
     * delay and on the main thread, then ends by dispatching NEXT_NUDGE so that onEvent shows the
     * first nudge.
     */
    override fun trigger(
        context: Context?,
        id: String?,
        trigger: String?,
        version: Int?,
        event: String,
        taskDetails: JSONObject,
        tasks: JSONArray?,
        extras: JSONObject?,
        attributes: HashMap<String, Any>?,
        userDetails: UserDetails,
        sessionId: String?,
        metrics: HashMap<String, Any>?
    ) {
        // Only one flow runs at a time. The flag is set below for the start delay and the build,
        // and by each tooltip, coachmark or spotlight while it is shown, so these block new
        // triggers.
        if (NudgeSessionData.inAppNudgesFlow) {
            Logger.log("NudgeUI", "Nudges Flow already in progress")
            return
        }

        // This guard also stops a flow from starting while another nudge surface from
        // NudgeFragmentManager is on screen.
        if (NudgeFragmentManager.hasNudgeFragmentVisible()) {
            Logger.log("NudgeUI", "Nudges FullScreen/BottomSheet/Modal already in progress")
            return
        }

        // Registering before the build means the NEXT_NUDGE dispatched at the end of the build
        // reaches onEvent.
        NudgeGlobalCallbackManager.registerListener(this)

        // When the tree is empty, nothing after the registration runs: no state is set and no
        // event is dispatched.
        val allRoots = ExperienceTreeBuilder.buildTree(taskDetails, tasks, extras, attributes)

        trigger?.let {
            triggerName = it
        }
        if (allRoots.size > 0) {
            val nudgeTask = allRoots[0] as JSONObject
            rootNudge = nudgeTask
            // A missing title is empty. toString on a missing name stores the text "null" rather
            // than an empty string.
            title = JsonUtils.getObject("vars", taskDetails)?.let { JsonUtils.getString("s_title", it) } ?: ""
            rootName = JsonUtils.getString("name", rootNudge).toString()

            // The flag is set before the delay, so triggers that arrive while this flow waits or
            // builds are refused by the guard above.
            NudgeSessionData.inAppNudgesFlow = true
            // The handler catches anything the coroutine throws, such as bad variant ids or a
            // missing merge source. It clears the flag and unregisters the listener, so a later
            // trigger can start cleanly.
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e ->
                Logger.log("NudgeUI", "Error: ${e.message}")
                NudgeSessionData.inAppNudgesFlow = false
                NudgeGlobalCallbackManager.unregisterListener(this@NudgeFlowController)
            }) {

                // delay is given in seconds, so 2 waits 2000 ms. A missing delay skips the wait.
                val delaySeconds = JsonUtils.getObject("props", nudgeTask)?.let { JsonUtils.getInt("delay", it) }
                if (delaySeconds != null) {
                    delay(delaySeconds * 1000L)
                }

                // The build and the dispatch run on the main thread, so the listeners, and
                // showNudge through onEvent, start there.
                withContext(Dispatchers.Main) {

                    val nudgesData = ArrayList<NudgeData>()

                    // A missing size leaves nudgesData empty. The dispatch still happens, and
                    // onEvent then unregisters at once, because 0 equals the size.
                    val size = JsonUtils.getObject("props", nudgeTask)?.let { JsonUtils.getString("size", it) }

                    NudgeFlowState.fwiData = JsonUtils.getObject("fwi", nudgeTask)
                    NudgeFlowState.screenId = JsonUtils.getString("id", nudgeTask).toString()
                    // A variant_id that is not an integer throws NumberFormatException, which goes
                    // to the coroutine's handler.
                    NudgeFlowState.variantId = JsonUtils.getString("variant_id", nudgeTask)?.toInt()
                    NudgeFlowState.variantInDev = (JsonUtils.getString("variant_indev", nudgeTask) ?: "0").toInt()
                    if (size != null) {
                        // hasNoWidgets is true only when the widgets array exists and is empty. If
                        // any step of the lookup is null, null == 0 is false, and widgetCount
                        // below then comes out as 0.
                        val hasNoWidgets = JsonUtils.getArray("variants", nudgeTask)
                            ?.let { JsonUtils.getObjectAt(it, NudgeFlowState.variantInDev) }
                            ?.let { JsonUtils.getArray("widgets", it) }
                            ?.length() == 0
                        if (!hasNoWidgets) {
                            NudgeFlowState.fwiData = JsonUtils.getObject("fwi", nudgeTask)
                            val widgetCount = JsonUtils.getArray("variants", nudgeTask)
                                ?.let { JsonUtils.getObjectAt(it, NudgeFlowState.variantInDev) }
                                ?.let { JsonUtils.getArray("widgets", it) }
                                ?.length() ?: 0
                            // Each widget of the chosen variant becomes one NudgeData, in array
                            // order, and that order is the order in which onEvent shows them.
                            for (i in 0 until widgetCount) {
                                val widget = JsonUtils.getArray("variants", nudgeTask)
                                    ?.let { JsonUtils.getObjectAt(it, NudgeFlowState.variantInDev) }
                                    ?.let { JsonUtils.getArray("widgets", it) }
                                    ?.let { JsonUtils.getObjectAt(it, i) }
                                if (widget != null) {
                                    val fwi = NudgeFlowState.fwiData
                                    val widgetId = JsonUtils.getString("id", widget)
                                    val widgetFwi = if (fwi != null && widgetId != null) JsonUtils.getObject(widgetId, fwi) else null
                                    // data is non-null only when the widget has an id and fwi has
                                    // an entry for it. Otherwise the !! below throws, and the
                                    // coroutine's handler ends the flow.
                                    val data = if (widgetFwi != null) JsonKeyMapper.mergeVariant(widget, widgetFwi) else null
                                    val canvas = NudgeData(size, data!!)
                                    nudgesData.add(canvas)
                                }
                            }
                        }
                    }
                    Logger.log("All Nudges", nudgesData.toString())

                    // The new list replaces the old one, and the index is reset to -1, before
                    // NEXT_NUDGE is dispatched, so onEvent starts at index 0.
                    nudges = nudgesData
                    NudgeFlowState.resetCurrentIndex()
                    // Each nudge sets the flag again while it is shown.
                    NudgeSessionData.inAppNudgesFlow = false
                    // Clearing the flag and then dispatching lets onEvent call showNudge for index
                    // 0; each shown nudge sets the flag again itself.
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeNudgesCallback("NEXT_NUDGE", null))
                }
            }
        }
    }

    /**
     * Drives the flow. A NEXT_NUDGE event advances currentIndex and posts showNudge to the main
     * thread. A bridge reply with the target's bounds is passed to showNudgeWithDimension for the
     * current index.
     */
    override fun onEvent(event: NudgeCallback) {
        if (event is NudgeNudgesCallback) {
            if (event.action == "NEXT_NUDGE") {
                // For example, with three nudges, successive NEXT_NUDGE events give the indices 0,
                // 1 and 2; a fourth gives 3.
                currentIndex++
                Logger.log("Nudges Next Nudge", "here")
                CoroutineScope(Dispatchers.Main).launch {
                    showNudge(NudgeFlowState.nudges, NudgeFlowState.currentIndex)
                }
            }
            // This check runs after showNudge is only queued, not after it has run. At index 3 of
            // three nudges, the listener is removed, and the queued showNudge call goes past the
            // end of the list inside its try, which clears the flag.
            if (nudges.size == currentIndex) {
                NudgeGlobalCallbackManager.unregisterListener(this);
            }
        } else if (event is NudgeInternalCallback) {
            // These actions are the bridges' replies to the capture_target requests sent by
            // showNudge from Flutter ("FT") or React Native ("RN").
            if (event.action == "5_TO_1_NUDGES" || event.action == "3_TO_1_NUDGES") {
                val data = event.data;
                if (data?.get("components") != null) {
                    // The reply's components must be a map whose props value is a list of maps of
                    // bounds; only the first entry of that list is used.
                    val component = event.data?.get("components") as HashMap<String, Any>
                    val props = component["props"];
                    Logger.log("props", props.toString())
                    if(props != null) {
                        CoroutineScope(Dispatchers.Main).launch {
                            showNudgeWithDimension(NudgeFlowState.nudges, NudgeFlowState.currentIndex, props as java.util.ArrayList<java.util.HashMap<String, Any>>)
                        }
                    }
                }
            }
        }
    }

}
