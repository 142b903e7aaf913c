package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Region
import android.util.Log
import android.view.MotionEvent
import android.view.View

/**
 * Full-screen scrim with a hole cut at targetRect. The three nullable flags count as set only when
 * they are exactly true (or, for interactiveTarget, exactly false); null counts as neither.
 */
class OverlayView(
    context: Context,
    private val targetRect: Rect,
    private val overlayColor: String,
    private val overlayAlpha: Int,
    dismissFunction: () -> Unit,
    var dismissOutside: Boolean?,
    var interactiveTarget: Boolean?,
    var dismissTarget: Boolean?
) : View(context) {
    private val dismissAction: () -> Unit = dismissFunction

    private val overlayPaint = Paint().apply {
        isAntiAlias = true
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Convert 0..100 alpha to 0..255
        val alphaVal = (overlayAlpha * 255) / 100  // e.g., 50 => 127
        // Parse the overlay color to RGB
        val colorInt = Color.parseColor(overlayColor)
        // Any alpha inside overlayColor is dropped, so only overlayAlpha sets the scrim's
        // transparency.
        val (r, g, b) = Triple(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt))
        // Create the overlay color with alpha (ARGB)
        val scrimColor = Color.argb(alphaVal, r, g, b)
        overlayPaint.color = scrimColor

        // Save and restore keep the DIFFERENCE clip from affecting anything drawn after the scrim.
        canvas.save()
        // Clip out the target rectangle from the overlay

        canvas.clipRect(targetRect, Region.Op.DIFFERENCE)
        canvas.drawPaint(overlayPaint)
        canvas.restore()

    }

    /**
     * Handle touches: inside targetRect the touch passes through to the target (it’s behind us)
     * only when the target is interactive; outside targetRect the overlay always consumes it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (targetRect.contains(event.x.toInt(), event.y.toInt())) {
            // The event action is not checked, so this can run for each event of one gesture. A
            // null interactiveTarget does not count as non-interactive here.
            if (dismissTarget == true || (dismissOutside == true && interactiveTarget == false)) {
                dismissAction()
            }
            // Let the click pass through only if interactive
            return interactiveTarget != true
        } else {
            Log.d("OverlayView", "Touch event outside targetRect")

            // Outside target => overlay consumes
            if (dismissOutside == true) {
                dismissAction()
            }
            // Every touch outside the hole is consumed, whether or not it dismisses.
            return true
        }
    }
}
