/*
 * Shows one tooltip, described by a JSON object, in a PopupWindow next to an anchor view or a
 * given screen rectangle. It can add a full-screen overlay and an arrow pointing at the anchor.
 * TooltipBuilder gathers style attributes and settings, and its show() creates a TooltipPopup
 * whose init builds the content and reports it as opened. TooltipPopup.show() adds the overlay,
 * posts showPopup to the anchor and registers positionListener after a short delay. That listener
 * waits for layout, moves the window to the spot from calculatePosition, and hands off to
 * arrowLayoutListener to align the arrow. dismiss() is guarded by the dismissed flag and can be
 * reached from the anchor detaching, the full-screen flag turning true, the overlay callback or
 * onButtonClick.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeNudgesCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.nudges.utils.ArrowDrawable
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance serves one tooltip display and is created and shown by TooltipBuilder.show(). The
 * dismissed flag is never reset, so after a dismiss any later show() call still runs but showPopup
 * returns at once.
 */
class TooltipPopup(private val builder: TooltipBuilder) {
    /**
     * Set on the first dismiss() call. It makes the dismiss event, the response and the window
     * teardown happen once, even though several paths can call dismiss(). It also stops a
     * showPopup that is still pending from opening the window.
     */
    private var dismissed: Boolean = false
    /**
     * Built from the session context when the object is constructed. Its content view is assigned
     * in init, after buildContent has run.
     */
    private val popupWindow: PopupWindow = PopupWindow(NudgeSessionData.context)
    /**
     * A val with no initializer, so it is assigned once in init from builder.anchorView.
     */
    private val anchorView: View?
    private var contentLayout: LinearLayout? = null
    /**
     * The Activity's decor view, captured in show(). It is null when the session context is not an
     * Activity. The overlay is added to this view and removed from it.
     */
    private var rootView: ViewGroup? = null
    /**
     * The overlay is created in show() only when context, text and variantId are all non-null. It
     * is attached to rootView only when showOverlay is true.
     */
    private var tooltipView: OverlayView? = null
    /**
     * Closes the tooltip when the anchor is detached from its window.
     */
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            Logger.debug("TARGET VIEW", "View Detached")
            // Waits 10 ms on an IO coroutine, then calls dismiss on Main, because dismiss touches
            // views. The listener removes itself right away, so one detach starts at most one
            // deferred dismiss.
            CoroutineScope(Dispatchers.IO).launch {
                delay(10)
                CoroutineScope(Dispatchers.Main).launch {
                    dismiss()
                }
            }
            v.removeOnAttachStateChangeListener(this)
        }
    }


    /**
     * Registered with observeForever in show(), so it is not tied to any lifecycle. It has to be
     * removed by hand, which dismiss() and the failure branch of showPopup do.
     */
    private val fullScreenObserver: Observer<Boolean> = Observer { visible ->
        Log.d("FullScreenObserver", "Visibility changed: $visible")
        if (visible) {
            dismiss()
        }
    }

    /**
     * Created only when the builder enables the arrow. While it stays null, arrowLayoutListener is
     * never registered.
     */
    private var arrowView: ImageView? = null
    /**
     * Chooses the horizontal offset in calculatePosition for TOP and BOTTOM placements. It is
     * copied from the builder only when the arrow is enabled, so a tooltip without an arrow is
     * always centered on the anchor.
     */
    private var arrowGravity = Gravity.CENTER
    /**
     * The side of the anchor the tooltip sits on, resolved in init with the anchor's layout
     * direction so START and END become LEFT or RIGHT. Any value other than TOP, BOTTOM, LEFT or
     * RIGHT leaves calculatePosition at (0,0) and skips the outer padding.
     */
    private var gravity = 0
    /**
     * Gap in pixels between the anchor's edge and the tooltip, taken from builder.marginValue.
     */
    private var offset = 0f
    /**
     * Registered on contentLayout 10 ms after show() starts. It runs only on the first global
     * layout, after the content has a measured size, because calculatePosition needs that width
     * and height.
     */
    private val positionListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            Logger.debug(
                "Location 101",
                "Arrow Layout Changes ${popupWindow.width},${popupWindow.height}"
            )
            // Removing itself first makes this a one-shot, so later layout passes, such as the one
            // from popupWindow.update, do not start another repositioning.
            contentLayout!!.viewTreeObserver
                .removeOnGlobalLayoutListener(this)
            anchorView!!.viewTreeObserver
            // The arrow is aligned on the next layout pass, after the content has its final
            // bounds.
            if (arrowView != null) {
                contentLayout!!.viewTreeObserver
                    .addOnGlobalLayoutListener(arrowLayoutListener)
            }
            // The content is hidden during the 100 ms wait and the move, so it is not seen at the
            // (0,0) spot where showPopup placed the window.
            CoroutineScope(Dispatchers.Main).launch {
                popupWindow.contentView.visibility = View.INVISIBLE
                delay(100)
                val position = calculatePosition()
                Logger.debug(
                    "Location 101",
                    "Arrow Layout Changes x n y ${position.x.toInt()},${position.y.toInt()}"
                )
                popupWindow.update(
                    position.x.toInt(),
                    position.y.toInt(),
                    popupWindow.width,
                    popupWindow.height
                )
                popupWindow.contentView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A one-shot listener that moves arrowView toward the anchor's center along the tooltip's long
     * edge. It clamps the position so the arrow stays inside the content bounds, keeping a margin
     * of padding plus 2 dp.
     */
    private val arrowLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            Logger.debug("POPUP", "Arrow Layout Changes")
            contentLayout!!.viewTreeObserver
                .removeOnGlobalLayoutListener(this)
            // A rectangle supplied through the builder takes priority over the anchor view's
            // measured bounds, matching calculatePosition.
            val anchorRect = builder.anchorRect ?: ExperienceScaler.getBoundsOnScreen(anchorView!!)
            val boundsOnScreen = ExperienceScaler.getBoundsOnScreen(contentLayout!!)
            var x: Float
            var y: Float
            // TOP or BOTTOM placement: the arrow slides horizontally. Example: content 300 px wide
            // centered at x=500, anchor centered at x=450, arrow 34 px wide. Then x = 150 - 17 -
            // 50 = 83. If x is at or below the minimum margin, x becomes the margin. If x + 34 +
            // margin exceeds 300, x becomes 300 - 34 - margin.
            if (Gravity.isVertical(gravity)) {
                val minimumMargin =
                    contentLayout!!.paddingLeft + ScaleUtils.dpToPx(
                        NudgeSessionData.context!!, 2f
                    )
                x =
                    (boundsOnScreen.width() / 2f - arrowView!!.width / 2f
                            - (boundsOnScreen.centerX() - anchorRect.centerX()))
                y =
                    (arrowView!!.top + if (gravity == Gravity.TOP) -1 else 1).toFloat()
                if (x > minimumMargin) {
                    if (x + arrowView!!.width + minimumMargin > boundsOnScreen.width()) {
                        x = boundsOnScreen.width() - arrowView!!.width - minimumMargin
                    }
                } else {
                    x = minimumMargin
                }
            } else {
                // LEFT or RIGHT placement: the same centering and clamping, applied along y with
                // the content's top padding as the base margin.
                val minimumMargin =
                    contentLayout!!.paddingTop + ScaleUtils.dpToPx(
                        NudgeSessionData.context!!, 2f
                    )
                y =
                    (boundsOnScreen.height() / 2f - arrowView!!.height / 2f
                            - (boundsOnScreen.centerY() - anchorRect.centerY()))
                if (y > minimumMargin) {
                    if (y + arrowView!!.height + minimumMargin > boundsOnScreen.height()) {
                        y = boundsOnScreen.height() - arrowView!!.height - minimumMargin
                    }
                } else {
                    y = minimumMargin
                }
                // Nudges the arrow 1 px left for LEFT and 1 px right otherwise, starting from its
                // laid-out left.
                x = (arrowView!!.left + if (gravity == Gravity.LEFT) -1 else 1).toFloat()
            }
            updateArrow(x, y)
        }

        private fun updateArrow(x: Float, y: Float) {
            arrowView!!.x = x
            arrowView!!.y = y
        }
    }

    /**
     * Builds the outer layout. It holds itemLayout with the nudge body and, when the arrow is
     * enabled, a full-width row holding the arrow. This method also sends the
     * NUDGE_EXPERIENCE_OPEN event and submits an OPENED response. Both therefore happen in init,
     * even if showPopup later finds the anchor hidden.
     */
    private fun buildContent(builder: TooltipBuilder): LinearLayout {
        // Needs a non-null builder context, otherwise the `!!` below throws. The builder sets the
        // context from the session context.
        contentLayout = builder.context?.let { LinearLayout(it) }
        ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        val frameParams2 = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        frameParams2.setMargins(
            builder.margin.left,
            builder.margin.top, builder.margin.right, builder.margin.bottom
        )
        contentLayout!!.layoutParams = frameParams2
        // Follows gravity: LEFT or RIGHT lays the arrow beside the body, and TOP or BOTTOM stacks
        // it above or below the body.
        contentLayout!!.orientation = if (Gravity.isHorizontal(gravity)) {
            LinearLayout.HORIZONTAL
        } else {
            LinearLayout.VERTICAL
        }

        val drawable = GradientDrawable()
        drawable.setColor(Color.parseColor("#FF6200EE"))
        drawable.cornerRadius = 20f // Round corners
        val itemLayout = LinearLayout((builder.context))
        itemLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Only the exact string "vertical" stacks the body's children. Any other value lays them
        // out horizontally.
        if (builder.orientation == "vertical") {
            itemLayout.orientation = LinearLayout.VERTICAL
        } else {
            itemLayout.orientation = LinearLayout.HORIZONTAL
        }
        val desiredWidth = 34
        val desiredHeight = 34

        // The body's background uses the builder's color and corner radius. The style default for
        // cornerRadius is -1 when the attribute is missing.
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = builder.cornerRadius
            setColor(builder.backgroundColor)
        }
        itemLayout.background = background
        launchNudgeView(builder, itemLayout, this)
        // The builder content must be set. A null content becomes the text "null", and JSONObject
        // rejects that with a JSONException.
        val contentString = builder.content.toString()
        val eventData = HashMap<String, Any>()
        eventData["CAMPAIGN_ID"] = NudgeFlowController.flowState.triggerName
        eventData["CAMPAIGN_NAME"] = NudgeFlowController.flowState.title
        // The display id and props.name fall back to an empty string when missing.
        eventData["DISPLAY_ID"] = JsonUtils.getString("id", JSONObject(contentString)) ?: ""
        eventData["DISPLAY_NAME"] = JsonUtils.getObject("props", JSONObject(contentString))
            ?.let { JsonUtils.getString("name", it) } ?: ""
        eventData["DISPLAY_TYPE"] = "TOOLTIP"
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name, eventData)
        )
        // Builds one response record: root_id and component_id both hold screenId, variant_id is
        // left out when null, answers is empty and action is OPENED. Unlike the event above,
        // widget_id uses `!!`, so content with no "id" throws here.
        val responses = JSONArray()
        val payload = HashMap<String, Any?>()
        payload["root_id"] = NudgeFlowController.flowState.screenId
        if (NudgeFlowController.flowState.variantId != null) {
            payload["variant_id"] = NudgeFlowController.flowState.variantId!!
        }
        payload["component_id"] = NudgeFlowController.flowState.screenId
        payload["widget_id"] = JsonUtils.getString("id", JSONObject(contentString))!!
        payload["answers"] = JSONArray()
        payload["action"] = ACTIONS.OPENED.value
        val responseObject = JSONObject()
        // List values are wrapped in a JSONArray. Every other value is put into the object
        // unchanged.
        for ((key, value) in payload) {
            if (value is List<*>) {
                responseObject.put(key, JSONArray(value))
                continue
            }
            responseObject.put(key, value)
        }
        responses.put(responseObject)
        // When requireInstance() returns null, no response is submitted.
        NudgeCentralRepository.requireInstance()?.submitResponse(
            NudgeFlowController.flowState.triggerName,
            responses,
            NoOpResponseCallbackExtra
        )
        // The same padding is applied now and again 10 ms later on the main thread. The delayed
        // call overwrites any padding set on itemLayout in the meantime.
        CoroutineScope(Dispatchers.Main).launch {
            delay(10)
            itemLayout.setPadding(
                builder.padding.left,
                builder.padding.top,
                builder.padding.right,
                builder.padding.bottom
            )
        }
        itemLayout.setPadding(
            builder.padding.left,
            builder.padding.top,
            builder.padding.right,
            builder.padding.bottom
        )
        Logger.debug("isArrowEnabled", builder.arrowEnabled.toString())
        // Add arrow
        if (builder.arrowEnabled) {
            // arrowGravity changes only in this branch. That is why calculatePosition centers a
            // tooltip that has no arrow.
            arrowGravity = builder.arrowGravity
            arrowView = ImageView(builder.context)
            // Without a custom drawable, the arrow is an ArrowDrawable in the body's color, built
            // with the resolved gravity.
            arrowView!!.setImageDrawable(
                builder.arrowDrawable ?: ArrowDrawable(
                    builder.backgroundColor, gravity
                )
            )
            // For TOP or BOTTOM the arrow is 34 px wide and arrowHeight tall. For LEFT or RIGHT
            // the two are swapped: arrowHeight wide and 34 px tall. arrowHeight was resolved from
            // the style or the default dimension in TooltipBuilder.show().
            val params: LinearLayout.LayoutParams
            if (Gravity.isVertical(gravity)) {
                Logger.debug("arrowWidth", builder.arrowWidth.toString())
                Logger.debug("arrowHeight", builder.arrowHeight.toString())
                params = LinearLayout.LayoutParams(
                    desiredWidth, builder.arrowHeight.toInt()
                )
            } else {
                Logger.debug("arrowWidth2", builder.arrowWidth.toString())
                Logger.debug("arrowHeight2", builder.arrowHeight.toString())
                params = LinearLayout.LayoutParams(
                    builder.arrowHeight.toInt(), desiredHeight
                )
            }

            // Square card jaisa arrow
            val cardLayout = LinearLayout(builder.context)
            val cardParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val squareArrow = TextView(builder.context)
            squareArrow.text = ""


            // Arrow ka size card ke gravity ke hisaab se adjust karna
            val arrowParams = if (Gravity.isVertical(gravity)) {
                Logger.debug("arrowWidth1", builder.arrowWidth.toString())
                Logger.debug("arrowHeight1", builder.arrowHeight.toString())
                LinearLayout.LayoutParams(desiredWidth, builder.arrowHeight.toInt())
            } else {
                Logger.debug("arrowWidth3", builder.arrowWidth.toString())
                Logger.debug("arrowHeight3", builder.arrowHeight.toString())
                LinearLayout.LayoutParams(
                    builder.arrowWidth.toInt(), desiredHeight
                )
            }
            // A START or END arrow is kept 40 px in from that edge of the card row.
            if (builder.arrowGravity == Gravity.START) {
                arrowParams.marginStart = 40
            }
            if (builder.arrowGravity == Gravity.END) {
                arrowParams.marginEnd = 40
            }
            // Apply layout params
            squareArrow.layoutParams = arrowParams

            squareArrow.background = builder.arrowDrawable ?: ArrowDrawable(
                builder.backgroundColor, gravity
            )


            // Both the arrow's own gravity and the row's gravity take arrowGravity, placing the
            // arrow at the start, center or end of the full-width row.
            arrowParams.gravity = builder.arrowGravity
            cardLayout.orientation = LinearLayout.HORIZONTAL
            cardLayout.gravity = builder.arrowGravity
            cardLayout.layoutParams = cardParams
            arrowView!!.layoutParams = params


            // Proper order mein add karein
            if (gravity == Gravity.TOP || gravity == Gravity.LEFT) {
                if (Gravity.isVertical(gravity)) {
                    Logger.debug("arrow", "here1")
                    cardLayout.addView(squareArrow)
                    contentLayout!!.addView(itemLayout)
                    contentLayout!!.addView(cardLayout)
                } else {
                    Logger.debug("arrow", "here2")
                    cardLayout.addView(squareArrow)
                    contentLayout!!.addView(itemLayout)
                    contentLayout!!.addView(cardLayout)
                    contentLayout!!.gravity = Gravity.CENTER_VERTICAL
                }
            } else {
                if (Gravity.isVertical(gravity)) {
                    Logger.debug("arrow", "here3")
                    cardLayout.addView(squareArrow)
                    contentLayout!!.addView(cardLayout)
                    contentLayout!!.addView(itemLayout)
                } else {
                    Logger.debug("arrow", "here4")
                    cardLayout.addView(squareArrow)
                    contentLayout!!.addView(cardLayout)
                    contentLayout!!.addView(itemLayout)
                    contentLayout!!.gravity = Gravity.CENTER_VERTICAL
                }
            }
        } else {
            contentLayout!!.addView(itemLayout)
        }

        // Adds 5 dp of outer side padding: on both sides for TOP and BOTTOM, only on the left for
        // LEFT and only on the right for RIGHT. For example, at density 2 this is 10 px. This
        // padding is also the base of minimumMargin in arrowLayoutListener.
        val arrowVisibleEdge = 5
        val pix = ScaleUtils.dpToPx(NudgeSessionData.context!!, arrowVisibleEdge.toFloat()).toInt()
        when (gravity) {
            Gravity.TOP -> contentLayout!!.setPadding(pix, 0, pix, 0)
            Gravity.BOTTOM -> contentLayout!!.setPadding(pix, 0, pix, 0)
            Gravity.LEFT -> contentLayout!!.setPadding(pix, 0, 0, 0)
            Gravity.RIGHT -> contentLayout!!.setPadding(0, 0, pix, 0)
        }
        return contentLayout!!
    }

    /**
     * isCallBackRequired=true skips the DISMISSED response; onButtonClick uses it after a CTA was
     * already reported. displayId replaces the content id as widget_id. Removing the observer and
     * the attach listener happens on every call, while event dispatch and teardown happen only on
     * the first call.
     */
    fun dismiss(isCallBackRequired: Boolean = false, displayId: String? = null) {
        NudgeSessionData.isFullScreenVisible.removeObserver(fullScreenObserver)
        NudgeSessionData.inAppNudgesFlow = false
        if (!dismissed) {
            dismissed = true
            val eventData = HashMap<String, Any>()
            eventData["CAMPAIGN_ID"] = NudgeFlowController.flowState.triggerName
            eventData["CAMPAIGN_NAME"] = NudgeFlowController.flowState.title
            eventData["DISPLAY_ID"] = JsonUtils.getString(
                "id",
                JSONObject(builder.content.toString())
            ) ?: ""
            eventData["DISPLAY_NAME"] = JsonUtils.getObject(
                "props",
                JSONObject(builder.content.toString())
            )?.let { JsonUtils.getString("name", it) } ?: ""
            eventData["DISPLAY_TYPE"] = "TOOLTIP"
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, eventData)
            )
            // The event is always sent, but the DISMISSED response is skipped when the caller
            // asked for the callback path.
            if (!isCallBackRequired) {
                val contentString = builder.content.toString()
                val responses = JSONArray()
                val payload = HashMap<String, Any?>()
                payload["root_id"] = NudgeFlowController.flowState.screenId
                if (NudgeFlowController.flowState.variantId != null) {
                    payload["variant_id"] = NudgeFlowController.flowState.variantId!!
                }
                payload["component_id"] = NudgeFlowController.flowState.screenId
                if (displayId != null) {
                    payload["widget_id"] = displayId
                } else {
                    payload["widget_id"] = JsonUtils.getString("id", JSONObject(contentString)) ?: ""
                }
                payload["answers"] = JSONArray()
                payload["action"] = ACTIONS.DISMISSED.value
                val responseObject = JSONObject()
                for ((key, value) in payload) {
                    if (value is List<*>) {
                        responseObject.put(key, JSONArray(value))
                        continue
                    }
                    responseObject.put(key, value)
                }
                responses.put(responseObject)
                NudgeCentralRepository.requireInstance()?.submitResponse(
                    NudgeFlowController.flowState.triggerName,
                    responses,
                    NoOpResponseCallbackAlt
                )
            }
            Logger.debug("dismiss Function", "Called")
            // Closing the window and removing the overlay are wrapped so that a failure is only
            // logged and does not escape dismiss.
            try {
                popupWindow.dismiss()
                // The overlay is removed only if it is actually attached to rootView. When
                // showOverlay was not true it has no parent, so this branch logs the warning
                // instead.
                if (tooltipView?.parent == rootView) {
                    // Remove the view
                    rootView?.removeView(tooltipView)
                    tooltipView = null
                } else {
                    Log.w("TARGET VIEW", "Attempted to remove overlayView but it's not attached to rootView.")
                }
            } catch (e: Exception) {
                Logger.error("Error", e.toString())
            }
        }
        anchorView?.removeOnAttachStateChangeListener(attachListener)
    }

    /**
     * Does nothing while the window is already showing. Otherwise it hides the content, schedules
     * positionListener, builds and optionally attaches the overlay, posts showPopup and registers
     * the detach and full-screen listeners.
     */
    fun show() {
        Logger.debug("dismiss Function", "Show Function Called")
        if (!popupWindow.isShowing) {
            Logger.debug("POPUP", "Show() Called")
            rootView = (NudgeSessionData.context as? Activity)?.window?.decorView as? ViewGroup
            Logger.debug("BACK PRESSED", if (rootView == null) "rootView is NULL" else "rootView is NOT NULL")
            if (contentLayout == null) Logger.debug("POPUP", "mContentNull")
            if (anchorView == null) Logger.debug("POPUP", "mAnchorNull")
            val animation = AnimationUtils.loadAnimation(
                NudgeSessionData.context, R.anim.popout_animation
            )
            val mainLooper = Looper.getMainLooper()
            val handler = Handler(mainLooper)
            // Stays invisible until showPopup and positionListener have placed the window.
            contentLayout!!.visibility = View.INVISIBLE
            // positionListener is attached 10 ms later on the main looper, through a handler
            // instead of directly.
            val getRunnable = Runnable { attachGlobalLayoutListener() }
            handler.postDelayed(
                getRunnable, 10
            )
            // The overlay's hole starts as the anchor's on-screen bounds. A builder rectangle
            // replaces it, with each side truncated to an int.
            val location = IntArray(2)
            anchorView!!.getLocationOnScreen(location)
            var rect = Rect(
                location[0],
                location[1],
                anchorView.width + location[0],
                anchorView.height + location[1],
            )
            builder.anchorRect?.let {
                rect = Rect(
                    builder.anchorRect!!.left.toInt(),
                    builder.anchorRect!!.top.toInt(),
                    builder.anchorRect!!.right.toInt(),
                    builder.anchorRect!!.bottom.toInt(),
                )
            }
            // A null context, text or variantId leaves tooltipView null, so no overlay is shown.
            // The overlay receives dismiss() as its callback, together with the builder's three
            // flags.
            tooltipView = NudgeSessionData.context?.let { it1 ->
                builder.text?.let { text ->
                    builder.variantId?.let { variant ->
                        OverlayView(
                            it1,
                            rect,
                            text,
                            variant,
                            { dismiss() },
                            builder.outsideTouchable,
                            builder.focusable,
                            builder.clippingEnabled
                        )
                    }
                }
            }
            // showOverlay must be exactly true. The overlay is added to the decor view with width
            // and height -1 (MATCH_PARENT). rootView must not be null here, or the `!!` throws.
            if (builder.showOverlay == true) tooltipView?.let { rootView!!.addView(it, -1, -1) }
            // Posting runs showPopup after the anchor's pending work on its message queue.
            anchorView.post { showPopup() }
            anchorView.addOnAttachStateChangeListener(attachListener)
            NudgeSessionData.isFullScreenVisible.observeForever(fullScreenObserver)
        }
    }

    /**
     * Calculates popup window position
     *
     * @return PointF with updated popup position
     */
    @SuppressLint("RtlHardcoded")
    private fun calculatePosition(): PointF {
        // Returns the window's top-left corner in screen coordinates. Example for TOP with CENTER:
        // anchor center x=400, anchor top=1000, content 200x80, offset 16 gives x=300 and
        // y=1000-80-16=904. START reduces to x = center - 60, so the left edge sits 60 px left of
        // the anchor center. END gives x = center - width + 60 for TOP and + 57 for BOTTOM. Any
        // other arrowGravity leaves x at 0.
        val position = PointF()
        val anchorRect = builder.anchorRect ?: ExperienceScaler.getBoundsOnScreen(anchorView!!)
        val anchorCenter = PointF(anchorRect.centerX(), anchorRect.centerY())
        Logger.debug(
            "target positiona",
            anchorRect.bottom.toString() + " " + anchorRect.top + " " + anchorRect.left + " " + anchorRect.right
        )
        Logger.debug(
            "Location 101",
            "w and height" + contentLayout!!.width.toString() + " " + contentLayout!!.height
        )
        Logger.debug(
            "POPUP", "" + anchorCenter.x + " , " + anchorCenter.y
        )
        Logger.debug(
            "POPUP", "mGravity" + gravity
        )
        when (gravity) {
            Gravity.TOP -> {
                Logger.debug(
                    "Location of Anchor", "Gravity: " + gravity + " Top"
                )
                when (arrowGravity) {
                    Gravity.CENTER -> position.x = anchorCenter.x - contentLayout!!.width / 2f
                    Gravity.START -> position.x =
                        anchorCenter.x - contentLayout!!.width / 2f + (contentLayout!!.width / 2f - 60f)
                    Gravity.END -> position.x =
                        anchorCenter.x - contentLayout!!.width / 2f - (contentLayout!!.width / 2f - 60f)
                }
                position.y = anchorRect.top - contentLayout!!.height - offset
            }

            Gravity.BOTTOM -> {
                Logger.debug("Location of  Anchor", "Gravity: " + gravity + " Bottom")
                Logger.debug("width", (contentLayout!!.width / 2f).toString())
                when (arrowGravity) {
                    Gravity.CENTER -> position.x = anchorCenter.x - contentLayout!!.width / 2f
                    Gravity.START -> {
                        Logger.debug("called", "start")
                        position.x =
                            anchorCenter.x - contentLayout!!.width / 2f + ((contentLayout!!.width / 2f) - 60)
                    }

                    Gravity.END -> {
                        Logger.debug("Location X", anchorCenter.x.toString())
                        Logger.debug("Location X w", contentLayout!!.width.toString())
                        position.x =
                            (anchorCenter.x - contentLayout!!.width / 2f) - ((contentLayout!!.width / 2f) - 57)
                        Logger.debug("Location X f", position.x.toString())
                    }
                }
                position.y = anchorRect.bottom + offset
            }

            // LEFT and RIGHT always center the tooltip vertically on the anchor and ignore
            // arrowGravity.
            Gravity.LEFT -> {
                Logger.debug("Location of Anchor", "Gravity: " + gravity + " left")
                position.x = anchorRect.left - contentLayout!!.width - offset
                position.y = anchorCenter.y - contentLayout!!.height / 2f
            }

            Gravity.RIGHT -> {
                Logger.debug("Location of Anchor", "Gravity: " + gravity + " Right")
                position.x = anchorRect.right + offset
                position.y = anchorCenter.y - contentLayout!!.height / 2f
            }

        }
        Logger.debug("Location of Anchor111", position.x.toString() + " , " + position.y)
        return position
    }

    /**
     * Shows popup
     */
    @SuppressLint("ViewConstructor")
    private fun showPopup() {
        // Covers a dismiss that arrived between show() and this posted call.
        if (dismissed) return
        // isShown needs the anchor and all its ancestors to be visible and attached.
        if (anchorView!!.isShown) {
            Logger.debug(
                "POPUP", "Arrow Layout Changes ${popupWindow.width},${popupWindow.height}"
            )
            // An animation style of 0 opens the window with no animation.
            popupWindow.animationStyle = 0
            contentLayout!!.visibility = View.INVISIBLE
            // Opens the window in the anchor's window at (0,0). positionListener later moves it to
            // its real place.
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        } else {
            // Hidden anchor: the listeners and the overlay are removed here directly instead of
            // through dismiss(). No dismiss event or response is sent, and dismissed stays false.
            NudgeSessionData.inAppNudgesFlow = false
            NudgeSessionData.isFullScreenVisible.removeObserver(fullScreenObserver)
            anchorView.removeOnAttachStateChangeListener(attachListener)
            tooltipView?.let { rootView?.removeView(it) }
            tooltipView = null
            Logger.error("TAG", "Tooltip cannot be shown, root view is invalid or has been closed")
        }
    }

    /**
     * Called through the handler 10 ms after show(). Registering here means the first layout that
     * follows triggers positioning.
     */
    private fun attachGlobalLayoutListener() {
        contentLayout!!.viewTreeObserver.addOnGlobalLayoutListener(
            positionListener
        )
    }

    /**
     * Most click types report a CTA click, perform their action and fall through to dismiss(true),
     * which sends no DISMISSED response. CLOSE instead dismisses with the button id as widget_id
     * and does send that response. Unknown types only log and leave the tooltip open.
     */
    fun onButtonClick(buttonId: String, clicktype: String, target: String) {
        Logger.debug("Button Clicked1", clicktype)
        when (clicktype) {
            "EXTERNAL_URL" -> {
                builder.content.toString()
                reportCtaClicked(buttonId)
                NavigationUtils.openUrl(target, clicktype)
            }

            "CB" -> {
                builder.content.toString()
                reportCtaClicked(buttonId)
            }

            "CLOSE" -> {
                dismiss(displayId = buttonId)
                return
            }

            "EVENT" -> {
                builder.content.toString()
                reportCtaClicked(buttonId)
                NavigationUtils.trackEvent(target)
            }

            "NEXT_NUDGE" -> {
                builder.content.toString()
                reportCtaClicked(buttonId)
                dismiss(true)
                if (NudgeFlowController.flowState.currentIndex != NudgeFlowController.flowState.nudges.size - 1) {
                    Logger.debug("here", "Button Clicked")
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeNudgesCallback("NEXT_NUDGE", null))
                }
                return
            }

            "DEEP_LINK" -> {
                builder.content.toString()
                reportCtaClicked(buttonId)
                NavigationUtils.openUrl(target, clicktype)
            }

            else -> {
                Logger.info("ACTION", "No Action Is Present")
                return
            }
        }
        dismiss(true)
    }

    /**
     * gravity is set before buildContent runs, because buildContent reads it to choose
     * orientation, arrow order and padding. builder.anchorView must be non-null for the
     * layout-direction lookup.
     */
    init {
        Logger.debug("POPUP", "here init called")
        this.gravity =
            Gravity.getAbsoluteGravity(builder.gravity, ViewCompat.getLayoutDirection(builder.anchorView!!))
        this.offset = builder.marginValue
        this.anchorView = builder.anchorView
        // The window itself is neither focusable nor outside-touchable, and it is not clipped to
        // the screen. The builder's flags are passed to the overlay instead.
        popupWindow.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = false
            isFocusable = false
            isClippingEnabled = false
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            contentView = buildContent(builder)
        }
    }

    companion object {
        /**
         * Submits one CTA_CLICKED response, with the button id as widget_id and the same root,
         * component and variant fields as the other responses. It lives in the companion, so it
         * needs no popup instance.
         */
        fun reportCtaClicked(buttonId: String) {
            val responses = JSONArray()
            val payload = HashMap<String, Any?>()
            payload["root_id"] = NudgeFlowController.flowState.screenId
            payload["component_id"] = NudgeFlowController.flowState.screenId
            if (NudgeFlowController.flowState.variantId != null) {
                payload["variant_id"] = NudgeFlowController.flowState.variantId!!
            }
            payload["widget_id"] = buttonId
            payload["answers"] = JSONArray()
            payload["action"] = ACTIONS.CTA_CLICKED.value
            val responseObject = JSONObject()
            for ((key, value) in payload) {
                if (value is List<*>) {
                    responseObject.put(key, JSONArray(value))
                    continue
                }
                responseObject.put(key, value)
            }
            responses.put(responseObject)
            NudgeCentralRepository.requireInstance()?.submitResponse(
                NudgeFlowController.flowState.triggerName,
                responses,
                NoOpResponseCallback2
            )
        }
    }

    /**
     * Builder class for creating a [TooltipPopup].
     */
    class TooltipBuilder(view: View, @StyleRes styleId: Int, rect: RectF?) {

        var text: String? = null
            private set

        var variantId: Int? = null
            private set

        /**
         * The default of 500 is replaced in init by applyStyle with the style dimension or -1.
         * TooltipBuilder.show() then turns the -1 into the default dimension resource.
         */
        var arrowHeight: Float = 500f
            private set
        var arrowWidth: Float = 500f
            private set
        /**
         * Used as TooltipPopup.offset, the gap between the anchor and the tooltip.
         */
        var marginValue: Float = 0f
            private set

        /**
         * Until set, this is 0, the fully transparent ARGB value, for both the body and the
         * default arrow.
         */
        var backgroundColor: Int = 0
            private set

        var padding: padding = padding(0, 0, 0, 0)
            private set

        var margin: margin = margin()
            private set

        var cornerRadius: Float = 0f
            private set

        var gravity: Int = Gravity.BOTTOM
            private set

        /**
         * A null or false value means no overlay is added.
         */
        var showOverlay: Boolean? = null
            private set

        var arrowEnabled: Boolean = true
            private set

        var arrowDrawable: Drawable? = null
            private set

        var arrowGravity: Int = Gravity.CENTER
            private set


        /**
         * These three flags go to OverlayView only. The PopupWindow always keeps its own fixed
         * settings.
         */
        var outsideTouchable: Boolean? = true
            private set

        var focusable: Boolean? = false
            private set

        var clippingEnabled: Boolean? = false
            private set

        var content: JSONObject? = null
            private set

        var context: Context? = null
            private set

        var anchorView: View? = null
            private set

        /**
         * When non-null, replaces the anchor's measured bounds for the overlay hole, window
         * position and arrow alignment.
         */
        var anchorRect: RectF? = null
            private set

        var orientation: String = "vertical"
            private set

        /**
         * Runs for every constructor and needs a non-null session context, because of the `!!`.
         */
        init {
            applyStyle(NudgeSessionData.context!!, view, styleId, rect)
        }

        /**
         * Builds with style resource 0.
         */
        constructor(anchorView: View, anchorRect: RectF?) : this(anchorView, 0, anchorRect)

        fun setFlags(
            outsideTouchable: Boolean?, focusable: Boolean?, clippingEnabled: Boolean?
        ): TooltipBuilder {
            this.outsideTouchable = outsideTouchable
            this.focusable = focusable
            this.clippingEnabled = clippingEnabled
            return this
        }

        /**
         * Overlay creation later needs both text and variantId to be non-null, besides isShow
         * being true.
         */
        fun setContentInfo(
            isShow: Boolean?,
            text: String?,
            variantId: Int?,
        ): TooltipBuilder {
            showOverlay = isShow
            this.text = text
            this.variantId = variantId
            return this
        }


        fun setPadding(padding: padding): TooltipBuilder {
            this.padding = padding
            return this
        }

        fun setContent(content: JSONObject): TooltipBuilder {
            this.content = content
            return this
        }

        fun setOrientation(orientation: String): TooltipBuilder {
            this.orientation = orientation
            return this
        }

        fun setCornerRadius(cornerRadius: Float): TooltipBuilder {
            this.cornerRadius = cornerRadius
            return this
        }

        fun setArrowGravity(arrowGravity: Int): TooltipBuilder {
            this.arrowGravity = arrowGravity
            return this
        }

        fun setBackgroundColor(backgroundColor: Int): TooltipBuilder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun setGravity(gravity: Int): TooltipBuilder {
            this.gravity = gravity
            return this
        }

        /**
         * Returns the same builder. Nothing is displayed until show() is called.
         */
        fun build(): TooltipBuilder = this


        /**
         * Each call creates and shows a new TooltipPopup. Before that it resolves any -1 size
         * values to the default dimension resources.
         */
        fun show() {
            Logger.debug("ToolTip", "Show Function Called")
            if (arrowHeight == -1f) {
                arrowHeight = context!!.resources.getDimension(R.dimen.default_tooltip_arrow_height)
            }
            if (arrowWidth == -1f) {
                arrowWidth = context!!.resources.getDimension(R.dimen.default_tooltip_arrow_width)
            }
            if (marginValue == -1f) {
                marginValue = context!!.resources.getDimension(R.dimen.default_tooltip_margin)
            }
            val tooltipPopup = TooltipPopup(this)
            tooltipPopup.show()
        }

        /**
         * Attributes missing from the style fall back as follows: arrowEnabled true, cornerRadius,
         * arrowHeight and arrowWidth -1, gravity BOTTOM. The typed array is recycled only after
         * every read.
         */
        fun applyStyle(context: Context, view: View, @StyleRes styleId: Int, rect: RectF?) {
            this.context = context
            this.anchorView = view
            val ta = context.obtainStyledAttributes(styleId, R.styleable.Tooltip)
            this.arrowEnabled = ta.getBoolean(R.styleable.Tooltip_arrowEnabled, true)
            this.cornerRadius = ta.getDimension(R.styleable.Tooltip_cornerRadius, -1f)
            this.arrowHeight = ta.getDimension(R.styleable.Tooltip_arrowHeight, -1f)
            this.arrowWidth = ta.getDimension(R.styleable.Tooltip_arrowWidth, -1f)
            this.arrowDrawable = ta.getDrawable(R.styleable.Tooltip_arrowDrawable)
            this.gravity = ta.getInteger(R.styleable.Tooltip_android_gravity, Gravity.BOTTOM)
            this.anchorRect = rect
            ta.recycle()
        }
    }
}
