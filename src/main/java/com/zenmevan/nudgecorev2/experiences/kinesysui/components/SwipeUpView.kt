/*
 * A vertical LinearLayout that shows a bouncing upward arrow above a text label and acts as a
 * swipe-up prompt. applyProperties styles the text and arrow and builds rounded or bordered
 * backgrounds. It passes image backgrounds to LayoutImageListener and picks LayoutParams that
 * match the given parent. An upward fling, or a local "swipedUp" broadcast received while the view
 * is attached, calls callOnClick. Both therefore reach whatever OnClickListener applyProperties
 * installed. The bounce animation starts at construction, restarts on attach and is cancelled on
 * detach, and the receiver is registered and unregistered at the same points.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.math.abs

class SwipeUpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The text view is public because LayoutImageListener sets its background.
     */
    val textView: AppCompatTextView = AppCompatTextView(context)
    /**
     * The arrow is fixed at 100×50 pixels.
     */
    private val arrowView: ImageView = ImageView(context).apply {
        layoutParams = LayoutParams(100, 50)
    }
    /**
     * Holds the running bounce so it can be cancelled before it is replaced or when the view
     * detaches.
     */
    private var bounceAnimator: ObjectAnimator? = null

    fun applyProperties(
        properties: TextProperties,
        parent: ViewGroup,
        onClick: OnClickListener?
    ) {
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // gap becomes top margin on the text view, which puts space between the arrow and the
            // text.
            setMargins(0, properties.gap!!, 0, 0)
        }
        textView.layoutParams = layoutParams
        Logger.debug("swipeUp", properties.toString())
        // Anything that looks like a tag is removed, so "<b>Swipe</b> up" becomes "Swipe up".
        textView.text = properties.text.replace("<[^>]*>".toRegex(), "")
        textView.setTextColor(Color.parseColor(properties.fontColor))
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            properties.fontSize!!.toFloat()
        )

        // Set font type if available
        if(properties.ff!=null && properties.fv!=null) {
            Logger.debug("FontText", "Calling Save8")
            // The font key joins family and variant with an underscore, for example "Roboto" and
            // "Bold" give "Roboto_Bold".
            val fontPath = "${properties.ff}_${properties.fv}"
            // The typeface changes only when the repository instance exists and a typeface is
            // found for the key.
            val typeFace = if (NudgeCentralRepository.requireInstance() != null)
                NudgeCentralRepository.loadTypeface(
                    fontPath,
                    context
                )
            else
                null

            if (typeFace != null) {
                Logger.debug("FontText","Calling Save7")
                textView.typeface = typeFace
                invalidate()
            }
        }

        // Extra spacing is lineHeight minus fontSize, for example 24 − 16 = 8 px, passed with a
        // multiplier of 0.
        textView.setLineSpacing((properties.lineHeight!!.toFloat() - properties.fontSize!!.toFloat()), 0f)

        // Set arrow image and color
        arrowView.setImageResource(R.drawable.ic_upward_arrow)
        arrowView.setColorFilter(Color.parseColor(properties.arrowColor), PorterDuff.Mode.SRC_IN)

        // Set background if available
        if (properties.roundness != -1) {
            // Backgrounds are applied in order: a rounded fill, then a bordered drawable if
            // hasBorder, then an image if hasBg and an asset is set. Each later step replaces the
            // earlier one.
            val drawable = if(properties.hasBg!!)
                BorderDrawable(
                    0f,
                    0f,
                    0f,
                    0f,
                    0,
                    roundedCornerValue = properties.roundness!!,
                    borderOpacity = 0,
                    bgColor = Color.parseColor(properties.bgColor),
                    bgOpacity = properties.bgOpacity!!
                )
            else
                BorderDrawable(
                    0f,
                    0f,
                    0f,
                    0f,
                    0,
                    roundedCornerValue = properties.roundness!!,
                    borderOpacity = 0,
                    bgColor = 0,
                    bgOpacity = 0
                )
            textView.background = drawable
        }

        // Handle borders
        if ((properties.hasBorder)!!) {
            // Without hasBg, bgColor is still parsed but drawn with opacity 0.
            val drawable = if(properties.hasBg!!)
                BorderDrawable(
                    properties.border!!.top.toFloat(),
                    properties.border.right.toFloat(),
                    properties.border.bottom.toFloat(),
                    properties.border.left.toFloat(),
                    Color.parseColor(properties.borderColor),
                    properties.roundness!!,
                    properties.borderOpacity!!,
                    Color.parseColor(properties.bgColor),
                    properties.bgOpacity!!
                )
            else
                BorderDrawable(
                    properties.border!!.top.toFloat(),
                    properties.border.right.toFloat(),
                    properties.border.bottom.toFloat(),
                    properties.border.left.toFloat(),
                    Color.parseColor(properties.borderColor),
                    properties.roundness!!,
                    properties.borderOpacity!!,
                    Color.parseColor(properties.bgColor),
                    0
                )
            // This replaces the rounded fill set above.
            textView.background = drawable
        }
        // hasBg was already used with !! above, so a null value would have thrown before this
        // point.
        if(properties.hasBg)
        {

            properties.asset?.let {
                Logger.debug("bgUrl", it)
            }
            val url = properties.asset
            if (!url.isNullOrEmpty()) {
                // The image is loaded only after layout gives this view a size.
                // LayoutImageListener then replaces the text view's background.
                val layoutImageListener = LayoutImageListener(this, properties)
                this@SwipeUpView.viewTreeObserver.addOnGlobalLayoutListener(layoutImageListener)
            }
        }

        // Padding

        val verPadding = ((properties.lineHeight?.minus(properties.fontSize))?.div(2))
        // Half of lineHeight − fontSize is added to the top and bottom padding, for example (24 −
        // 16) / 2 = 4 px on each side.
        textView.setPadding(
            properties.padding!!.left,
            properties.padding.top + verPadding!!,
            properties.padding.right,
            properties.padding.bottom + verPadding
        )

        // Size & Gravity (parent-specific)
        val isFrameParent = parent is FrameLayout
        // Width stays WRAP_CONTENT unless a branch below changes it.
        var width = LayoutParams.WRAP_CONTENT
        val height: Int
        // -1 means no weight; 1 lets the view fill its LinearLayout parent along the parent's axis.
        var layoutWeight = -1

        // In a FrameLayout, "fullWidth" and "fullHeight" become MATCH_PARENT.
        if (parent is FrameLayout) {
            width =
                if (properties.width == "fullWidth") FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
            height =
                if (properties.height == "fullHeight") FrameLayout.LayoutParams.MATCH_PARENT else FrameLayout.LayoutParams.WRAP_CONTENT
        } else if (parent is LinearLayout) {
            // In a horizontal LinearLayout, "fullWidth" is expressed as weight 1 with a
            // wrap-content width.
            if (parent.orientation == LinearLayout.HORIZONTAL) {
                if (properties.width == "fullWidth") layoutWeight = 1
                height =
                    if (properties.height == "fullHeight") LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
            } else {
                // In a vertical LinearLayout, width can match the parent, and "fullHeight" becomes
                // weight 1.
                width =
                    if (properties.width == "fullWidth") LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
                height = LayoutParams.WRAP_CONTENT
                if (properties.height == "fullHeight") layoutWeight = 1
            }
        } else {
            // Any other parent gets wrap-content in both directions and LinearLayout.LayoutParams.
            height = LayoutParams.WRAP_CONTENT
        }

        // maxOf turns the -1 "no weight" marker into weight 0.
        val frameParams =
            if (isFrameParent)
                FrameLayout.LayoutParams(
                    width,
                    height
                )
            else
                LinearLayout.LayoutParams(
                    width,
                    height,
                    maxOf(layoutWeight, 0).toFloat()
                )
        // margin is required, and a null value throws at the !!.
        frameParams.setMargins(
            properties.margin!!.left,
            properties.margin.top,
            properties.margin.right,
            properties.margin.bottom
        )
        // The listener is set only when one is given, so an earlier listener survives a null
        // onClick.
        if (onClick != null) {
            this.setOnClickListener(onClick)
        }
        // In a FrameLayout the text view gets the same listener, including a null one.
        if (isFrameParent) {
            textView.setOnClickListener(onClick)
        }
        Logger.debug(
            "LAlignment",
            "${properties.horiAlignment}, ${properties.verAlignment}"
        )

        // Unknown alignment strings add no gravity bits. For example, "right" with "bottom" gives
        // END | BOTTOM.
        val gravityH = when (properties.horiAlignment) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            "left" -> Gravity.START
            else -> 0
        }
        val gravityV = when (properties.verAlignment) {
            "top" -> Gravity.TOP
            "center" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> 0
        }
        // Each branch casts to its own LayoutParams type to reach its gravity field.
        if (frameParams is FrameLayout.LayoutParams) frameParams.gravity = gravityH or gravityV
        else if (frameParams is LinearLayout.LayoutParams) frameParams.gravity = gravityH or gravityV
        // Assigning layoutParams here means the parent uses these margins, size and gravity.
        this.layoutParams = frameParams
    }

    /**
     * A "swipedUp" local broadcast acts as a swipe and runs the click listener through
     * callOnClick.
     */
    private val swipeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.debug("swipeUp", "Received swipe up broadcast")
            this@SwipeUpView.callOnClick() // Simulate a click
        }
    }

    /**
     * This returns the same receiver instance that onAttachedToWindow registers.
     */
    fun getSwipeListener(): BroadcastReceiver {
        return swipeReceiver
    }

    /**
     * The detector accepts only an upward fling of more than 50 px with a vertical speed above
     * 100. For example, a fling from y=400 to y=320 travels 80 px and qualifies.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (e1 != null) {
                if (e1.y - e2.y > 50 && abs(velocityY) > 100) {
                    this@SwipeUpView.callOnClick()
                    return true
                }
            }
            return false
        }
    })

    /**
     * The arrow is added before the text, so in this vertical layout it sits above it.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        // Arrow setup
        arrowView.scaleType = ImageView.ScaleType.FIT_XY

        // Add views

        addView(arrowView)
        addView(textView)

        // The bounce starts here, before the view is attached to a window.
        animateBounce()
    }

    /**
     * The arrow moves between 0 and −10 px on the y axis over 800 ms, reversing and repeating
     * without end.
     */
    fun animateBounce() {
        val moveUp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -10f)
        val moveDown = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -10f, 0f)
        val anim = ObjectAnimator.ofPropertyValuesHolder(arrowView, moveUp, moveDown).apply {
            duration = 800
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
        }
        // The previous animator is cancelled first, so repeated calls leave only one bounce
        // running.
        bounceAnimator?.cancel()
        bounceAnimator = anim
        anim.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The receiver is registered only while the view is attached, and onDetachedFromWindow
        // unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            swipeReceiver,
            IntentFilter("swipedUp")
        )
        // Start bounce again when attached
        if (!ViewCompat.isLaidOut(arrowView)) {
            // If the arrow has not been laid out yet, the restart waits for a post. It runs only
            // if the view is still attached by then.
            arrowView.post { if (isAttachedToWindow) animateBounce() }
        } else {
            animateBounce()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The detector gets each event first. Events it does not consume go to the LinearLayout's
        // normal handling, so ordinary taps still click.
        arrowView.clearAnimation()
        bounceAnimator?.cancel()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(swipeReceiver)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
