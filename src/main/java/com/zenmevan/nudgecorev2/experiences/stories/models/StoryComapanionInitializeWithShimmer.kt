/*
 * Prepares a story tray's RecyclerView before stories arrive. It installs an empty StoriesAdapter
 * with a ShimmerDataObserver unless a StoriesAdapter is already attached, then sets a horizontal
 * layout and logs the list size.
 */
package com.zenmevan.nudgecorev2.experiences.stories.models

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import com.zenmevan.nudgecorev2.experiences.stories.core.StoriesAdapter
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONObject

internal fun StoryComapanion.initializeWithShimmer(activity: Activity, viewId: Int){
    try{

        // If either lookup fails, !! throws, and the catch block logs the error instead of passing
        // it on.
        val  container=activity.findViewById<NudgeStoryTray>(viewId)!!
        val  storiesRecyclerView=findViewByType(container,RecyclerView::class.java)!!

        // Initialize RecyclerView and Shimmer adapter
        val stories = mutableListOf<JSONObject>()
        // Initialize shimmer adapter
        val shimmerAdapter = StoriesAdapter(stories,ShimmerAdapterListener())
        Logger.log("size","its null1")
        shimmerAdapter.showShimmer = false
        Logger.log("size","its null2")
        // A StoriesAdapter that is already attached, such as one set by showStories, is kept, so
        // an empty list never replaces loaded stories.
        if(storiesRecyclerView.adapter !is StoriesAdapter){
            // Set up the shimmer adapter
            storiesRecyclerView.adapter = shimmerAdapter
            storiesRecyclerView.adapter?.registerAdapterDataObserver(ShimmerDataObserver(this,storiesRecyclerView,container ))

        }
        // The layout manager is reset on every call, whichever adapter ends up attached.
        storiesRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Logging for debugging

        logRecyclerViewSize(storiesRecyclerView,container.tag.toString())

    }catch (e: Exception){
        Logger.logError("RVShimmer","Error in initializeWithShimmer: ${e.message}")
        e.printStackTrace()
    }
}
