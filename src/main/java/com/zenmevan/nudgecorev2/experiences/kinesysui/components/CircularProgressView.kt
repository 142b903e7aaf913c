/*
 * Draws a row of dots as a step indicator, lighting them from a progress value. Each setter stores
 * its value and calls invalidate so onDraw repaints, and onMeasure sizes the view from maxProgress
 * and padding. In filled mode at most three dots are drawn and only one of them is lit; otherwise
 * every dot up to progress is lit. setTotalCircles needs to run before setProgress, since the
 * mapping in setProgress reads totalCircles and onDraw compares the result with maxProgress, which
 * setTotalCircles caps at three.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.view.View
import com.zenmevan.nudgecorev2.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CircularProgressView(context: Context) : View(context, null, 0) {

    /**
     * Read only by setProgress, to decide whether the given step is mapped onto three positions.
     */
    private var totalCircles = 0
    private var maxProgress = 10
    private var filledColor = "#EC2227"
    private var unfilledColor = "#220050"
    private val circleRadius = 5f
    private val circleSpacing = 10f
    private var progress = 0
    private var filled: Boolean = false

    init {
        // Reads the totalCircles attribute into maxProgress, keeping 10 when it is absent; recycle
        // sits in finally so the TypedArray is released even if the read throws.
        context.theme.obtainStyledAttributes(
            null,
            R.styleable.CircleProgressBar,
            0, 0
        ).apply {
            try {
                maxProgress = getInteger(R.styleable.CircleProgressBar_totalCircles, maxProgress)
            } finally {
                recycle()
            }
        }
    }

    private val filledPaint = Paint().apply {
        color = Color.parseColor(filledColor)
        style = Paint.Style.FILL
    }

    private val unfilledPaint = Paint().apply {
        color = Color.parseColor(unfilledColor)
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        Log.d(
            "NudgeCircularProgressView",
            "onDraw called with progress: $progress, maxProgress: $maxProgress"
        )
        // Dot centers start one radius past the left padding and step 2 * 5 + 10 = 20 px, so with
        // no padding they sit at 5, 25, 45 and so on, all on the vertical center.
        var startX = circleRadius + paddingLeft
        if (!filled) {
            for (i in 1..maxProgress) {
                val paint = if (i <= progress) filledPaint else unfilledPaint
                canvas.drawCircle(startX, height / 2f, circleRadius, paint)
                startX += circleRadius * 2 + circleSpacing
            }
        } else {
            // Compact mode: at most three circles, only the one for the first, a middle or the last step is lit
            val totalProgressCircles = Math.min(3, maxProgress)
            startX += 15
            for (i in 1..totalProgressCircles) {
                // Example: setTotalCircles(7) then setProgress(4) leaves maxProgress 3 and
                // progress 2, so only the middle dot lights; setProgress(7) stores 3, equal to
                // maxProgress, so only the last one does.
                val paint =
                    if ((progress == 1 && i == 1) || ((progress in 2 until maxProgress) && (i == 2)) || ((progress == maxProgress) && (i == totalProgressCircles))) filledPaint else unfilledPaint
                canvas.drawCircle(startX, height / 2f, circleRadius, paint)
                startX += circleRadius * 2 + circleSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With maxProgress 10 and no padding, the width is 220 and the height is 10.
        var desiredWidth = (circleRadius * 2 * maxProgress + circleSpacing + paddingLeft +
                paddingRight).toInt() * 2
        var desiredHeight = (circleRadius * 2 + paddingTop + paddingBottom).toInt()

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // AT_MOST caps the preferred size at the parent's limit, EXACTLY takes the parent's size
        // as is, and UNSPECIFIED keeps the preferred size.
        desiredWidth = when (widthMode) {
            MeasureSpec.AT_MOST -> Math.min(desiredWidth, widthSize)
            MeasureSpec.EXACTLY -> widthSize
            else -> desiredWidth
        }

        desiredHeight = when (heightMode) {
            MeasureSpec.AT_MOST -> Math.min(desiredHeight, heightSize)
            MeasureSpec.EXACTLY -> heightSize
            else -> desiredHeight
        }

        setMeasuredDimension(desiredWidth, desiredHeight)
    }


    fun setTotalCircles(total: Int) {
        totalCircles = total
        maxProgress = Math.min(3, total)
        invalidate()
    }

    fun setFillType(filled: Boolean) {
        this.filled = filled
        invalidate()
    }

    fun setFilledColor(color: String) {
        filledColor = color
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, and by
        // then filledColor has already been replaced.
        filledPaint.color = Color.parseColor(color)
        invalidate()
    }

    fun setUnfilledColor(color: String) {
        unfilledColor = color
        unfilledPaint.color = Color.parseColor(color)
        invalidate()
    }

    fun setProgress(progress: Int) {
        // With more than three steps, progress is mapped onto first, middle and last position
        this.progress = if (totalCircles > 3) {
            // With totalCircles 6, 1 maps to 1, 6 maps to 3, and any other value, such as 4, maps
            // to 2.
            when (progress) {
                1 -> 1
                totalCircles -> 3
                else -> 2
            }
        } else {
            progress
        }
        invalidate()
        CoroutineScope(Dispatchers.IO).launch {
            delay(100)
            CoroutineScope(Dispatchers.Main).launch {
            }
        }
    }
}
