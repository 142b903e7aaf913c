/*
 * Scrolls a view into sight when no part of it lies within the root view's bounds: it finds the
 * nearest scrolling ancestor and smooth-scrolls it so the view's top lines up with the container's
 * top.
 */
package com.zenmevan.nudgecorev2.utility

import android.graphics.Rect
import android.view.View
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TooltipScroller {
    fun scrollToView(componentToHighlight: View) {
        val viewRect = android.graphics.Rect()
        componentToHighlight.getGlobalVisibleRect(viewRect)
        val screenRect = Rect(0, 0, componentToHighlight.rootView.width, componentToHighlight.rootView.height)
        // intersect is false for an empty or off-root rectangle, so only fully hidden views
        // trigger scrolling, and a partly visible view is left alone.
        if(viewRect.intersect(screenRect)) {
            Logger.debug("tooltip visible", "1")
        } else {
            var parent: View? = componentToHighlight
            // The climb starts at the view itself; without a scrolling ancestor parent ends null
            // and nothing happens.
            while (parent != null && parent !is ScrollView && parent !is NestedScrollView && parent !is RecyclerView) {
                parent = parent.parent as? View
            }
            parent?.let {
                val location = IntArray(2)
                componentToHighlight.getLocationInWindow(location)
                val componentY = location[1]

                it.getLocationInWindow(location)
                val scrollContainerY = location[1]

                // The window-y difference plus the current scroll offset is used as the target scroll
                // offset: a view at 1800 in an unscrolled container at 200 scrolls to 1600.
                val scrollDistance = componentY - scrollContainerY + it.scrollY

                // A RecyclerView ancestor stops the search but matches no branch here, so it is
                // not scrolled.
                when (it) {
                    is ScrollView -> it.smoothScrollTo(0, scrollDistance)
                    is NestedScrollView -> it.smoothScrollTo(0, scrollDistance)
                }

                CoroutineScope(Dispatchers.Main).launch {
                    delay(200)
                }
            }
        }
    }
}
