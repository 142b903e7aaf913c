/*
 * Shows a coachmark over an activity. It has three parts: a full-window view that draws
 * translucent rings around a target and leaves a circle over the target clear, an optional
 * rectangular overlay with a cutout, and a popup whose content is rendered from the nudge JSON.
 * The constructor reads the touch flags from the props object and schedules show() on the main
 * thread. show() reports an open event, builds the views and adds them to the decor view, renders
 * the content with click handlers, and registers the outside-click listener and the full-screen
 * observer. Each dismissal path (outside tap, target tap, full-screen visibility, CTA handling,
 * target detachment) runs dispose() and removes the same views.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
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
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.lifecycle.Observer

import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ResponseHandler

import kotlin.jvm.internal.Ref
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * When targetView is given, show() uses it in place of looking up targetViewId. A non-null
 * targetRect supplies both the overlay cutout and the highlight bounds, in place of the measured
 * view position.
 */
class CoachmarkNudge(
private val activity: Activity, // Target activity to show coachmark
private val targetViewId: Int,  // ID of the target view
internal val nudgeObject: JSONObject, // Custom nudge properties
private val targetView: View? = null, // Target view whose detachment dismisses the coachmark
internal val targetRect: RectF? = null, // Custom target rect
private val useCustomRect: Boolean = false // Toggle for custom rect usage
) {

    /**
     * Assigned at the end of show(). isPopupShowing() tests only this reference for null, so it
     * reports true from that point on.
     */
    internal var popupWindow: PopupWindow? = null
    /**
     * Assigned in show(). The overlay is added to the window only when bgOverlay is true, so the
     * removal code checks for it before removing it.
     */
    internal lateinit var overlayView: OverlayView
    internal lateinit var coachmarkView: CoachmarkView

    /**
     * Loaded once at construction and started on the content layout just before the popup is
     * shown.
     */
    private val popOutAnimation: Animation =
        AnimationUtils.loadAnimation(activity, R.anim.popout_animation)

    /**
     * These three flags are written only in init and read by CoachmarkView.onTouchEvent and the
     * overlay callback. dismissOutside and interactiveTarget become false when props or the key is
     * missing. dismissTarget keeps its false default unless the key is present.
     */
    var dismissOutside: Boolean? = true
        private set
    var interactiveTarget: Boolean? = false
        private set
    var dismissTarget: Boolean? = false
        private set
    /**
     * The first outside click or handled CTA sets this flag. Later clicks return early, so
     * teardown runs once per click path.
     */
    private var isDismissed: Boolean = false

    /**
     * Registered on targetView in init and removed in dispose(). When the target leaves its
     * window, the coachmark is torn down without any user input.
     */
    val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            Logger.log("TARGET VIEW","View Detached")
            Logger.log("TARGET VIEW","View Detached")
            // The work immediately switches to Main because views and the popup may only be
            // removed on the UI thread.
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main){
                    try {

                        val displayRelatedData = hashMapOf<String, Any?>()
                        val nudgeList = NudgeFlowController.nudges
                        displayRelatedData["campaign_id"] = NudgeFlowController.flowState.triggerName
                        // This dispatch uses the lowercase campaign_id key. trackDismiss below
                        // dispatches a second NUDGE_EXPERIENCE_DISMISS with uppercase keys, so
                        // listeners receive two dismiss events on this path.
                        NudgeGlobalCallbackManager.dispatchEvent(
                            NudgeUICallback(
                                NCM.NUDGE_EXPERIENCE_DISMISS.name,
                                displayRelatedData
                            )
                        )

                        try{
                            val data = nudgeObject.toString()
                            // Unregistering here and clearing inAppNudgesFlow stops a later
                            // full-screen change from trying to click a coachmark that has been
                            // removed.
                            NudgeSessionData.isFullScreenVisible.removeObserver(fullScreenObserver)
                            NudgeSessionData.inAppNudgesFlow = false
                            trackDismiss(data, null)
                            Logger.log("dismissed", "sp outSide Clicked")
                            // If the decor view is not a ViewGroup, the coroutine returns here.
                            // Tracking has already been sent, but the views and the popup stay as
                            // they are.
                            var rootLayout = activity.window.decorView as? ViewGroup ?: return@withContext


                            // dispose() clears targetCenter so the rings stop drawing, and it
                            // detaches this listener before the view is removed.
                            coachmarkView.dispose()
                            rootLayout.removeView(coachmarkView)
                            // Check if overlayView is a child of rootLayout
                                try {
                                    // Here the overlay is removed whatever dismissOutside and
                                    // bgOverlay were. indexOfChild makes this a
                                    // no-op if the overlay was never added.
                                    if (::overlayView.isInitialized) {
                                        if (overlayView != null) {
                                            if (rootLayout.indexOfChild(overlayView) != -1) {
                                                rootLayout.removeView(overlayView)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            Logger.log("Touch Event", "coachmarkView click called4")
                            try {
                                // The popup is dismissed last, after both full-window views are
                                // gone.
                                if (isPopupShowing()) {
                                    Logger.log("Touch Event", "coachmarkView click called5")
                                    popupWindow?.dismiss()
                                }
                            } catch (e: Exception) {
                                Logger.log("Touch Event", "coachmarkView click called6 ${e.message}")
                            }
                        }catch (e:Exception){
                            Logger.log("CoachmarkManager", "Attempting to show popupWindow2 $e")
                        }




                    } catch (e: Exception) {
                        Logger.log("CoachmarkManager", "Attempting to show popupWindow $e")
                    }

                }
            }
        }
    }

    /**
     * When another full-screen experience becomes visible, this performs a click on coachmarkView.
     * That runs outsideClickListener and dismisses the coachmark. The observer is registered only
     * at the end of show().
     */
    private val fullScreenObserver = Observer<Boolean> { visible ->
        Log.d("FullScreenObserver", "Visibility changed: $visible")
        if (visible){
            coachmarkView.callOnClick()
        }
    }

    /**
     * show() is launched on Dispatchers.Main rather than called directly. It therefore runs after
     * the rest of init, so the flags below are already set when touches are first handled.
     */
    init {
        CoroutineScope(Dispatchers.Main).launch {
            show()
        }
        isDismissed = false
        // The comparison with true maps both a missing props object and a missing key to false.
        dismissOutside =
            JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getBoolean("dismissOutside", it) } == true
        interactiveTarget =
            JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getBoolean("interactiveTarget", it) } == true
        // The second let assigns only when getBoolean returns non-null, so an absent key leaves
        // the default false.
        JsonUtils.getObject("props", nudgeObject)?.let { JsonUtils.getBoolean("dismissTarget", it) }?.let { dismissTarget = it }
        // With no targetView, show() falls back to findViewById, and target detachment then never
        // triggers a dismissal.
        targetView?.addOnAttachStateChangeListener(attachStateListener)
    }

    /**
     * Steps in order: report the open event and OPENED response, measure the target, build the
     * overlay and coachmark views, add them to the decor view, style the content layout, launch
     * content rendering, show the popup, then wire the click listener and observer.
     */
    fun show() {
        NudgeSessionData.inAppNudgesFlow = true
        val data = nudgeObject.toString()
        val displayRelatedData = hashMapOf<String, Any?>()
        val nudgeList = NudgeFlowController.nudges
        // The open event uses uppercase keys, the same keys as trackDismiss.
        displayRelatedData["CAMPAIGN_ID"] = NudgeFlowController.flowState.triggerName
        displayRelatedData["CAMPAIGN_NAME"] = NudgeFlowController.flowState.title
        displayRelatedData["DISPLAY_ID"] = JsonUtils.getString("id", JSONObject(data) )?:""
        displayRelatedData["DISPLAY_NAME"] = JsonUtils.getObject("props",JSONObject(data) )?.let { JsonUtils.getString("name", it) }?:""
        displayRelatedData["DISPLAY_TYPE"] = "COACHMARK"
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name,displayRelatedData))

        // The submission is a one-element array holding a single widget record with the OPENED
        // action.
        val requestBody = JSONArray()
        val widget = hashMapOf<String, Any?>()
        widget["root_id"] = NudgeFlowController.flowState.screenId
        widget["component_id"] = NudgeFlowController.flowState.screenId
        NudgeFlowController.flowState.variantId?.let {
            widget["variant_id"] = it
        }
        // The nudge JSON must have an id. The non-null assertion throws if getString returns null.
        widget["widget_id"] = JsonUtils.getString("id", JSONObject(data) )!!
        widget["answers"] =  JSONArray()
        widget["action"] = ACTIONS.OPENED.value
        val json = JSONObject()
        // Only List values are wrapped. answers is already a JSONArray and is put as it is.
        widget.forEach { (key, value) ->
            if (value is List<*>) {
                val jsonArray = JSONArray(value)
                json.put(key, jsonArray)
            } else {
                json.put(key, value)
            }
        }
        requestBody.put(json)
        // If requireInstance() yields null, the safe call skips the submission and show()
        // continues.
        NudgeCentralRepository.requireInstance()?.submitResponse(NudgeFlowController.flowState.triggerName, requestBody, SilentResponseCallback())

        // The given target, else the view with targetViewId (a tagged view has no id)
        val targetView = this.targetView ?: activity.findViewById<View>(targetViewId)!!

        // getLocationOnScreen gives the view's top-left pixel on the screen, including the status
        // bar area.
        val location = IntArray(2)
        targetView.getLocationOnScreen(location)
        val rect = Rect()
        Log.d("checking","location ${location[0]},${location[1]}")
        // The top of the visible display frame is taken as the status bar height.
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        val statusBarHeight = rect.top
        var actionBarHeight = 0
        // Only a native action bar adds to the offset. With none, actionBarHeight stays 0.
        if(activity.actionBar != null){
            actionBarHeight = activity.actionBar!!.height
        }
        Logger.log("actionBarHeight","actionbarHeight $actionBarHeight")

        // Adjust for status bar and action bar heights
        val totalOffset = statusBarHeight + actionBarHeight

        // When targetRect is set, the offset is subtracted from the view coordinates. Otherwise
        // raw screen coordinates are used. For example, a 200x80 view at (100,400) gives
        // Rect(100,400,300,480) in the second case.
        val viewRect = if(targetRect != null){
            Rect(
                location[0],
                location[1] - totalOffset,
                location[0] + targetView.width,
                location[1] + targetView.height - totalOffset
            )
        }else{
            Rect(
                location[0],
                location[1] -  0,
                location[0] + targetView.width,
                location[1] + targetView.height - 0
            )
        }

        // The cutout is the custom rect truncated to ints when one is given, else the measured
        // view rect. viewRect therefore matters only in the else case.
        val overlayTest = if(targetRect!= null){
            Rect(
                targetRect.left.toInt(),
                targetRect.top.toInt(),
                targetRect.right.toInt(),
                targetRect.bottom.toInt()
            )
        }else{
            viewRect
        }


        // Defaults: opacity 0, which draws the overlay fully transparent, color black, and no
        // overlay added.
        var overlayOpacity = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getInt("overlayOpacity",it) }?:0
        var overlayColor = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getString("overlayColor",it) }?:"#000000"
        var hasOverlay = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getBoolean("bgOverlay",it) }?:false
        // Initialize and add views
        overlayView = OverlayView(NudgeSessionData.context!!,overlayTest,overlayColor,overlayOpacity){
            // The callback is posted so the click runs after the current touch dispatch finishes.
            // It dismisses only when dismissTarget is true.
            coachmarkView.post {
                if(dismissTarget == true){
                    Log.d("Touch Event", "Overlay Clicked")
                    coachmarkView.callOnClick()
                    Logger.log("dismissed","target Clicked")
                }
            }
        }

        // Sized to fill its parent. updateTarget fills targetBounds, targetCenter and circleRadius
        // before the view is first drawn.
        coachmarkView = CoachmarkView(NudgeSessionData.context!!).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            updateTarget(targetView, targetRect)
        }
        // Posting delays the click until onTouchEvent has returned, so the view is never removed
        // during its own touch handling.
        coachmarkView.dismissFunction = {
            coachmarkView.post { coachmarkView.callOnClick() }
        }

        // Returning here leaves both views unattached, with no popup and no click listener set.
        val rootLayout = activity.window?.decorView as? ViewGroup ?: return

        // The overlay is added before coachmarkView, so coachmarkView sits on top and sees touches
        // first. The overlay only receives a touch that coachmarkView declines, which happens when
        // interactiveTarget is true and the touch is inside the target.
        if (hasOverlay) {
            rootLayout.addView(overlayView)
        }
        rootLayout.addView(coachmarkView)

        // Prepare content layout
        val containerContent = LinearLayout(NudgeSessionData.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val content = LinearLayout(NudgeSessionData.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // orientation is required: the non-null assertion throws if props or the key is missing.
        // Any value other than "vertical" gives a horizontal layout.
        val type = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getString("orientation",it) }!!
        if (type == "vertical") {
            content.orientation = LinearLayout.VERTICAL
        } else {
            content.orientation = LinearLayout.HORIZONTAL
        }

        // Each side defaults to 0 when props, padding or the side key is missing.
        val left = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getObject("padding",it) }?.let { JsonUtils.getInt("left",it) }?:0
        val top = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getObject("padding",it) }?.let { JsonUtils.getInt("top",it) }?:0
        val right = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getObject("padding",it) }?.let { JsonUtils.getInt("right",it) }?:0
        val bottom = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getObject("padding",it) }?.let { JsonUtils.getInt("bottom",it) }?:0

        // Vertical padding uses the height scale and horizontal padding the width scale. For
        // example, top 10 with nudgesheightScale 2.5 gives 25 px.
        val paddingTop = (top * NudgeSessionData.nudgesheightScale).toInt()
        val paddingRight = (right * NudgeSessionData.nudgeswidthScale).toInt()
        val paddingBottom = (bottom * NudgeSessionData.nudgesheightScale).toInt()
        val paddingLeft = (left * NudgeSessionData.nudgeswidthScale).toInt()

        // The arguments are passed in top, bottom, left, right order, then read back by name for
        // setPadding.
        val pading = padding(paddingTop,paddingBottom,paddingLeft,paddingRight)

        content.setPadding(pading.left, pading.top, pading.right, pading.bottom)

        // Background and styling
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // roundness is used directly as pixels, without the scale factors.
            val round = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getInt("roundness",it) }?:0
            cornerRadius = round.toFloat()
        }

        Logger.log("Coachmark","object ${nudgeObject}")
        val bgOpacity = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getInt("bgOpacity",it) }?:0

        Logger.log("Coachmark","object ${nudgeObject}")
        val bgColor= JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getString("bgColor",it) }?:"#ffffff"
        // bgOpacity is a percentage mapped to 0–255 with integer division. For example, 50 gives
        // 12750 / 100 = 127, and the default 0 makes the background invisible.
        val alpha = (bgOpacity * 255 / 100)
        // parseColor throws on a malformed string. The shifts keep only the red, green and blue
        // bytes, so any alpha in bgColor is replaced by the bgOpacity value.
        val baseColor = Color.parseColor(bgColor)
        val r = (baseColor shr 16) and 0xFF
        val g = (baseColor shr 8) and 0xFF
        val b = baseColor and 0xFF
        val colorWithAlpha = Color.argb(alpha, r, g, b)
        background.setColor(colorWithAlpha)
        content.background = background

        // The overlay flag is handed to every click handler through a shared mutable holder rather
        // than as a plain Boolean copy.
        val overlayRef = Ref.BooleanRef().apply { element = hasOverlay }
        // Rendering is launched as a separate coroutine, so show() carries on and shows the popup
        // before content has been filled and added to containerContent.
        CoroutineScope(Dispatchers.Main).launch {
            val uiBuilder = KinesysUiBuilder()
            val data = nudgeObject.toString()
            val nudgeList = NudgeFlowController.nudges

            uiBuilder.render(
                data,
                NudgeSessionData.context!!,
                content,
                null,
                null,
                null,
                ButtonClickHandler(this@CoachmarkNudge, rootLayout, overlayRef),
                TextClickHandler(this@CoachmarkNudge, rootLayout, overlayRef),
                ImageClickHandler(this@CoachmarkNudge, rootLayout, overlayRef),
                ContainerClickHandler(this@CoachmarkNudge, rootLayout, overlayRef),
                GenericIdClickHandler(this@CoachmarkNudge, rootLayout, overlayRef),
                SwipeClickHandler(this@CoachmarkNudge, rootLayout, overlayRef),
                null,
                isSideLoaded = true,
                _rootId =   NudgeFlowController.flowState.screenId,
                _rootName = NudgeFlowController.flowState.rootName,
                _taskId = NudgeFlowController.flowState.triggerName,
                _taskName = NudgeFlowController.flowState.title,
                payload = NudgeFlowController.flowState.fwiData,
                rootJson = NudgeFlowController.flowState.rootNudge
            )

            containerContent.addView(content)
        }

        // The listener is attached to content and fires on each global layout pass, including the
        // one after rendered content arrives.
        content.viewTreeObserver.addOnGlobalLayoutListener(
            GlobalLayoutPositioner(content, this, targetView)
        )

        // Show tooltip popup
        content.startAnimation(popOutAnimation)
        // The popup is transparent, not focusable and not outside-touchable, so touches around it
        // go to the windows beneath.
        val popupWindow = PopupWindow(
            containerContent,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = false
            isFocusable = false



        }
        Logger.log("CoachmarkManager", "Attempting to show popupWindow ")
        // Gravity.NO_GRAVITY with offsets 0,0 places the popup at the window origin.
        popupWindow.showAtLocation(containerContent, Gravity.NO_GRAVITY, 0, 0)
        this.popupWindow = popupWindow

        // Runs only through callOnClick: from dismissFunction, the overlay callback or
        // fullScreenObserver. The order is: dismiss event, trackDismiss, dispose, overlay removal
        // when present, coachmark removal, popup dismissal.
        val outsideClickListener = View.OnClickListener {
            if (isDismissed) return@OnClickListener
            isDismissed = true

                try {
                    Logger.log("Touch Event", "coachmarkView click called")
                    val displayRelatedData = hashMapOf<String, Any?>()
                    val nudgeList = NudgeFlowController.nudges
                    displayRelatedData["campaign_id"] = NudgeFlowController.flowState.triggerName
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name,displayRelatedData))
                    trackDismiss(nudgeObject.toString(),null)
                    Logger.log("dismissed","sp outSide Clicked")
                    coachmarkView.dispose()
                        Logger.log("Touch Event", "coachmarkView click called2")
                        Logger.log("Touch Event", "coachmarkView click called3")
                    // This check uses hasOverlay captured when show() ran, not the shared holder
                    // given to the click handlers.
                    if (hasOverlay && overlayView != null && rootLayout != null) {
                        if (rootLayout.indexOfChild(overlayView) != -1) {
                            rootLayout.removeView(overlayView)
                        } else {
                            Logger.log("Touch Event", "overlayView is not a child of rootLayout")
                        }
                    } else {
                        Logger.log("Touch Event", "Either overlayView or rootLayout is null")
                    }
                    rootLayout.removeView(coachmarkView)
                    Logger.log("Touch Event", "coachmarkView click called4")
                    try {
                        if (isPopupShowing()) {
                            Logger.log("Touch Event", "coachmarkView click called5")
                            this.popupWindow?.dismiss()
                        }
                    } catch (e: Exception) {
                        Logger.log("Touch Event", "coachmarkView click called6 ${e.message}")
                    }
                } catch (e: Exception) {
                    Logger.log("Touch Event", "coachmarkView click called ${e.message}")
                }

        }

        // CoachmarkView.onTouchEvent never calls super.onTouchEvent, so a real tap never triggers
        // this listener directly. Only callOnClick reaches it.
        coachmarkView.setOnClickListener(outsideClickListener)
        // observeForever is not tied to a lifecycle, so the observer stays registered until
        // dispose() or the detach handler removes it.
        NudgeSessionData.isFullScreenVisible.observeForever(fullScreenObserver)
    }

     /**
      * clicktype selects the action. An unknown value does nothing. In every branch tracking and
      * any navigation happen before the isDismissed check, so they still run when the coachmark is
      * already gone. Only the teardown is skipped.
      */
     fun handleClick(clicktype:String,buttonId:String , target:String, rootLayout: ViewGroup, bgOverlay: Boolean,overlayView:OverlayView) {
        when(clicktype){
            "CB"->{
                // CB records a CTA click and then dismisses, without navigating.
                val string = nudgeObject.toString()
                trackCtaClick(buttonId)
                if (isDismissed) return
                isDismissed = true
                coachmarkView.dispose()
                rootLayout.removeView(coachmarkView)
                if (bgOverlay) {
                    // The overlay passed in is removed only when the caller reports that it was
                    // added.
                    rootLayout.removeView(overlayView)
                }
                if (isPopupShowing()) {
                    popupWindow?.dismiss()
                }
            }
            "CLOSE"->{
                val string = nudgeObject.toString()
                // Passing buttonId makes the DISMISSED record's widget_id the close button's id
                // rather than the nudge id.
                trackDismiss(string,buttonId)
                if (isDismissed) return
                isDismissed = true
                coachmarkView.dispose()
                rootLayout.removeView(coachmarkView)
                if (bgOverlay) {
                    rootLayout.removeView(overlayView)
                }
                if (isPopupShowing()) {
                    popupWindow?.dismiss()
                }
            }
            "EXTERNAL_URL","DEEP_LINK"->{
                val string = nudgeObject.toString()
                trackCtaClick(buttonId)
                // The URL or deep link is opened before the coachmark views are torn down.
                NavigationUtils.openUrl(target,clicktype)
                if (isDismissed) return
                isDismissed = true
                coachmarkView.dispose()
                rootLayout.removeView(coachmarkView)
                if (bgOverlay) {
                    rootLayout.removeView(overlayView)
                }
                if (isPopupShowing()) {
                    popupWindow?.dismiss()
                }
            }

            "EVENT"->{
                val string = nudgeObject.toString()
                trackCtaClick(buttonId)
                // target is passed to trackEvent as the event to record before dismissing.
                NavigationUtils.trackEvent(target)
                if (isDismissed) return
                isDismissed = true
                coachmarkView.dispose()
                rootLayout.removeView(coachmarkView)
                if (bgOverlay) {
                    rootLayout.removeView(overlayView)
                }
                if (isPopupShowing()) {
                    popupWindow?.dismiss()
                }
            }

            "NEXT_NUDGE"->{
                val string = nudgeObject.toString()
                trackCtaClick(buttonId)
                // The next-nudge event is dispatched only when the current index is not the last
                // one. With 3 nudges, index 2 dispatches nothing but still dismisses, while index
                // 0 dispatches.
                if(NudgeFlowController.flowState.currentIndex != NudgeFlowController.flowState.nudges.size-1){
                    Logger.log("here","Button Clicked")
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeNudgesCallback(clicktype,null))
                }
                if (isDismissed) return
                isDismissed = true
                coachmarkView.dispose()
                rootLayout.removeView(coachmarkView)
                if (bgOverlay) {
                    rootLayout.removeView(overlayView)
                }
                if (isPopupShowing()) {
                    popupWindow?.dismiss()
                }
            }


        }
    }

    /**
     * Submits one CTA_CLICKED record in the same format as the OPENED record, with the button id
     * as widget_id.
     */
    private fun trackCtaClick(buttonId: String) {
        val requestBody = JSONArray()
        val widget = hashMapOf<String, Any?>()
        widget["root_id"] = NudgeFlowController.flowState.screenId
        widget["component_id"] = NudgeFlowController.flowState.screenId
        widget["widget_id"] = buttonId
        NudgeFlowController.flowState.variantId?.let {
            widget["variant_id"] = it
        }
        widget["answers"] = JSONArray()
        widget["action"] = ACTIONS.CTA_CLICKED.value
        val json = JSONObject()
        widget.forEach { (key, value) ->
            if (value is List<*>) {
                json.put(key, JSONArray(value))
            } else {
                json.put(key, value)
            }
        }
        requestBody.put(json)
        NudgeCentralRepository.requireInstance()?.submitResponse(NudgeFlowController.flowState.triggerName, requestBody, SilentResponseCallback())
    }

    /**
     * Sends a dismiss UI event with uppercase keys, then a DISMISSED record. widget_id is buttonId
     * when given, else the nudge id, else an empty string. The submission callbacks ignore both
     * outcomes.
     */
    private fun trackDismiss(data: String, buttonId: String?) {
        val displayRelatedData = hashMapOf<String, Any?>()
        displayRelatedData["CAMPAIGN_ID"] = NudgeFlowController.flowState.triggerName
        displayRelatedData["CAMPAIGN_NAME"] = NudgeFlowController.flowState.title
        displayRelatedData["DISPLAY_ID"] = JsonUtils.getString("id", JSONObject(data)) ?: ""
        displayRelatedData["DISPLAY_NAME"] = JsonUtils.getObject("props", JSONObject(data))?.let { JsonUtils.getString("name", it) } ?: ""
        displayRelatedData["DISPLAY_TYPE"] = "COACHMARK"
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, displayRelatedData))

        val requestBody = JSONArray()
        val widget = hashMapOf<String, Any?>()
        widget["root_id"] = NudgeFlowController.flowState.screenId
        widget["component_id"] = NudgeFlowController.flowState.screenId
        NudgeFlowController.flowState.variantId?.let {
            widget["variant_id"] = it
        }
        widget["widget_id"] = buttonId ?: (JsonUtils.getString("id", JSONObject(data)) ?: "")
        widget["answers"] = JSONArray()
        widget["action"] = ACTIONS.DISMISSED.value
        val json = JSONObject()
        widget.forEach { (key, value) ->
            if (value is List<*>) {
                json.put(key, JSONArray(value))
            } else {
                json.put(key, value)
            }
        }
        requestBody.put(json)
        NudgeCentralRepository.requireInstance()?.submitResponse(
            NudgeFlowController.flowState.triggerName,
            requestBody,
            object : ResponseHandler {
                override fun onFailure(error: String) {
                }

                override fun onSuccess(response: Response?) {
                }
            }
        )
    }

    /**
     * Being an inner class lets this view read nudgeObject, activity, the touch flags and
     * fullScreenObserver from the enclosing coachmark.
     */
    inner class CoachmarkView(context: Context) : View(context) {
        /**
         * While this is null, onDraw draws nothing. dispose() sets it to null to clear the rings.
         */
        var targetCenter: PointF? = null

        var targetBounds: RectF? = null
        /**
         * Half the larger side of the target, set by updateTarget. It also decides the clear
         * circle and the minimum ring size.
         */
        var circleRadius: Float = 0f
        private val paint = Paint()
        private val animationDuration = 300L
        /**
         * Starts as a no-op. show() replaces it with a posted click that runs the outside-click
         * teardown.
         */
        var dismissFunction : () -> Unit = {}
        init {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 50f
                textAlign = Paint.Align.CENTER
            }
            val path = Path()
            // The animator starts at construction, before the view is attached.
            animateBackground()
        }

        /**
         * bgOpacity is mapped to 0–255 as the end value; for example, 100 gives 255. The view is
         * invalidated on every frame for 300 ms, so onDraw reruns throughout.
         */
        fun animateBackground() {
            var bgOpacity = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getInt("bgOpacity",it) }?:0

            val colorAnimator = ValueAnimator.ofInt(0, (bgOpacity * 255 / 100))
                .apply {
                    duration = animationDuration
                    addUpdateListener { animation ->
                        val alpha = animation.animatedValue as Int
                        invalidate()
                    }
                }
            colorAnimator.start()
        }

        /**
         * Sets targetBounds, targetCenter and circleRadius from either the view's on-screen
         * position or the custom rect. For example, a 200x80 view at (100,400) gives bounds
         * (100,400,300,480), center (200,440), size 200 and radius 100.
         */
        fun updateTarget(targetView: View, customRect: RectF?) {
            Logger.log("Custom Rect",customRect.toString())
            customRect?.let { Logger.log("Custom Rect", it.top.toString()) }
            val size: Float

            if (customRect == null) {
                val location = IntArray(2)
                targetView.getLocationOnScreen(location)
                val x = location[0]
                val y = location[1]

                val rect = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                val statusBarHeight = rect.top

                var actionBarHeight = 0f

                // Get the ActionBar height (if it's a native Android ActionBar)
                activity.actionBar?.let { bar ->
                    actionBarHeight = bar.height.toFloat()
                }

                // The top position is the raw on-screen y coordinate
                val top = y
                // These are raw screen coordinates. They match the view's own coordinates when the
                // view's top-left is at the screen origin.
                targetBounds = RectF(x.toFloat(), y.toFloat(), (x + targetView.width).toFloat(), (y + targetView.height).toFloat())
                val left = x.toFloat()
                targetCenter = PointF(left + targetView.width / 2f, top + targetView.height / 2f)
                size = max(targetView.width, targetView.height).toFloat()
            } else {
                val left = customRect.left
                // The custom rect is used in the coordinates it was given.
                val top = customRect.top // Do not apply Y offset

                val rect = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                val statusBarHeight = rect.top
                var actionBarHeight = 0f
                activity.actionBar?.let { bar ->
                    actionBarHeight = bar.height.toFloat()
                }
                Logger.log("Custom Rect",top.toString())


                var bottom = customRect.bottom
                if(NudgeSessionData.platformEnum == 3 || useCustomRect){
                    bottom = customRect.bottom
                }
                targetBounds = RectF(left, top, customRect.right, bottom)
                targetCenter = PointF(left + (customRect.right - customRect.left) / 2f, (top + bottom) / 2f)
                // size is the larger side of the custom rect, as in the view branch.
                size = maxOf(customRect.right - customRect.left, customRect.bottom - customRect.top)
            }

            circleRadius = size / 2f

            invalidate()
        }

        // Removes the highlight circle and detaches the observers.
        fun dispose() {
            // Called first on every teardown path, before the view is removed from its parent.
            NudgeSessionData.isFullScreenVisible.removeObserver(fullScreenObserver)
            NudgeSessionData.inAppNudgesFlow = false
            targetCenter = null
            targetView?.removeOnAttachStateChangeListener(attachStateListener)
            invalidate()
        }
        /**
         * The props are re-read on every draw. The ring color comes from coachColor and the ring
         * size from coachRadius scaled by width.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            val bgOpacity = JsonUtils.getObject("props", nudgeObject)
                ?.let { JsonUtils.getInt("overlayOpacity", it) } ?: 0

            val bgColor = JsonUtils.getObject("props", nudgeObject)
                ?.let { JsonUtils.getString("coachColor", it) } ?: "#00000000"


            // The default "#00000000" parses to (0,0,0). Only the first three hex pairs are read,
            // so a string in alpha-first form is read shifted.
            val rgbTriple = parseRgbTriple(bgColor)
            val max = JsonUtils.getObject("props",nudgeObject)?.let { JsonUtils.getInt("coachRadius",it) }?:0
            Logger.log("coachRadius",max.toString())
            Logger.log("circleRadius",circleRadius.toString())
            // The scaled radius is replaced when it does not exceed circleRadius + 80. For
            // example, circleRadius 100 with coachRadius 0 gives 0 ≤ 180, so the radius becomes
            // 360. With coachRadius 150 and scale 2 it stays 300.
            var radius = (max * NudgeSessionData.nudgeswidthScale).toInt()
            Logger.log("coachRadius",radius.toString())
            if(radius<=(circleRadius + 80f)){
                radius = ((circleRadius + 80f)*2).toInt()
            }



            // A circle 20 px wider than the target radius is clipped out, so the target stays
            // clear of the rings.
            targetCenter?.let { center ->
                val path = Path().apply {
                    addCircle(
                        center.x,
                        center.y,
                        circleRadius + 20f,
                        Path.Direction.CCW
                    )
                }
                val checkpoint = canvas.save()
                canvas.clipPath(path, Region.Op.DIFFERENCE)

                val maxRadius = radius
                // Three rings: the base radius, then 40% and 80% larger
                val radius1 = maxRadius.toFloat()
                // With a base radius of 360, the rings have radii 360, 504 and 648. They are drawn
                // in that order and overlap, so their alphas stack nearest the target.
                val radius2 = radius + (maxRadius * 0.4).toFloat()
                val radius3 = radius + (maxRadius * 0.8).toFloat()
                // Alpha values in percent (80%, 40%, 30%), scaled to 0-255 below
                val alphaValues = intArrayOf(80, 40, 30)

                // Draw each circle with its specific alpha value
                val circles = listOf(radius1, radius2, radius3)
                for (i in circles.indices) {
                    // Convert percentage alpha to 0-255 scale
                    val alphaFraction = (alphaValues[i] * 255) / 100
                    paint.apply {
                        color = Color.argb(alphaFraction,rgbTriple.first,rgbTriple.second,rgbTriple.third)
                    }
                    canvas.drawCircle(center.x, center.y, circles[i], paint)
                }

                // The saved count is restored so the clip does not carry over to later drawing on
                // this canvas.
                canvas.restoreToCount(checkpoint)
            }

        }

        /**
         * This runs for every motion event, so one tap can call dismissFunction on both down and
         * up. isDismissed makes the second call a no-op. The event coordinates are view-local and
         * are compared directly with targetBounds.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x.toInt()
            val y = event.y.toInt()
            Log.d("Touch Event", "Touch event detected x:${event.x} y:${event.y}")
            Log.d("Touch Event", "Touch event detected target x:${targetBounds?.left} y:${targetBounds?.top}")
            if (targetBounds?.contains(x.toFloat(), y.toFloat()) == true) {

                // Inside the target, the view dismisses when dismissTarget is set, or when outside
                // dismissal is on and the target is not interactive.
                if(dismissTarget == true || (dismissOutside == true && interactiveTarget==false)){
                    dismissFunction()
                }
                if(interactiveTarget == true){
                    // Returning false lets the touch reach the overlay and the app views beneath,
                    // so an interactive target can be tapped.
                    return false
                }
                return true
            } else {
                Log.d("Touch Event", "Touch event Outside targ 1")
                if (dismissOutside == true){
                    dismissFunction()
                }
                // Touches outside the target are always consumed, so nothing beneath receives them
                // while the coachmark is shown.
                return true
            }
        }
    }

    fun isPopupShowing(): Boolean {
        return popupWindow != null
    }

    /**
     * The string must have a one-character prefix and at least six hex digits. Shorter input
     * throws an index error and non-hex characters throw a NumberFormatException. For example,
     * "#FF8800" gives (255,136,0).
     */
    fun parseRgbTriple(hex: String): Triple<Int, Int, Int> {
        // Parses the first three hex channel pairs after the leading '#'
        val r = hex.substring(1, 3).toInt(16)
        val g = hex.substring(3, 5).toInt(16)
        val b = hex.substring(5, 7).toInt(16)
        return Triple(r, g, b)
    }

    /**
     * Fills its whole area with the overlay color, except targetRect, and forwards taps inside
     * that rect to a callback.
     */
    class OverlayView(
        context: Context,
        private  val targetRect: Rect,
        private val overlayColor: String,
        private val overlayOpacity: Int,
        private val dismissFunction: () -> Unit, // Lambda to handle touch events
    ) : View(context) {

        private val overlayPaint = Paint().apply {
            isAntiAlias = true
        }


        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // overlayOpacity is a percentage. For example, 60 gives 15300 / 100 = 153 alpha.
            val overlayAlpha = (overlayOpacity * 255 / 100)
            val parsedColor = Color.parseColor(overlayColor)
            val rgb = Triple(Color.red(parsedColor), Color.green(parsedColor), Color.blue(parsedColor))
            overlayPaint.color = Color.argb(overlayAlpha,rgb.first,rgb.second,rgb.third)
            canvas.save()
            // Clip rect
            Log.d("checking","With Custom Rect1 $targetRect")
            // The DIFFERENCE clip leaves targetRect unpainted, so the target shows through.
            canvas.clipRect(targetRect, Region.Op.DIFFERENCE)
            canvas.drawPaint(overlayPaint)
            canvas.restore()
        }

        /**
         * This only receives touches that coachmarkView declined, which means touches inside the
         * target while interactiveTarget is true.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x.toInt()
            val y = event.y.toInt()

            // Touches inside the target rect trigger the callback and are not consumed
            return if (targetRect.contains(x, y)) {
                Log.d("Touch Event", "1Touch event inside targetRect")
                dismissFunction()
                // Returning false passes the touch on to the app content, so the real target still
                // handles it after the callback.
                false
            } else {
                Log.d("Touch Event", "Touch event outside targetRect")
                true
            }
        }
    }

}
