/*
 * On every scroll event, reports which entry of items the first visible row maps to, using the
 * adapter position modulo items.size(), so positions wrap: position 7 with 3 items gives 1. The
 * callback gets -1 when no row is visible or items is empty.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray

class ScrollListener(
    private val items: JsonArray,
    private val callback: (Int) -> Unit
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            ?: throw IllegalStateException("RecyclerView should use LinearLayoutManager")

        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisibleItemPosition != RecyclerView.NO_POSITION && items.size() > 0) {
            val firstVisibleViewPosition = firstVisibleItemPosition % items.size()
            callback(firstVisibleViewPosition)
        }else{
            callback(-1)
        }

    }
}
