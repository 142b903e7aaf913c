/*
 * Draws a row of pill-shaped segments that fill one after another. A single ValueAnimator runs
 * from 0 to 1 over the current segment's duration; its updates set progress and redraw. Its end
 * callback advances currentSegment and starts the next run until the last segment, then notifies
 * the progress listener. Manual navigation (nextSegment, previousSegment and the resets) cancels
 * the running animator with navigating raised, so the end callback fired by cancel does not
 * advance on its own. onMeasure sets segmentWidth, which onDraw needs before anything is visible.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.utility.Logger

class SegmentedProgressBar(
    context: Context, attrs: AttributeSet?,
) : View(context, attrs) {

    /**
     * True only around a deliberate cancel. ValueAnimator.cancel calls onAnimationEnd
     * synchronously, and this flag stops that callback from advancing or reporting completion.
     */
    private var navigating: Boolean = false
    private val defaultSegmentCount = 5
    private val defaultBackgroundColor = Color.GRAY
    private val defaultProgressColor = Color.WHITE
    private val defaultDuration = 1000L // default animation duration in milliseconds
    private val defaultPadding = 10 // default padding in pixels

    private var segmentCount: Int = defaultSegmentCount

    @JvmField
    var backgroundColor: Int = defaultBackgroundColor

    @JvmField
    var progressColor: Int = defaultProgressColor
    // Animation duration of each segment, by segment index
    private var segmentDurations: Array<Long> =
        Array(defaultSegmentCount) { defaultDuration } // Default duration for each segment

    /**
     * Duration in ms of the segment now animating; getCurrentProgress also uses it.
     */
    private var currentDuration: Long = defaultDuration
    /**
     * Fraction from 0 to 1 of the current segment that is filled, written by the animator's update
     * listener.
     */
    private var progress = 0f
    private var currentSegment = 0
    /**
     * Pixel width per segment, set in onMeasure; it stays 0 until the first measure.
     */
    private var segmentWidth = 0
    private var padding: Int = defaultPadding
    private var animator: ValueAnimator? = null
    private val paint = Paint()
    private var segmentListener: OnSegmentAnimationEndListener? = null
    private var progressListener: OnProgressAnimationEndListener? = null


    /**
     * Called with the index of the segment that has just started after the previous one finished
     * on its own. Manual navigation does not call it.
     */
    fun interface OnSegmentAnimationEndListener {
        fun onSegmentAnimationEnd(segment: Int)
    }

    interface OnProgressAnimationEndListener {
        fun onProgressAnimationEnd()
    }

    /**
     * segmentDurations is sized to the XML segmentCount, and every entry gets the single XML
     * duration.
     */
    init {
        // Read custom attributes if needed
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.SegmentedProgressBar)
        segmentCount = typedArray.getInt(
            R.styleable.SegmentedProgressBar_segmentCount,
            defaultSegmentCount
        )
        backgroundColor = typedArray.getColor(
            R.styleable.SegmentedProgressBar_progressbackgroundColor,
            defaultBackgroundColor
        )
        progressColor = typedArray.getColor(
            R.styleable.SegmentedProgressBar_progressColor,
            defaultProgressColor
        )
        val duration = typedArray.getInt(
            R.styleable.SegmentedProgressBar_animationDuration,
            defaultDuration.toInt()
        ).toLong()
        segmentDurations = Array(segmentCount) { duration }
        currentDuration = duration
        typedArray.recycle()

        paint.isAntiAlias = true
    }

    /**
     * The flag is raised around cancel so the end callback does not start the next segment on a
     * detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        navigating = true
        animator?.cancel() // Cancel the animator when the view is detached
        navigating = false
        animator = null
        Logger.log("Animation", "Animation canceled on view destruction")
    }


    /**
     * Restarts from 0 on whatever currentSegment and currentDuration hold, so callers set those
     * first. navigating is false when this returns, because it is cleared right after the cancel.
     */
    fun startAnimation() {
        Logger.log("Animation", "Called")
        navigating = true
        animator?.cancel() // Cancel any previous animation
        navigating = false

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = currentDuration
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                progress = animation.animatedValue as Float
                invalidate()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {

                    // The index is bumped and the next run started before the listener hears about
                    // it, so the listener gets the new index. For example, finishing segment 0
                    // reports 1.
                    if (!navigating && currentSegment < segmentCount - 1) {
                        currentSegment++
                        currentDuration = segmentDurations[currentSegment]
                        startAnimation()
                        segmentListener?.onSegmentAnimationEnd(currentSegment)
                    } else if (!navigating && currentSegment == segmentCount - 1) {
                        progressListener?.onProgressAnimationEnd()
                    }
                    // Clears the flag raised by a deliberate cancel so the next natural end
                    // advances again.
                    navigating = false
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        animator?.start()
    }

    /**
     * Unlike resetSegments, it does not call invalidate; the first animator update redraws.
     */
    public fun resetProgress() {
        currentSegment = 0
        progress = 0f
        currentDuration = segmentDurations.get(index = 0)
        Logger.log("Animation", "Called1")
        startAnimation()
    }

    public fun nextSegment() {
        // Does nothing at the last segment. The end callback fired by cancel sees navigating true
        // and clears it.
        if (currentSegment < segmentCount - 1) {
            navigating = true
            animator?.cancel() // Cancel any existing animation
            currentSegment++
            progress = 0f
            Logger.log("Index segment" , ""+ segmentDurations.size + " , "+ currentSegment)
            currentDuration = segmentDurations.get(currentSegment)
            // Start animation for the next segment
            Logger.log("Animation", "Called2")

            startAnimation()
        }
    }

    fun pauseAnimation() {
        if (animator?.isRunning == true) {
            animator?.pause()
        }
    }

    fun resumeAnimation() {
        if (animator?.isPaused == true) {
            animator?.resume()
        }
    }

    /**
     * Elapsed ms within the current segment; for example, progress 0.25 of 4000 ms gives 1000.
     */
    fun getCurrentProgress(): Float {
        return progress * currentDuration
    }

    public fun previousSegment() {
        // Does nothing on the first segment.
        if (currentSegment > 0) {
            navigating = true

            animator?.cancel() // Cancel any existing animation
            currentSegment--
            progress = 0f
            currentDuration = segmentDurations.get(index = currentSegment)
            // Start animation for the previous segment
            Logger.log("Animation", "Called3")
            startAnimation()
        }
    }

    public fun resetSegments() {
        navigating = true
        animator?.cancel() // Cancel any existing animation
        currentSegment = 0
        progress = 0f
        currentDuration = segmentDurations.get(index = 0)
        // Start animation for the first segment
        Logger.log("Animation", "Called4")
        startAnimation()
        invalidate()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Half the height as the corner radius turns each bar into a pill.
        val radius = height / 2f
        var left = 0f

        for (i in 0 until segmentCount) {
            paint.color = backgroundColor
            canvas.drawRoundRect(
                left, 0f, left + segmentWidth, height.toFloat(), radius, radius, paint
            )

            // Earlier segments are fully filled, the current one is filled by progress, and later
            // ones show only background.
            if (i < currentSegment) {
                paint.color = progressColor
                canvas.drawRoundRect(
                    left, 0f, left + segmentWidth, height.toFloat(), radius, radius, paint
                )
            } else if (i == currentSegment) {
                paint.color = progressColor
                canvas.drawRoundRect(
                    left,
                    0f,
                    left + segmentWidth * progress,
                    height.toFloat(),
                    radius,
                    radius,
                    paint
                )
            }

            // padding here is the gap between segments, not View padding.
            left += segmentWidth + padding
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val totalPadding = (segmentCount - 1) * padding
        // Integer division: width 503 with 5 segments and a gap of 10 gives (503-40)/5 = 92 px,
        // and the 3 leftover pixels stay empty on the right.
        segmentWidth = (measuredWidth - totalPadding) / segmentCount
    }

    /**
     * segmentDurations keeps its old size; a later setAnimationDurations call must match the new
     * count.
     */
    fun setSegmentCount(count: Int) {
        segmentCount = count
        requestLayout()
        invalidate()
    }

    /**
     * Overrides View's setBackgroundColor: it only changes the unfilled segment color and sets no
     * view background.
     */
    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressColor = color
        invalidate()
    }

    /**
     * Sets the gap between segments; segmentWidth is recomputed only on the next onMeasure.
     */
    fun setPadding(padding: Int) {
        this.padding = padding
        invalidate()
    }

    /**
     * Throws IllegalArgumentException on a size mismatch. The array is stored as given and
     * currentDuration is left unchanged, so the running segment keeps its old length.
     */
    fun setAnimationDurations(durations: Array<Long>) {
        require(durations.size == segmentCount) { "Number of animation durations must match the segment count" }
        segmentDurations = durations
    }

    fun setOnSegmentAnimationEndListener(listener: OnSegmentAnimationEndListener) {
        segmentListener = listener
    }

    fun setOnProgressAnimationEndListener(listener: OnProgressAnimationEndListener) {
        progressListener = listener
    }


}
