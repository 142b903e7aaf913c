/*
 * Draws a horizontal row of numbered boxes from 1 to maxRating and lets the user pick one as the
 * rating. Each setter stores its value and rebuilds every box, so the row matches maxRating,
 * rating and primaryColor. Clicking box i calls setRating(i), which also notifies the listener.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView

class RatingView @JvmOverloads constructor(
    context: ContextThemeWrapper,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var maxRating = 5
    /**
     * 0 means nothing is selected. Values are not clamped, so a rating above maxRating simply
     * fills every box.
     */
    private var rating = 0
    private var primaryColor = Color.BLUE
    private var onRatingChangeListener: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        buildStars()
    }

    fun setMaxRating(max: Int) {
        maxRating = max
        buildStars()
    }

    /**
     * The listener fires here whenever this is called, so setting an initial value from code
     * triggers it just as a click does.
     */
    fun setRating(value: Int) {
        rating = value
        buildStars()
        onRatingChangeListener?.invoke(rating)
    }

    fun setPrimaryColor(color: Int) {
        primaryColor = color
        buildStars()
    }

    fun setOnRatingChangeListener(listener: (Int) -> Unit) {
        onRatingChangeListener = listener
    }

    private fun buildStars() {
        removeAllViews()
        // When maxRating is below 1 the range is empty and the row stays blank.
        for (i in 1..maxRating) {
            val star = TextView(context).apply {
                text = i.toString()
                // Sizes are in dp multiplied by density. At density 2.0 each box is 50 by 50 px,
                // with 4 px padding and an 8 px top margin. textSize is read as sp, so the 14 is
                // not multiplied.
                val scale = context.resources.displayMetrics.density
                val sizeDp = 14
                val paddingDp = 2
                textSize = sizeDp.toFloat()
                textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                setPadding(
                    (paddingDp * scale).toInt(),
                    (paddingDp * scale).toInt(),
                    (paddingDp * scale).toInt(),
                    (paddingDp * scale).toInt()
                )
                layoutParams = LayoutParams((25 * scale).toInt(), (25 * scale).toInt()).apply {
                    setMargins(
                        (0 * scale).toInt(),
                        (4 * scale).toInt(),
                        (0 * scale).toInt(),
                        (paddingDp * scale).toInt()
                    )
                }
                // Selected items get a plain fill, the rest a bordered transparent box
                var drawable: Drawable = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setStroke(1, Color.GRAY)
                    setColor(Color.TRANSPARENT)
                }
                // With rating 3 of 5, boxes 1 to 3 get a solid primaryColor fill and boxes 4 and 5
                // keep the gray outline.
                val isFilled = i <= rating
                if (isFilled) {
                    drawable = ColorDrawable(primaryColor)
                }
                background = drawable
                setTextColor(Color.WHITE)
                setOnClickListener {
                    val ratingView = this@RatingView
                    ratingView.onStarClicked(ratingView, i, this)
                }
            }
            addView(star)
        }
    }

    private fun onStarClicked(
        ratingView: RatingView,
        i: Int,
        textView: TextView
    ) {
        ratingView.setRating(i)
    }
}
