/*
 * Shows a spotlight nudge over an activity: a full-screen overlay view added to the window's decor
 * view tints everything except a rectangle around the target view (or a supplied rectangle), and a
 * popup window holds content rendered from the nudge JSON. Construction reads the interaction
 * flags from "props" and posts showSpotlight to the main thread. showSpotlight adds the overlay,
 * reports an open event and an OPENED response, renders the content, and moves the popup next to
 * the highlight once the content has been laid out. Overlay touches, target detachment,
 * full-screen visibility changes and content clicks all end in a teardown guarded by the dismissed
 * flag, so the teardown runs at most once per instance. Analytics fields come from
 * NudgeFlowController.flowState, and NudgeSessionData supplies the context, scale factors and the
 * inAppNudgesFlow flag.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.lifecycle.Observer

import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.TrackingValidator
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * The highlight covers targetView's on-screen bounds unless customRect is given, in which case
 * customRect is used as-is. The constructor only posts showSpotlight, so the overlay and popups
 * appear later, on the main thread.
 */
internal class SpotlightNudge(
    private val activity: Activity,
    private val targetViewId: Int,
    internal val nudgeObject: JSONObject,
    internal val targetView: View,
    internal var customRect: RectF? = null,
    private var forceBottomRect: Boolean = false,
) {
    /**
     * Assigned in showSpotlight. The listeners and the teardown call it, so they assume
     * showSpotlight has already run.
     */
    private lateinit var spotlightView: SpotlightView
    private lateinit var popupWindow: PopupWindow
    /**
     * Assigned only inside a posted main-thread block, and only if the nudge is not yet dismissed,
     * so teardown checks isInitialized before dismissing it.
     */
    internal lateinit var dimPopupWindow: PopupWindow
    /**
     * Overwritten in init from props. The nullable Boolean? type is why callers compare with ==
     * true or == false.
     */
    private var dismissOutside: Boolean? = true
    private var interactiveTarget: Boolean? = false
    private var dismissTarget: Boolean? = false
    /**
     * Started on the content layout just before the popup is shown.
     */
    val popoutAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.popout_animation)

    /**
     * Registered on targetView in showSpotlight and removed in SpotlightView.dismiss, so a target
     * that leaves the window closes the spotlight through the normal click path.
     */
    val attachListener: View.OnAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Dismiss the spotlight shortly after the target view leaves the window
            Logger.log("TARGET VIEW", "View Detached")
            // Waits 10 ms off the main thread, then clicks the overlay on the main thread. That
            // click reaches onSpotlightClicked, where the dismissed flag stops a second teardown.
            CoroutineScope(Dispatchers.IO).launch {
                delay(10)
                CoroutineScope(Dispatchers.Main).launch {
                    spotlightView.callOnClick()
                }
            }
        }
    }
    /**
     * Set by the first teardown path to run (onSpotlightClicked or handleButtonClick). It also
     * makes the arrow popup creation in showSpotlight skip if that teardown comes first.
     */
    private var dismissed = false // Flag to track dismissal

    /**
     * launch is dispatched, not run inline. When the constructor runs on the main thread,
     * showSpotlight therefore starts only after the flags below and the fullScreenObserver
     * initializer have been set.
     */
    init {
        CoroutineScope(Dispatchers.Main).launch {
            showSpotlight()
        }
        // A missing "props" object gives false for each of the three flags.
        dismissOutside = JsonUtils.getObject("props", nudgeObject)?.let {
            JsonUtils.getBoolean("dismissOutside", it)
        } ?: false
        interactiveTarget = JsonUtils.getObject("props", nudgeObject)?.let {
            JsonUtils.getBoolean("interactiveTarget", it)
        } ?: false
        dismissTarget = JsonUtils.getObject("props", nudgeObject)?.let {
            JsonUtils.getBoolean("dismissTarget", it)
        } ?: false
    }

    /**
     * Registered with observeForever at the end of showSpotlight and removed in
     * SpotlightView.dismiss. A true value closes the spotlight.
     */
    private val fullScreenObserver = Observer<Boolean> { visible ->
        onFullScreenVisibilityChanged(visible)
    }

    /**
     * Reports whether the popup was ever created, not whether it is on screen now. It stays true
     * after popupWindow.dismiss().
     */
    fun isShowing(): Boolean {
        return this::popupWindow.isInitialized
    }

    fun isDismissOutside(): Boolean? {
        return dismissOutside
    }

    fun isDismissTarget(): Boolean? {
        return dismissTarget
    }

    fun isInteractiveTarget(): Boolean? {
        return interactiveTarget
    }

    /**
     * A full-screen view that draws the tinted overlay with a rectangular hole and decides, per
     * touch, whether to dismiss or let the touch through. dismissAction is supplied by
     * showSpotlight and posts a click on this view.
     */
    inner class SpotlightView(context: Context, private val dismissAction: () -> Unit) : View(context) {
        /**
         * Null before setTargetView runs and again after dismiss(). While it is null, onDraw draws
         * nothing and no touch counts as inside the highlight.
         */
        private var highlightRect: RectF? = null
        private val overlayPaint = Paint()
        private val srcOutPaint: Paint
        private val arrowPath: Path

        init {
            srcOutPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER }
            arrowPath = Path()

            CoroutineScope(Dispatchers.Main).launch {
            }
        }

        /**
         * Computes the highlight rectangle once, at call time, and redraws.
         */
        fun setTargetView(targetView: View) {
            // Without a custom rectangle, the target's screen position plus its size gives the
            // rectangle. For example, location (40, 300) with size 200×100 gives RectF(40, 300,
            // 240, 400).
            if(customRect==null) {
                Log.d("Spotlight", "Without Custom Rect")
                val location = IntArray(2)
                targetView.getLocationOnScreen(location)

                Log.d("checking", "location " + location[0] + "," + location[1])
                val rect = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                val x = location[0]
                val y = location[1]

                val actionBarHeight = activity.actionBar?.height ?: 0
                Log.d("Spotlight", "action bar height: " + actionBarHeight)
                val left = x.toFloat()
                val top = y.toFloat()
                val right = x + targetView.width.toFloat()
                val bottom = y + targetView.height.toFloat()
                // These are screen coordinates. They line up with the overlay because the overlay
                // is added to the decor view and fills it.
                val rectF = RectF(left, top, right, bottom)
                highlightRect = rectF
                invalidate()
            }else{

                val location2 = IntArray(2)
                targetView.getLocationOnScreen(location2)
                val left= customRect!!.left
                val top= customRect!!.top
                val rect = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                Logger.log("Custom Rect", "$top")
                val actionBarHeight = activity.actionBar?.height
                Logger.log("Custom Rect", "$top")
                var bottom= customRect!!.bottom
                if(NudgeSessionData.platformEnum==3 || forceBottomRect){
                    bottom = customRect!!.bottom
                }
                val right= customRect!!.right
                // The custom branch copies customRect's four edges unchanged, whatever the
                // platform or forceBottomRect.
                val rectF = RectF(left, top, right, bottom)
                highlightRect = rectF
                Log.d("Spotlight", "With Custom Rect ${highlightRect}")
                invalidate()
            }
        }

        /**
         * Clears the hole and stops the observers, then invalidates. With highlightRect null,
         * onDraw paints nothing, so the overlay goes visually blank even before the view is
         * removed.
         */
        fun dismiss() {
            // Also resets inAppNudgesFlow, which showSpotlight set to true, so the session flag
            // tracks this spotlight's lifetime.
            NudgeSessionData.isFullScreenVisible.removeObserver(fullScreenObserver)
            NudgeSessionData.inAppNudgesFlow = false
            highlightRect = null // Clear highlight rect
            targetView?.removeOnAttachStateChangeListener(attachListener)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Props are read again on every draw. A missing "overlayOpacity" gives 0, so the alpha
            // computed below is 0 and the overlay is fully transparent.
            val opacity = JsonUtils.getObject("props", nudgeObject)?.let {
                JsonUtils.getInt("overlayOpacity", it)
            } ?: 0

            // Apply the opacity to the color (using alpha for opacity)
            val alpha = (opacity * 255) / 100  // Convert to 0-255 scale

            // Fetch the overlay color (default to white if not provided)
            val colorHex = JsonUtils.getObject("props", nudgeObject)?.let {
                JsonUtils.getString("overlayColor", it)
            } ?: "#ffffff"  // Default to white

            // parseHexColor expects a "#RRGGBB" string, so the default "#ffffff" gives (255, 255,
            // 255). The alpha above uses integer division, so for example opacity 50 gives 12750 /
            // 100 = 127.
            val (rRed, gGreen, bBlue) = parseHexColor(colorHex)
            // Draw the overlay
            highlightRect?.let {
                // Clipping with DIFFERENCE leaves the highlight rectangle out of the clip, so
                // drawPaint fills everything except the hole. The save/restore pair confines the
                // clip to this draw.
                Log.d("checking", "With Custom Rect1 ${it}")

                // Save the canvas state
                canvas.save()

                // Clip the area where we want to create the "hole"
                canvas.clipRect(it, Region.Op.DIFFERENCE)

                // Apply the color with the given opacity (alpha)
                val newColor = Color.argb(alpha, rRed, gGreen, bBlue)   // Combine alpha with the original RGB color

                // Apply the RGB color with opacity to the overlay
                overlayPaint.color = newColor

                // Draw the overlay with the new color and opacity
                canvas.drawPaint(overlayPaint)

                // Restore the canvas to remove the clip
                canvas.restore()
            }

        }


        /**
         * Android calls this for every touch action (down, move, up). Dismissal can therefore
         * start on the first event, and the dismissed flag absorbs the later ones.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            Log.d("Spotlight", "Calling On Click ${event.x}, ${event.y}")
            // Inside the highlight, dismissTarget always dismisses. dismissOutside dismisses only
            // when the target is not interactive.
            if (highlightRect?.contains(event.x.toInt().toFloat(), event.y.toInt().toFloat()) == true) {
                Log.d("Spotlight", "Calling On Click")
                if (isDismissTarget() == true) {
                    Log.d("Spotlight", "Calling On Click1")
                    dismissAction()
                } else if (isDismissOutside() == true && isInteractiveTarget() == false) {
                    Log.d("Spotlight", "Calling On Click 2")
                    dismissAction()
                }
                // Returning false when interactiveTarget is true leaves the touch unconsumed, so
                // it can reach the views under the overlay, including the target. Otherwise the
                // touch is consumed here.
                return isInteractiveTarget() != true
            }

            // Touches outside the hole are always consumed, so views under the tint never receive
            // them. They dismiss only when dismissOutside is true.
            if(isDismissOutside() == true){
                // An event with x or y exactly 0 is consumed without dismissing.
                if(event.x==0f || event.y==0f){
                    return true
                }
                Log.d("Spotlight", "Calling On Click 3")
                spotlightView.callOnClick()
            }
            return true
        }
    }

    // Loads an image into the given view and resumes once Picasso reports success or failure
    internal suspend fun loadImage(url: String, imageView: ImageView, width: Int, height: Int) {
        // Both callbacks resume with Unit, so the caller continues after a failed load just as
        // after a successful one. The image is resized to width × height before it is set.
        suspendCancellableCoroutine<Unit> { continuation ->
            Picasso.get()
                .load(url)
                .resize(width, height)
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    override fun onError(e: Exception?) {
                        continuation.resume(Unit)
                    }
                })
        }
    }

    /**
     * Runs on the main thread from the constructor's coroutine. Steps that depend on layout or on
     * the popup existing are posted as further main-thread coroutines, so they run after this
     * function returns.
     */
    private fun showSpotlight() {
        // Set for the spotlight's lifetime. SpotlightView.dismiss sets it back to false.
        NudgeSessionData.inAppNudgesFlow = true
        val arrowWidth = JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getInt("spotlightArrowWidth", it) } ?:0
        val arrowHeight = JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getInt("spotlightArrowHeight", it) } ?:0
        // Both arrow dimensions use the width scale factor. For example, an arrow width of 20 with
        // a scale of 1.5 gives 30 px.
        val spotlightArrowWidth = (NudgeSessionData.nudgeswidthScale * arrowWidth).toInt()
        val spotlightArrowHeight = (NudgeSessionData.nudgeswidthScale * arrowHeight).toInt()

        // Arrow popup that is dismissed together with the spotlight
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                // Skips creating the arrow popup if a teardown already ran before this block was
                // dispatched.
                if (dismissed) return@withContext
                dimPopupWindow = PopupWindow(ImageView(activity), spotlightArrowWidth, spotlightArrowHeight)
                // Gives the arrow loader this instance and the scaled size. Each IntRef just holds
                // one of the two computed pixel values.
                SpotlightArrowLoader(this@SpotlightNudge, Ref.IntRef().apply { element = spotlightArrowWidth }, Ref.IntRef().apply { element = spotlightArrowHeight }).load()
            }
        }


        Logger.log("PopUp View","Create Spotlight Called")
        NudgeFlowController.OverlayView(activity)
        val overlay = activity.findViewById<ViewGroup>(android.R.id.content)
        // Requires NudgeSessionData.context to be non-null. dismissAction posts the click instead
        // of calling it directly, so teardown runs after the current touch dispatch finishes.
        spotlightView = SpotlightView(NudgeSessionData.context!!){
            spotlightView.post{
                spotlightView.callOnClick()
            }
        }
        // -1 is MATCH_PARENT for both dimensions, so the overlay covers the whole decor view.
        spotlightView.layoutParams = ViewGroup.LayoutParams(-1, -1) // Fill parent
        // Must run before the view is added, so the first draw already has the hole.
        spotlightView.setTargetView(targetView) // Set target view for highlighting

        // Add the overlay view to the window's decor view so it covers the entire screen
        val fullScreenViewGroup = activity.window?.decorView as? ViewGroup
        // If the decor view is not a ViewGroup, the cast gives null and no overlay is added.
        fullScreenViewGroup?.addView(spotlightView)

        // Undone in SpotlightView.dismiss.
        targetView?.addOnAttachStateChangeListener(attachListener)

        // The single route from every callOnClick on the overlay to teardown.
        spotlightView.setOnClickListener {
            onSpotlightClicked(it)
        }

        val parentLayout = LinearLayout(NudgeSessionData.context).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val linearLayout = LinearLayout(NudgeSessionData.context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Adjust the main axis (horizontal/vertical)
            if(JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getString("orientation", it) }=="vertical"){
                // Any other or missing "orientation" value gives a horizontal layout.
                orientation = LinearLayout.VERTICAL
            }
            else{
                orientation = LinearLayout.HORIZONTAL
            }
            // Horizontal padding is scaled by the width factor and vertical padding by the height
            // factor. For example, left 10 with a width scale of 2 gives 20 px.
            val leftPadding = (JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getObject("padding", it)?.let { JsonUtils.getInt("left", it) } } ?: 0)*NudgeSessionData.nudgeswidthScale
            val topPadding = (JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getObject("padding", it)?.let { JsonUtils.getInt("top", it) } } ?: 0)*NudgeSessionData.nudgesheightScale
            val rightPadding = (JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getObject("padding", it)?.let { JsonUtils.getInt("right", it) } } ?: 0)*NudgeSessionData.nudgeswidthScale
            val bottomPadding = (JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getObject("padding", it)?.let { JsonUtils.getInt("bottom", it) } } ?: 0)*NudgeSessionData.nudgesheightScale

            // padding takes its arguments in top, bottom, left, right order, while setPadding
            // takes left, top, right, bottom.
            val padding=padding(topPadding.toInt(), bottomPadding.toInt(), leftPadding.toInt(),rightPadding.toInt())
            setPadding(padding.left,padding.top,padding.right,padding.bottom)

            // Set the layout background
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = (JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getInt("roundness", it) } ?: 0).toFloat()
                // Set alpha (opacity) based on the bgOpacity value (0 to 100)
                val opacity = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getInt("bgOpacity", it) } ?: 0  // Default is 0 (completely transparent)
                Logger.log("Spotlight","object ${nudgeObject}")
                val colorHex = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getString("bgColor",it) } ?: "#ffffff"  // Default is white

                // Calculate alpha (opacity) value, where 0 is fully transparent and 255 is fully opaque
                val alpha = (opacity * 255) / 100  // Scale opacity to the range 0-255

                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                // The default "#ffffff" parses. As with the overlay, a missing "bgOpacity" gives
                // alpha 0, a transparent background.
                val colorInt = Color.parseColor(colorHex)

                val red = Color.red(colorInt)
                val green = Color.green(colorInt)
                val blue = Color.blue(colorInt)

                // Set the final color with opacity (alpha)
                setColor(Color.argb(alpha, red, green, blue))

            }
        }
        // The nudge JSON is serialized once here and parsed again for each field read below.
        val data = nudgeObject.toString()

        // The same payload shape is built in sendDismissEvent, with only the event name differing.
        val analyticsParamsMap = hashMapOf(
            "CAMPAIGN_ID" to NudgeFlowController.flowState.triggerName,
            "CAMPAIGN_NAME" to NudgeFlowController.flowState.title,
            "DISPLAY_ID" to (JsonUtils.getString("id", JSONObject(data.toString())) ?: ""),
            "DISPLAY_NAME" to (JsonUtils.getObject("props", JSONObject(data.toString()))?.let { JsonUtils.getString("name", it) } ?: ""),
            "DISPLAY_TYPE" to "SPOTLIGHT"
        )

        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name, analyticsParamsMap))
        val responseArray= JSONArray()
        // The "!!" makes a nudge without a string "id" throw here. That would happen after the
        // overlay was added but before the popup is created.
        val widgetParams = hashMapOf<String, Any?>(
            "root_id" to NudgeFlowController.flowState.screenId,
            "component_id" to NudgeFlowController.flowState.screenId,
            "widget_id" to ((JsonUtils.getString("id", JSONObject(data))!!)),
        )
        if (NudgeFlowController.flowState.variantId != null) {
            widgetParams["variant_id"] = NudgeFlowController.flowState.variantId!!
        }
        widgetParams["answers"] = JSONArray()
        widgetParams["action"] = ACTIONS.OPENED.value
        val widgetObject = JSONObject()
        // Only Kotlin List values are wrapped in JSONArray. JSONArray values such as "answers" are
        // put unchanged.
        for ((key, value) in widgetParams) {
            if (value is List<*>) {
                widgetObject.put(key, JSONArray(value))
            } else {
                widgetObject.put(key, value)
            }
        }
        responseArray.put(widgetObject)
        // Records the OPENED action for the current trigger. The SilentResponseListener is passed
        // as the handler, and nothing here reads its result.
        NudgeCentralRepository.requireInstance()?.submitResponse(NudgeFlowController.flowState.triggerName, responseArray, SilentResponseListener())
        // Posted, so rendering runs after the popup below has already been shown with an empty
        // parentLayout. The rendered layout is then added to it.
        CoroutineScope(Dispatchers.Main).launch {
            val rootLayout = activity.window?.decorView as ViewGroup
            // Every click handler validates its tracking arguments and then routes to
            // handleButtonClick. The position and isDisable values are not used.
            KinesysUiBuilder().render(
                uiComponents = nudgeObject.toString(),
                context = NudgeSessionData.context!!,
                containerView = linearLayout,
                buttonClickHandler = { buttonId, clickType, url, position,isDisable ->
                    TrackingValidator.checkTrackingArgs(buttonId, "buttonId", clickType, "clicktype", url, "target")
                    handleButtonClick(clickType, buttonId, url , rootLayout)
                },
                textClickHandler = { textId, clickType, url, position,isDisable ->
                    TrackingValidator.checkTrackingArgs(textId, "textId", clickType, "clicktype", url, "target")
                    handleButtonClick( clickType, textId, url, rootLayout)
                },
                imageClickHandler = { imageId, clickType, url, position,isDisable ->
                    TrackingValidator.checkTrackingArgs(imageId, "imageId", clickType, "clicktype", url, "target")
                    handleButtonClick(clickType, imageId, url, rootLayout)
                },
                containerClickHandler = { containerId, clickType, url, position,isDisable ->
                    TrackingValidator.checkTrackingArgs(containerId, "containerId", clickType, "clicktype", url, "target")
                    handleButtonClick(clickType, containerId, url, rootLayout)
                },
                timerClickHandler = { videoId, clickType, url, position,isDisable ->
                    TrackingValidator.checkTrackingArgs(videoId, "id", clickType, "clicktype", url, "target")
                    handleButtonClick(clickType, videoId, url, rootLayout)
                },
                swipeClickHandler = { swipeId, clickType, url, position,isDisable ->
                    TrackingValidator.checkTrackingArgs(swipeId, "swipeId", clickType, "clicktype", url, "target")
                    handleButtonClick(clickType, swipeId, url, rootLayout)
                },
                isSideLoaded = true,
                isLoadOnly = false,
                _rootId = NudgeFlowController.flowState.screenId,
                _rootName = NudgeFlowController.flowState.rootName,
                _taskId = NudgeFlowController.flowState.triggerName,
                _taskName = NudgeFlowController.flowState.title,
                payload = NudgeFlowController.flowState.fwiData,
                rootJson = NudgeFlowController.flowState.rootNudge
            )

            Logger.log("PopUp View","101 ${linearLayout.width} ${linearLayout.height}")

            // Adding the rendered content to the shown popup's root triggers the layout pass that
            // the global layout listener waits for.
            parentLayout.addView(linearLayout)
        }
        val contentLayout = linearLayout
        var updated=false
        // Registers a one-shot layout listener that, after the first layout, centres the popup on
        // the highlight plus the configured content offset.
        CoroutineScope(Dispatchers.Main).launch{
            // Wait until the layout is measured
            contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Remove the listener to avoid multiple calls
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Get the measured width and height of the layout
                    CoroutineScope(Dispatchers.Main).launch{
                        // Waits 100 ms after the first layout before reading the content size and
                        // target position.
                        delay(100)
                        contentLayout.visibility= View.VISIBLE
                        val layoutWidth = contentLayout.width
                        val layoutHeight = contentLayout.height
                        val location = IntArray(2)
                        targetView.getLocationOnScreen(location)
                        val offset = targetView.width / 2
                        val centreOffset = layoutWidth/2

                        Logger.log("location","${location[0]},${location[1]}")
                        val statusBarHeight = Resources.getSystem().displayMetrics.heightPixels

                        // Centre of the highlighted area
                        val centerX: Int
                        val centerY: Int
                        // The centre comes from the target's current screen bounds or from
                        // customRect's midpoint. For example, a target at (100, 400) sized 200×80
                        // gives (200, 440).
                        if(customRect==null) {
                            val targetLocation = IntArray(2)
                            targetView.getLocationOnScreen(targetLocation)
                            centerX = targetLocation[0] + targetView.width / 2
                            centerY = targetLocation[1] + targetView.height / 2
                        } else {
                            centerX = customRect!!.let { (it.right-it.left)/2 + it.left }.toInt()
                            centerY = customRect!!.let { (it.bottom-it.top)/2 + it.top }.toInt()
                        }
                        Logger.log("PopUp View","102 ${targetView.width},${targetView.height}")
                        Logger.log("PopUp View","$centerX,$centerY")
                        val data= nudgeObject.toString()
                        Logger.log("PopUp View","${data}")
                        // contentX and contentY are scaled offsets from the highlight's centre. A
                        // missing value gives 0.
                        var contentx =
                            JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getInt("contentX", it) }
                                ?.times(NudgeSessionData.nudgeswidthScale) ?: 0
                        var centerUpdatedX=contentx.toInt()+centerX
                        var contenty =
                            JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getInt("contentY", it) }
                                ?.times(NudgeSessionData.nudgesheightScale) ?: 0
                        var centerUpdatedY=contenty.toInt()+centerY
                        Logger.log("PopUp View","$centerUpdatedX,$centerUpdatedY")
                        Logger.log("PopUp View","$layoutWidth,$layoutHeight")

                        // Calculate the x and y coordinates for the content
                        var x = centerUpdatedX  - layoutWidth / 2
                        // Subtracting half the content size centres the popup on the offset point.
                        // For example, centre (200, 500) with content 300×100 gives x = 50, y =
                        // 450.
                        var y = centerUpdatedY - layoutHeight / 2

                        Logger.log("PopUp View","${x},${y}")

                        if (!updated) {
                            // PopupWindow.update treats -1 (MATCH_PARENT) as "keep current size",
                            // so only the position changes. force repositions even if the values
                            // seem unchanged.
                            popupWindow.update(x, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
                            updated = true
                        }
                        Logger.log("PopUp View","updated Here ${updated}")

                    }
                }
            })

        }
        // The animation starts before the popup is shown, so it plays as the content appears.
        contentLayout.startAnimation(popoutAnimation)
        // The popup is not focusable and ignores outside touches, so touches outside it fall to
        // the overlay view.
        popupWindow = PopupWindow(parentLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = false
            isFocusable = false
            // Shown at (0, 0) first and moved by the layout listener once the content size is
            // known.
            showAtLocation(targetView, Gravity.NO_GRAVITY, 0,0  )
        }
        // From here on, the full-screen visibility flag becoming true closes the spotlight, until
        // SpotlightView.dismiss removes the observer.
        NudgeSessionData.isFullScreenVisible.observeForever(fullScreenObserver)

    }

    /**
     * Reads characters 1–2, 3–4 and 5–6 as hex red, green and blue, ignoring anything after them.
     * For example, "#FF8000" gives (255, 128, 0). A string shorter than seven characters or with
     * non-hex digits throws.
     */
    fun parseHexColor(hexColor: String): Triple<Int, Int, Int> {
        val r = hexColor.substring(1, 3).toInt(16)
        val g = hexColor.substring(3, 5).toInt(16)
        val b = hexColor.substring(5, 7).toInt(16)
        return Triple(r, g, b)
    }

    /**
     * Handles every overlay click path (touches, target detach, full-screen visibility). The
     * dismissed flag makes only the first call tear down and report.
     */
    private fun onSpotlightClicked(view:View) {
            if(!dismissed) {
                dismissed = true
                Log.d("Spotlight", "Spotlight clicked")
                Logger.log("dismissed", "sp outSide Clicked")
                spotlightView.dismiss()
                // Passing null as the widget id makes the dismiss event fall back to the nudge's
                // own "id".
                sendDismissEvent(nudgeObject.toString(), null)

                val fullScreenViewGroup = activity.window?.decorView as? ViewGroup
                // Removes the overlay only if it is still attached to the decor view it was added
                // to.
                if (spotlightView.parent == fullScreenViewGroup) {
                    Log.d("Spotlight", "Removing spotlight view from decorView")
                    fullScreenViewGroup?.removeView(spotlightView) // Remove the overlay view from the full-screen view group
                }

                // The arrow popup is dismissed only when the main popup was created.
                if (isShowing()) {
                    popupWindow.dismiss()
                    if (this::dimPopupWindow.isInitialized) dimPopupWindow.dismiss()
                }
            }


    }


    /**
     * Only a transition to true closes the spotlight. false is ignored.
     */
    private fun onFullScreenVisibilityChanged(visible: Boolean) {
        Log.d("FullScreenObserver", "Visibility changed: $visible")
        if(visible){
            spotlightView.callOnClick()
        }
    }

    /**
     * Sends the dismiss analytics event and a DISMISSED response, using the same payload shape as
     * the open path in showSpotlight.
     */
    private fun sendDismissEvent(data: String, widgetId: String?) {
        val analyticsParamsMap = hashMapOf(
            "CAMPAIGN_ID" to NudgeFlowController.flowState.triggerName,
            "CAMPAIGN_NAME" to NudgeFlowController.flowState.title,
            "DISPLAY_ID" to (JsonUtils.getString("id", JSONObject(data.toString())) ?: ""),
            "DISPLAY_NAME" to (JsonUtils.getObject("props", JSONObject(data.toString()))?.let { JsonUtils.getString("name", it) } ?: ""),
            "DISPLAY_TYPE" to "SPOTLIGHT"
        )

        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, analyticsParamsMap))

        val responseArray= JSONArray()
        val widgetParams = hashMapOf<String, Any?>(
            "root_id" to NudgeFlowController.flowState.screenId,
            "component_id" to NudgeFlowController.flowState.screenId,
        )
        if (NudgeFlowController.flowState.variantId != null) {
            widgetParams["variant_id"] = NudgeFlowController.flowState.variantId!!
        }
        // The widget id comes from the given id, then the nudge's "id", then "".
        widgetParams["widget_id"] = (widgetId?: (JsonUtils.getString("id", JSONObject(data)) ?: ""))
        widgetParams["answers"] = JSONArray()
        widgetParams["action"] = ACTIONS.DISMISSED.value
        val widgetObject = JSONObject()
        for ((key, value) in widgetParams) {
            if (value is List<*>) {
                widgetObject.put(key, JSONArray(value))
            } else {
                widgetObject.put(key, value)
            }
        }
        responseArray.put(widgetObject)
        // The response result is ignored. Both callbacks do nothing.
        NudgeCentralRepository.requireInstance()?.submitResponse(NudgeFlowController.flowState.triggerName, responseArray,object : ResponseHandler {


            override fun onSuccess(response: Response?) {
            }

            override fun onFailure(error: String) {
            }
        })
    }


    /**
     * Records a CTA_CLICKED response for the clicked element. Unlike the dismiss path, it sends no
     * analytics callback event.
     */
    private fun sendCtaClickEvent( widgetId: String?) {
        val responseArray= JSONArray()
        val widgetParams = hashMapOf<String, Any?>(
            "root_id" to NudgeFlowController.flowState.screenId,
            "component_id" to NudgeFlowController.flowState.screenId,
        )
        if (NudgeFlowController.flowState.variantId != null) {
            widgetParams["variant_id"] = NudgeFlowController.flowState.variantId!!
        }
        // org.json's put removes the key for a null value, so a null widgetId leaves "widget_id"
        // out of the payload.
        widgetParams["widget_id"] = (widgetId)
        widgetParams["answers"] = JSONArray()
        widgetParams["action"] = ACTIONS.CTA_CLICKED.value
        val widgetObject = JSONObject()
        for ((key, value) in widgetParams) {
            if (value is List<*>) {
                widgetObject.put(key, JSONArray(value))
            } else {
                widgetObject.put(key, value)
            }
        }
        responseArray.put(widgetObject)
        NudgeCentralRepository.requireInstance()?.submitResponse(NudgeFlowController.flowState.triggerName, responseArray,SilentResponseHandler())
    }

    /**
     * Runs the action for a clicked content element, then performs the same teardown as
     * onSpotlightClicked, except that it removes the overlay from rootLayout, the decor view where
     * it was added. An unrecognised clicktype does nothing. Any exception is caught and printed.
     */
    fun handleButtonClick( clicktype: String, buttonId: String, target: String, rootLayout: ViewGroup) {
        try {
            when (clicktype) {
                "EXTERNAL_URL", "DEEP_LINK" -> {
                    val data = nudgeObject.toString()
                    sendCtaClickEvent(buttonId)
                    // The CTA response is sent before navigation, and teardown happens after it.
                    NavigationUtils.openUrl(target, clicktype)
                    if (!dismissed) {
                        dismissed = true
                        spotlightView.dismiss()

                        rootLayout.removeView(spotlightView) // Remove the overlay view from the full-screen view group
                        if (isShowing()) {
                            popupWindow.dismiss()
                            if (this::dimPopupWindow.isInitialized) dimPopupWindow.dismiss()
                        }
                    }
                }

                "CB" -> {
                    val data = nudgeObject.toString()
                    // "CB" only records the CTA click before tearing down.
                    sendCtaClickEvent(buttonId)
                    if (!dismissed) {
                        dismissed = true
                        spotlightView.dismiss()

                        rootLayout.removeView(spotlightView) // Remove the overlay view from the full-screen view group

                        if (isShowing()) {
                            popupWindow.dismiss()
                            if (this::dimPopupWindow.isInitialized) dimPopupWindow.dismiss()
                        }
                    }
                }

                "CLOSE" -> {
                    val data = nudgeObject.toString()
                    // The dismiss event uses the clicked element's id as widget_id. It is sent
                    // before the dismissed check, so it goes out on every call.
                    sendDismissEvent(data, buttonId)
                    if (!dismissed) {
                        dismissed = true

                        spotlightView.dismiss()

                        rootLayout.removeView(spotlightView) // Remove the overlay view from the full-screen view group
                        if (isShowing()) {
                            popupWindow.dismiss()
                            if (this::dimPopupWindow.isInitialized) dimPopupWindow.dismiss()
                        }
                    }
                }


                "EVENT" -> {

                                val data = nudgeObject.toString()
                                sendCtaClickEvent(buttonId)
                                // target is passed to NavigationUtils.trackEvent here instead of
                                // being opened as a URL.
                                NavigationUtils.trackEvent(target)
                                if (!dismissed) {
                                    dismissed = true
                                    spotlightView.dismiss()

                                    rootLayout.removeView(spotlightView) // Remove the overlay view from the full-screen view group
                                    if (isShowing()) {
                                        popupWindow.dismiss()
                                        if (this::dimPopupWindow.isInitialized) dimPopupWindow.dismiss()
                                    }
                                }

                            }

            "NEXT_NUDGE" -> {
                        val data = nudgeObject.toString()
                sendCtaClickEvent(buttonId)
                // The next-nudge event is dispatched only when the current index is not the last
                // one. The spotlight is torn down either way.
                if (NudgeFlowController.flowState.currentIndex != NudgeFlowController.flowState.nudges.size - 1) {
                    Logger.log("here","Button Clicked")
                    NudgeGlobalCallbackManager.dispatchEvent(
                        NudgeNudgesCallback(
                            "NEXT_NUDGE",
                            null
                        )
                    )
                }
                if (!dismissed) {
                    dismissed = true

                    spotlightView.dismiss()
                    rootLayout.removeView(spotlightView) // Remove the overlay view from the full-screen view group

                    if (isShowing()) {
                        popupWindow.dismiss()
                        if (this::dimPopupWindow.isInitialized) dimPopupWindow.dismiss()
                    }
                }
            }
        }
    } catch(e:Exception){
        // Exceptions from any branch, including navigation and the response calls, stop at this
        // catch and are printed.
        e.printStackTrace()
    }
    }
}
