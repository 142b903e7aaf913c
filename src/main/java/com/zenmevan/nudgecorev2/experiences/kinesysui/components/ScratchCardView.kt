/*
 * Draws a scratch-off cover over whatever lies behind the view and erases it along the user's
 * finger. onSizeChanged paints the drawable, or a solid color, into an offscreen bitmap the size
 * of the view. onTouchEvent traces a smoothed path and strokes it into that bitmap with a clearing
 * paint, and onDraw copies the bitmap to the screen inside a rounded clip. When the finger lifts,
 * sampled transparent pixels decide whether to report success to the listener and hide the view.
 * The bitmap, canvas, path and paints must exist before the first touch, so onSizeChanged has to
 * run first.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.utility.ScaleUtils

class ScratchCardView : View {
    private var scratchDrawable: Drawable? = null
    /**
     * Stroke width in pixels for the erasing paint; defaults to 70dp converted through ScaleUtils.
     */
    private var scratchWidth = 0f

    /**
     * Offscreen cover the size of the view: touches erase it and onDraw shows it. Null before
     * first sizing and while detached.
     */
    private var scratchBitmap: Bitmap? = null
    private var scratchCanvas: Canvas? = null
    private var scratchPath: Path? = null
    private var scratchPaint: Paint? = null
    private var bitmapPaint: Paint? = null
    private var scratchListener: OnScratchListener? = null
    private var scratchEnabled = true
    private var cornerRadius = 0f

    /**
     * Previous touch point, updated after every event. It serves both the 4 px move threshold and
     * the curve's control point.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Attributes are read twice: first with no AttributeSet, so only theme defaults apply, then
     * with the given set, whose values overwrite them.
     */
    constructor(context: Context) : super(context) {
        loadAttributes(getContext(), null)
        loadAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadAttributes(getContext(), null)
        loadAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadAttributes(getContext(), null)
        loadAttributes(context, attrs)
    }
    private fun loadAttributes(context: Context, attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ScratchCard)
        scratchDrawable = attributes.getDrawable(R.styleable.ScratchCard_scratchDrawable)
        scratchWidth = attributes.getDimension(R.styleable.ScratchCard_scratchWidth, ScaleUtils.dpToPx(context, 70f))
        cornerRadius = attributes.getDimension(R.styleable.ScratchCard_scornerRadius, 0f) // Default to 0 if not set

        attributes.recycle()
    }
    /**
     * Rebuilds the cover when the view returns to a window already sized, since detaching
     * discarded it. The size check keeps createBitmap from being asked for a zero-sized bitmap,
     * which it rejects.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (scratchBitmap == null && width > 0 && height > 0) {
            onSizeChanged(width, height, width, height)
        }
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Freeing the pixels and dropping the reference makes onDraw skip drawing until
        // onAttachedToWindow or onSizeChanged builds a new cover.
        if (scratchBitmap != null) {
            scratchBitmap!!.recycle()
        }
        scratchBitmap = null
    }

    /**
     * Receives true on finger lift when the cleared share reaches 7 percent by the measure in
     * onTouchEvent, otherwise false.
     */
    interface OnScratchListener {
        fun onScratch(progress: Boolean)
    }
    override fun onDraw(canvas: Canvas) {
        scratchBitmap?.let {
            // Define the clipping path with rounded corners
            val clipPath = Path()
            val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            // A radius of 0 gives square corners; cover pixels outside the rounded rect are not
            // drawn.
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)

            // Apply the clipping path
            canvas.clipPath(clipPath)
            canvas.drawBitmap(it, 0f, 0f, bitmapPaint)
        }
        super.onDraw(canvas)
    }
    /**
     * Each resize discards the old cover and starts a fresh, unscratched one, so scratching done
     * at the old size is lost. The path and paints are created once and reused.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (scratchBitmap != null) {
            scratchBitmap!!.recycle()
        }

        scratchBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        scratchCanvas = Canvas(scratchBitmap!!)

        if (scratchDrawable != null) {
            scratchDrawable!!.setBounds(0, 0, scratchBitmap!!.width, scratchBitmap!!.height)
            scratchDrawable!!.draw(scratchCanvas!!)
        } else {
            // Solid fill used when no scratchDrawable was supplied.
            scratchCanvas!!.drawColor(-0xff6347)
        }

        if (scratchPath == null) {
            scratchPath = Path()
        }
        if (scratchPaint == null) {
            scratchPaint = Paint()
            scratchPaint!!.isAntiAlias = true
            scratchPaint!!.isDither = true
            scratchPaint!!.style = Paint.Style.STROKE
            scratchPaint!!.isFilterBitmap = true
            scratchPaint!!.strokeJoin = Paint.Join.ROUND
            scratchPaint!!.strokeCap = Paint.Cap.ROUND
            scratchPaint!!.strokeWidth = scratchWidth
            // CLEAR sets every stroked pixel to fully transparent, value 0, which is exactly what
            // the ACTION_UP count checks for.
            scratchPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        if (bitmapPaint == null) {
            bitmapPaint = Paint()
        }
    }
    /**
     * Returns false when disabled so events go to views behind; otherwise it consumes every event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!scratchEnabled) {
            return false
        }

        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each new touch starts a new path; earlier strokes stay erased in the bitmap.
                scratchPath!!.reset()
                scratchPath!!.moveTo(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(x - lastX)
                val dy = Math.abs(y - lastY)
                // Moves under 4 px on both axes add no curve, though lastX and lastY still advance
                // below.
                if (dx >= 4 || dy >= 4) {
                    // Curves toward the midpoint of the last and current points, using the last
                    // point as control. For example, last (10,10) and now (20,16) end the curve at
                    // (15,13).
                    scratchPath!!.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
                }
            }

            MotionEvent.ACTION_UP -> {
                scratchPath!!.lineTo(x, y)
                if (scratchListener != null) {
                    val height = scratchBitmap!!.height
                    val width = scratchBitmap!!.width

                    val sampleStep = 3 // increase this to reduce accuracy/improve speed

                    // count the fully transparent (scratched) pixels among the sampled ones
                    var clearedPixelCount = 0
                    for (col in 0 until width step sampleStep) {
                        for (row in 0 until height step sampleStep) {
                            if (scratchBitmap!!.getPixel(col, row) == 0) {
                                clearedPixelCount++
                            }
                        }
                    }

                    // Divides by all pixels, not by the sampled ones. With step 3, a fully cleared
                    // 300x300 cover gives 10000/90000 ≈ 11.1%, so reaching 7 needs about 63% of
                    // the sampled points cleared.
                    val clearedPercentage = (clearedPixelCount.toFloat() / (width * height)) * 100
                    scratchListener!!.onScratch(clearedPercentage >= 7)

                    if (clearedPercentage >= 7) {
                        // Hides the whole view once the threshold is met, revealing what lies
                        // behind it.
                        visibility = GONE
                    }
                }
            }
        }

        // The whole accumulated path is stroked again on every event; repeating CLEAR over pixels
        // already cleared changes nothing.
        scratchCanvas!!.drawPath(scratchPath!!, scratchPaint!!)
        lastX = x
        lastY = y

        invalidate()

        return true
    }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate() // Invalidate to re-draw the view with the new corner radius
    }

    /**
     * Only stores the drawable; it is painted into the cover on the next onSizeChanged.
     */
    fun setImageDrawable(drawable: Drawable) {
        scratchDrawable = drawable
        invalidate()
    }

    fun setOnScratchListener(listener: OnScratchListener?) {
        scratchListener = listener
    }

    /**
     * Checked at the start of onTouchEvent; it does not restore an erased cover.
     */
    fun setScratchEnabled(enabled: Boolean) {
        scratchEnabled = enabled
    }


}
