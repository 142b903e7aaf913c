/*
 * Builds a scroll listener that switches whether a bottom sheet may be dragged, based on where its
 * WebView is scrolled and which way the finger moves. A positive distanceY means the finger moved
 * up. canScrollVertically(-1) is true while the page is not at its top, and canScrollVertically(1)
 * while it is not at its bottom. The result comes from super.onScroll, which returns false, so the
 * listener never consumes the scroll.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenmevan.nudgecorev2.utility.Logger

internal fun swipeUpGestureListener(
    webView: WebView,
    bottomSheetDialog: BottomSheetDialog
): GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // The first pass locks the sheet while the page can still scroll the way the finger
            // pushes it: upward, or downward in small steps of less than 30 px per event.
            if (webView.canScrollVertically(-1) && distanceY > 0) {
                Logger.log("Scroll", "1")
                bottomSheetDialog.behavior.isDraggable = false
            } else if (webView.canScrollVertically(1) && (distanceY < 0) && distanceY > -30f) {
                Logger.log("Scroll", "2 " + webView.canScrollVertically(-1))
                Logger.log("Scroll", "2 " + distanceY)
                bottomSheetDialog.behavior.isDraggable = false
            }
            // The second pass runs after the first and can override it. It unlocks the sheet when
            // the page is at its top and the finger moves down more than 30 px in one event, or
            // when the page is at its bottom and the finger moves down. Example at the top of a
            // long page: distanceY -10 locks the sheet in the first pass and neither unlock case
            // matches, while -40 skips the first pass and unlocks in the second.
            if (!webView.canScrollVertically(-1) && (distanceY < -30f)) {
                Logger.log("Scroll", "3")
                bottomSheetDialog.behavior.isDraggable = true
            } else if (!webView.canScrollVertically(1) && (distanceY < 0)) {
                Logger.log("Scroll", "4")
                bottomSheetDialog.behavior.isDraggable = true
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }
