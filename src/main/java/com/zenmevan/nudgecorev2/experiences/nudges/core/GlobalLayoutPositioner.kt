/*
 * Repositions the nudge's popup after a layout pass. On the first global layout callback it
 * unregisters itself and starts popupPositionCoroutine on the main dispatcher with the layout,
 * nudge and anchor it holds.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GlobalLayoutPositioner(
    private val layout: LinearLayout,
    private val nudge: CoachmarkNudge,
    private val anchor: View
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing the listener first makes it fire once, instead of repositioning again on every
        // later layout pass.
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        CoroutineScope(Dispatchers.Main).launch {
            popupPositionCoroutine(layout, nudge, anchor)
        }
    }
}
