package com.zenmevan.nudgecorev2.experiences.stories.models

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryClickListener
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONObject

/**
 * Fills a story tray. initializeWithShimmer and showStories, in the two files beside this one,
 * are its extension functions.
 */
class StoryComapanion {
    companion object {
        /**
         * Height of each circle's item layout.
         */
        const val childviews = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

/**
 * Session state of the story trays. check is true after the last showStories call failed.
 */
class StorySessionData {
    object NudgeStorySession {
        var check = false
    }
}

/**
 * Depth-first search from view, view itself included: the first view of the given type, or null.
 */
fun <T : View> findViewByType(view: View?, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            findViewByType(view.getChildAt(i), type)?.let { return it }
        }
    }
    return null
}

internal fun logRecyclerViewSize(recyclerView: RecyclerView, tag: String) {
    Logger.log("RVSize", "$tag: ${recyclerView.width}x${recyclerView.height}, items ${recyclerView.adapter?.itemCount}")
}

/**
 * Click listener of the placeholder adapter: its items carry no story, so clicks do nothing.
 */
internal class ShimmerAdapterListener : StoryClickListener {
    override fun onStoryClick(story: JSONObject, arrayposition: Int) {
    }
}

/**
 * Watches the placeholder adapter of a tray and logs the list's size when its items change.
 */
internal class ShimmerDataObserver(
    companion: StoryComapanion,
    private val recyclerView: RecyclerView,
    private val tray: NudgeStoryTray
) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
        logRecyclerViewSize(recyclerView, tray.tag.toString())
    }
}
