/*
 * A text view whose look and layout come from a TextProperties object. applyProperties sets the
 * text, font, colour, size, links, background drawables, padding, layout params built for the
 * parent's type, the click listener and gravity. It also stores the properties, parent and
 * listener, so applyProperties must run before updateProperties, which reapplies a modified copy
 * using those stored values. While the view is detached from the window its typeface is held aside
 * and then restored on attach.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.TextPropertiesModifier
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.Logger

class PropertyTextView(context: Context, attrs: AttributeSet?, defStyle: Int) : AppCompatTextView(context, attrs, defStyle) {
    /**
     * Programmatic construction passes no attributes and default style 0.
     */
    constructor(context: Context) : this(context, null, 0)

    /**
     * The last properties applied; lateinit, so any read before the first applyProperties throws.
     */
    lateinit var gproperties: TextProperties
    lateinit var gparent: ViewGroup
    @JvmField
    var clickListener: OnClickListener? = null

    /**
     * newValues is invoked on the value returned by copy(), and only that value is stored and
     * reapplied with the saved parent and listener.
     */
    fun updateProperties (newValues: TextPropertiesModifier) {
        try {
            val updatedProperties = gproperties.copy()
            newValues(updatedProperties)
            gproperties = updatedProperties // Update reference with new instance
            applyProperties(updatedProperties, gparent, clickListener)
        } catch (e: Exception) {
            // Any exception is logged here, including an unset lateinit field. If applyProperties
            // fails partway, gproperties already holds the new value and the settings made before
            // the failure stay in place.
            ExceptionLogger.logException(e, StringBuilder().append("Error while modifying properties: "),"Error")
        }
    }

    fun applyProperties(properties: TextProperties, parent: ViewGroup, clickListener: View.OnClickListener?) {
        this.gproperties = properties
        this.gparent = parent
        this.clickListener = clickListener
        text = properties.text
        // Only hides the view. A true flag leaves the current visibility as it is.
        if (!properties.visibility) visibility = View.GONE
        Logger.log("SHB REV TEXT", "${properties.text} ${properties.height} ${properties.width} ${properties.fontSize} ${properties.lineHeight} ")

        // With font padding off, the text box hugs the glyphs, so the lineHeight and padding
        // values decide the spacing.
        includeFontPadding = false

        println(properties)
        Logger.log("FontText", "Calling Save9")

        if (properties.ff != null && properties.fv != null) {
            Logger.log("FontText", "Calling Save8")

            // For example, ff "Inter" and fv "Bold" give the id "Inter_Bold".
            val fontId = properties.ff+"_"+properties.fv;
            // If the repository check fails or no typeface is found, the existing typeface is
            // kept.
            val tf: Typeface? = if (NudgeCentralRepository.requireInstance() != null) NudgeCentralRepository.loadTypeface(fontId, context) else null;
            if (tf != null) {
                Logger.log("FontText", "Calling Save7")
                typeface = tf;
                invalidate();
            }
        }

        // parseColor throws on a malformed colour string, which ends this method at this point.
        setTextColor(Color.parseColor(properties.fontColor))
        // The size is in raw pixels, not scaled sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, properties.fontSize.toFloat())

        Logger.log("lineHeight" + properties.text, properties.lineHeight.toString())
        Logger.log("lineHeight1" + properties.text, properties.fontSize.toString())

        lineHeight = properties.lineHeight

        // LinkMovementMethod makes link spans in the text respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
        // Linkify.addLinks only scans the text already set above, so the text must be assigned
        // before this step.
        autoLinkMask = if (properties.autoLink) Linkify.ALL else 0
        if (properties.autoLink) {
            Linkify.addLinks(
                this,
                Linkify.ALL
            )
        }

        // A roundness of -1 skips this plain rounded background. Without hasBg, both colour and
        // opacity are 0.
        if (properties.roundness != -1) {
            val d: Drawable = if (properties.hasBg) {
                BorderDrawable(0f, 0f, 0f, 0f, 0, properties.roundness, 0, Color.parseColor(
                    properties.bgColor), properties.bgOpacity)
            } else {
                BorderDrawable(0f, 0f, 0f, 0f, 0, properties.roundness, 0, 0, 0)
            }
            background = d
        }

        // This runs after the roundness block and replaces its background when both apply. Even
        // without hasBg, bgColor is still parsed and must be valid, though its opacity is 0.
        if (properties.hasBorder) {
            val d: Drawable = if (properties.hasBg) {
                BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    Color.parseColor(
                        properties.borderColor
                    ),
                    properties.roundness, properties.borderOpacity, Color.parseColor(properties.bgColor), properties.bgOpacity
                )
            } else {
                BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    Color.parseColor(
                        properties.borderColor
                    ),
                    properties.roundness, properties.borderOpacity, Color.parseColor(properties.bgColor), 0
                )
            }
            background = d
        }

        if (properties.hasBg) {
            val bgUrl = properties.asset
            bgUrl?.let {
                Logger.log("bgUrl", bgUrl)
            }

            // The background image is applied once the view has been laid out
            if (bgUrl != null && bgUrl.isNotEmpty()) {
                // The listener gets this view and the properties and is registered on every call
                // that has a non-empty asset.
                val listener = AssetLayoutListener(this, properties)
                viewTreeObserver.addOnGlobalLayoutListener(listener)
            }
        }

        // h is 0, so the padding equals properties.padding exactly.
        val h = 0
        setPadding(
            properties.padding.left,
            properties.padding.top + h,
            properties.padding.right,
            properties.padding.bottom + h
        )

        var width = ViewGroup.LayoutParams.WRAP_CONTENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A weight of -1 means no weight was chosen, and the two-argument LinearLayout constructor
        // is used.
        var weight = -1

        val layoutParams: ViewGroup.MarginLayoutParams = when (parent) {
            is FrameLayout -> {
                // The weight is set here but only FrameLayout.LayoutParams(width, height) is
                // built, so the weight has no effect under a FrameLayout.
                if (properties.width == "fullWidth") {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    weight = 1

                } else if (properties.width == "fixed") {
                    width = properties.constWidth
                }

                if (properties.height == "fullHeight") {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                    weight = 1
                } else if (properties.height == "fixed") height = properties.constHeight
                FrameLayout.LayoutParams(width, height)
            }

            is LinearLayout -> {
                Logger.log("here", "its linear layout")
                // The weight follows the parent's main axis. In a horizontal row only fullWidth
                // sets weight 1, so width "fullWidth" gives
                // LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f).
                if (parent.orientation == LinearLayout.HORIZONTAL) {
                    Logger.log("here", "its h linear layout "+properties.height)

                    if (properties.width == "fullWidth") {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        weight = 1
                    } else if (properties.width == "fixed") {
                        width = properties.constWidth
                    }
                    if (properties.height == "fullHeight") {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    } else if (properties.height == "fixed") height = properties.constHeight
                } else {
                    // In a vertical column only fullHeight sets weight 1. fullWidth just matches
                    // the parent's width.
                    Logger.log("here", "its v linear layout "+properties.height)

                    if (properties.width == "fullWidth") {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                    } else if (properties.width == "fixed") {
                        width = properties.constWidth
                    }
                    if (properties.height == "fullHeight") {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                        weight = 1
                    } else if (properties.height == "fixed") height = properties.constHeight
                }
                // width and height keep WRAP_CONTENT unless set to "fullWidth", "fullHeight" or
                // "fixed". Any other string leaves them wrapping.
                if (weight != -1) LinearLayout.LayoutParams(width, height, weight.toFloat()) else LinearLayout.LayoutParams(width, height)
            }

            else -> LinearLayout.LayoutParams(width, height)
        }
        // Margins go on whichever params type was built. The other-parent case falls into the
        // LinearLayout branch.
        when (layoutParams) {
            is FrameLayout.LayoutParams -> {
                layoutParams.setMargins(
                    properties.margin.left,
                    properties.margin.top,
                    properties.margin.right,
                    properties.margin.bottom
                )

            }

            is LinearLayout.LayoutParams -> {
                Logger.log("marginleft", "${properties.margin.bottom}"+properties.text)
                layoutParams.setMargins(
                    properties.margin.left,
                    properties.margin.top,
                    properties.margin.right,
                    properties.margin.bottom
                )
            }
        }

        // Both branches attach the same listener. A null listener leaves any existing one in
        // place.
        clickListener?.let {
           if(parent is FrameLayout) setOnClickListener(clickListener)
            else {
               Logger.log("SHB REV TEXT", "Setting on click listener")
               setOnClickListener(clickListener)
           }
        }
            // alignment sets the text gravity inside the view. An unknown value keeps the current
            // gravity.
            gravity = when (properties.alignment) {
                "center" -> Gravity.CENTER
                "left" -> Gravity.START
                "right" -> Gravity.END
                else -> gravity }

        // Layout gravity places the view inside its parent. The horizontal and vertical parts are
        // ORed together, and an unknown part adds 0.
        if (parent is FrameLayout) {
            Logger.log("Interaction", "${properties.horiAlignment}, ${properties.verAlignment}")
            (layoutParams as FrameLayout.LayoutParams).gravity = (when (properties.horiAlignment) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> 0
            }) or (when (properties.verAlignment) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> 0
            })

        }
        else {
            // Every non-FrameLayout parent reaches this branch with LinearLayout params, so the
            // cast holds.
            Logger.log("LAlignment", "${properties.horiAlignment}, ${properties.verAlignment}")
            (layoutParams as LinearLayout.LayoutParams).gravity = (when (properties.horiAlignment) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> 0
            }) or (when (properties.verAlignment) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> 0
            })
        }
        // Assigned last so that the margins and gravity set above are included.
        this.layoutParams = layoutParams
    }

    /**
     * The typeface held while detached; cleared again on attach.
     */
    private var detachedTypeface: Typeface? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val saved = detachedTypeface
        detachedTypeface = null
        // The saved font comes back only if nothing set a different typeface while the view was
        // detached.
        if (saved != null && typeface == Typeface.DEFAULT) {
            typeface = saved
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A reattached view gets back the font it had when it was detached.
        detachedTypeface = typeface
        // Reset to the default so that the check in onAttachedToWindow can tell the font was not
        // changed in between.
        typeface = Typeface.DEFAULT
    }

}
