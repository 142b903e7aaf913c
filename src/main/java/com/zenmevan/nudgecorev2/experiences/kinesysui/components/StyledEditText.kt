/*
 * Provides an editable text field whose hint, font, colors, input type, background, border,
 * padding and layout parameters all come from a TextProperties object, applied in one
 * applyProperties call together with a parent view group. Backgrounds are set in steps that
 * overwrite one another: a rounded fill, then a bordered drawable, then, when an image asset is
 * given, a BackgroundImageLayoutListener that replaces the background after layout. The layout
 * parameter type follows the parent passed in, FrameLayout or LinearLayout, with weights along a
 * linear parent's orientation. The view also saves its typeface when detached and restores it on
 * reattachment.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.Logger

class StyledEditText : AppCompatEditText {


    /**
     * Every constructor wraps the given context in the library's MyLibraryTheme style, so
     * attributes resolve from that style whatever theme the host context has; JvmOverloads gives
     * Java callers the one, two and three argument forms.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        ContextThemeWrapper(context, R.style.MyLibraryTheme), attrs, defStyle
    )
    /**
     * Set to true by every applyProperties call; this class never sets it back to false.
     */
    var required = false


    fun isRequired(): Boolean {
        return required;
    }

    /**
     * Steps run in a fixed order and later background and gravity assignments overwrite earlier
     * ones, so reordering them changes the result. Color.parseColor throws
     * IllegalArgumentException for an unparseable fontColor, bgColor or borderColor, and that
     * exception leaves this method with the view only partly styled.
     */
    @SuppressLint("ResourceAsColor")
    fun applyProperties(properties: TextProperties, parent: ViewGroup) {
        required = true


        hint = properties.text

        // Only an explicit false hides the view as GONE; null or true leave the current visibility
        // unchanged, and nothing here makes the view visible again.
        if (properties.visibility == false) {
            visibility = GONE
        }
        Logger.log(
            "SHB REV TEXT",
            "${properties.text} ${properties.height} ${properties.width} ${properties.fontSize} ${properties.lineHeight} "
        )
        // Dropping font padding removes the extra space above and below the glyphs, so the box
        // height follows the font size and line height.
        includeFontPadding = false
        println(properties)
        Logger.log("FontText", "Calling Save9")
        // A custom font is loaded only when both family and variant are present, under the key
        // family_variant, for example ff Sans and fv Bold give Sans_Bold; without a repository
        // instance or a loaded typeface the current font stays.
        if (properties.ff != null && properties.fv != null) {
            Logger.log("FontText", "Calling Save8")

            val typeface: Typeface? = if (NudgeCentralRepository.requireInstance() != null) {
                NudgeCentralRepository.loadTypeface("${properties.ff}_${properties.fv}", context)
            } else {
                null
            }

            if (typeface != null) {
                Logger.log("FontText", "Calling Save7")
                setTypeface(typeface)
                invalidate()
            }

        }



        setTextColor(Color.parseColor(properties.fontColor))
        // The size is taken as raw pixels, not scaled pixels, so the system font scale setting
        // does not change it.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, properties.fontSize.toFloat())
        Logger.log("lineHeight" + properties.text, properties.lineHeight.toString())
        Logger.log("lineHeight1" + properties.text, properties.fontSize.toString())
        val lineHeightMultValue = properties.lineHeight / properties.fontSize

        // TextView.setLineHeight exists from API 28, so older devices keep the default spacing;
        // the value is also in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lineHeight = properties.lineHeight
        }
        // Code 2 gives the number keyboard, code 3 gives text with the email address variation,
        // and 1 or any other value gives plain text.
        val inputType = when (properties.inputType) {
            1 -> InputType.TYPE_CLASS_TEXT
            2 -> InputType.TYPE_CLASS_NUMBER
            3 -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> InputType.TYPE_CLASS_TEXT
        }
        setInputType(inputType)



// Set focus and interaction
        isFocusable = true
        isFocusableInTouchMode = true
        isEnabled = true
        isClickable = true

// Background settings
        if (properties.roundness != -1) {
            // A roundness of -1 skips this step. Otherwise the drawable gets zero border widths
            // and a transparent border color; with hasBg it gets bgColor at bgOpacity, and without
            // it every color argument is transparent.
            val backgroundDrawable = if (properties.hasBg) {
                BorderDrawable(
                    0f, 0f, 0f, 0f,
                    Color.TRANSPARENT,
                    properties.roundness,
                    Color.TRANSPARENT,
                    Color.parseColor(properties.bgColor),
                    properties.bgOpacity
                )
            } else {
                BorderDrawable(
                    0f, 0f, 0f, 0f,
                    Color.TRANSPARENT,
                    properties.roundness,
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    Color.TRANSPARENT
                )
            }
            background = backgroundDrawable
        }

// Border settings
        if (properties.hasBorder) {
            // A border replaces the background set above, so this drawable carries the fill too:
            // bgColor at bgOpacity with hasBg, or bgColor with 0 as the last argument without it.
            // bgColor is parsed in both branches, so it must be a valid color string even when
            // hasBg is false.
            val borderDrawable = if (properties.hasBg) {
                BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    Color.parseColor(properties.borderColor),
                    properties.roundness,
                    properties.borderOpacity,
                    Color.parseColor(properties.bgColor),
                    properties.bgOpacity
                )
            } else {
                BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    Color.parseColor(properties.borderColor),
                    properties.roundness,
                    properties.borderOpacity,
                    Color.parseColor(properties.bgColor),
                    0
                )
            }
            background = borderDrawable
        }

        if (properties.hasBg == true) {

            properties.asset?.let { Logger.log("bgUrl", it) }
            // The image listener is added only for a non-empty asset, which is what its non-null
            // assertion on asset relies on. Its image later replaces whichever background was set
            // above, adding the border layer again when hasBorder is set.
            if (properties.asset != null && properties.asset.length > 0) {
                val imageLayoutListener = BackgroundImageLayoutListener(this, properties)
                getViewTreeObserver().addOnGlobalLayoutListener(imageLayoutListener)
            }
        }



        var layoutWidth: Int
        var layoutHeight: Int
        // The value -1 means no weight was chosen; only a full-size dimension along a linear
        // parent's main axis changes it, and then the weighted LinearLayout params are built.
        var weight: Int = -1
        setPadding(
            properties.padding.left,
            properties.padding.top + 0,
            properties.padding.right,
            properties.padding.bottom + 0
        )


        // FrameLayout parents use the same size rules as linear ones: fullWidth or fullHeight give
        // MATCH_PARENT, fixed gives constWidth or constHeight in pixels, and any other value gives
        // WRAP_CONTENT.
        if (parent is FrameLayout) {

            val layoutParams: FrameLayout.LayoutParams

            if (properties.width == "fullWidth") {
                layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 1
            } else {


                if (properties.width == "fixed") {
                    layoutWidth = properties.constWidth
                } else {
                    layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }

            if (properties.height == "fullHeight") {
                layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 1
            } else {


                if (properties.height == "fixed") {
                    layoutHeight = properties.constHeight
                } else {
                    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }



            layoutParams = FrameLayout.LayoutParams(layoutWidth, layoutHeight)

            layoutParams.setMargins(
                properties.margin.left,
                properties.margin.top,
                properties.margin.right,
                properties.margin.bottom
            )

            // This gravity positions the text inside the field, while layoutParams.gravity below
            // positions the field inside its parent; an unknown alignment keeps the current text
            // gravity.
            gravity = when (properties.alignment) {
                "center" -> Gravity.CENTER
                "left" -> Gravity.START
                "right" -> Gravity.END
                else -> gravity // Keep default
            }

            Logger.log(
                "Interaction",
                "${properties.horiAlignment}, ${properties.verAlignment}"
            )
            // Set horizontal alignment
            val horizontalGravity = when (properties.horiAlignment) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> 0 // Default gravity
            }
            val verticalGravity = when (properties.verAlignment) {
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER_VERTICAL
                "top" -> Gravity.TOP
                else -> 0 // Default gravity
            }
            // An unknown horizontal or vertical value contributes 0, so only the known axis is
            // set; for example horiAlignment center and verAlignment bottom combine into
            // CENTER_HORIZONTAL with BOTTOM.
            layoutParams.gravity = verticalGravity.or(horizontalGravity)

            setLayoutParams(layoutParams)
        } else {
            val layoutParams: LinearLayout.LayoutParams
            if (parent is LinearLayout) {
                Logger.log("here", "its linear layout")
                // In a horizontal LinearLayout only fullWidth sets a weight of 1, and in a
                // vertical one only fullHeight does, so the weight applies along the parent's
                // orientation.
                if (parent.orientation == LinearLayout.HORIZONTAL) {
                    Logger.log("here", "its h linear layout ${properties.height}")
                    if (properties.width == "fullWidth") {
                        layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT
                        weight = 1
                    } else {


                        if (properties.width == "fixed") {
                            layoutWidth = properties.constWidth
                        } else {
                            layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }

                    if (properties.height == "fullHeight") {
                        layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT
                    } else {


                        if (properties.height == "fixed") {
                            layoutHeight = properties.constHeight
                        } else {
                            layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }


                } else {
                    Logger.log("here", "its v linear layout ${properties.height}")
                    if (properties.width == "fullWidth") {
                        layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT
                    } else {


                        if (properties.width == "fixed") {
                            layoutWidth = properties.constWidth
                        } else {
                            layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }

                    if (properties.height == "fullHeight") {
                        layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT
                        weight = 1
                    } else {


                        if (properties.height == "fixed") {
                            layoutHeight = properties.constHeight
                        } else {
                            layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }


                }


            } else {
                // A parent that is neither FrameLayout nor LinearLayout gets WRAP_CONTENT both
                // ways; weight stays -1, so the unweighted LinearLayout params are used.
                layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT
            }


            // Example: in a horizontal LinearLayout with width fullWidth and height fixed at
            // constHeight 120, this builds MATCH_PARENT by 120 pixels with weight 1.0.
            layoutParams = if (weight != -1) LinearLayout.LayoutParams(
                layoutWidth,
                layoutHeight,
                weight.toFloat()
            ) else LinearLayout.LayoutParams(
                layoutWidth,
                layoutHeight
            )
            Logger.log("marginleft", properties.margin.bottom.toString() + properties.text)
            layoutParams.setMargins(
                properties.margin.left,
                properties.margin.top,
                properties.margin.right,
                properties.margin.bottom
            )

            gravity = when (properties.alignment) {
                "center" -> Gravity.CENTER
                "left" -> Gravity.START
                "right" -> Gravity.END
                else -> gravity // Keep default
            }


            Logger.log("LAlignment", "${properties.horiAlignment}, ${properties.verAlignment}")
            // Set horizontal alignment
            val horizontalGravity = when (properties.horiAlignment) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> 0 // Default gravity
            }
            val verticalGravity = when (properties.verAlignment) {
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER_VERTICAL
                "top" -> Gravity.TOP
                else -> 0 // Default gravity
            }
            layoutParams.gravity = verticalGravity.or(horizontalGravity)

            setLayoutParams(layoutParams)
        }
    }

    /**
     * Holds the typeface from the last detach until the next attach, and is null at all other
     * times.
     */
    private var detachedTypeface: Typeface? = null

    /**
     * The saved font is restored only while the current typeface is still Typeface.DEFAULT, so a
     * font set while the view was detached is kept; the saved value is cleared either way.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val saved = detachedTypeface
        detachedTypeface = null
        if (saved != null && typeface == Typeface.DEFAULT) {
            setTypeface(saved)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A reattached view gets back the font it had when it was detached.
        detachedTypeface = typeface
        // DEFAULT is the exact value onAttachedToWindow checks before restoring, so any other font
        // set in between wins over the saved one.
        setTypeface(Typeface.DEFAULT) // Reset to default font

    }
}
