/*
 * Shows story items in the RecyclerView inside a NudgeStoryTray and reports an experience-open
 * event first. Campaign and first-story details go into a custom map that is dispatched through
 * NudgeGlobalCallbackManager. The list then gets a new StoriesAdapter carrying the tray's heading
 * and subheading colors, either directly or, when a StoriesAdapter is already attached, through a
 * posted full reset. StorySessionData.NudgeStorySession.check ends false on success and true when
 * anything throws.
 */
package com.zenmevan.nudgecorev2.experiences.stories.models

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import com.zenmevan.nudgecorev2.experiences.stories.core.StoriesAdapter
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryClickListener
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONObject

internal fun StoryComapanion.showStories(viewId: Int, stories: List<JSONObject>, clickListener: StoryClickListener, taskDetails: JSONObject?, componentName:String){
    try {

        Logger.log("Story","Showing Stories: ${stories.size}")
        val context= NudgeSessionData.context
        // The session context must be an Activity that holds the tray; a failed cast or a missing
        // view throws and lands in the catch block.
        val  container=(context as Activity).findViewById<NudgeStoryTray>(viewId)!!
        val  storiesRecyclerView=findViewByType(container,RecyclerView::class.java)!!
        val customMap = hashMapOf<String, Any>()
        // When taskDetails is null, the safe call yields null and toString turns it into the
        // literal text "null", so CAMPAIGN_ID is always set.
        customMap["CAMPAIGN_ID"] = taskDetails?.let { JsonUtils.getString("id",it) }.toString()
        val vars = taskDetails?.let { JsonUtils.getObject("vars",it) }
        // CAMPAIGN_NAME comes from vars.s_title; a missing taskDetails or vars object likewise
        // ends up as the text "null".
        customMap["CAMPAIGN_NAME"] = if(taskDetails != null && vars!=null){
            JsonUtils.getString("s_title",vars)
        } else{
            null
        }.toString()
        // The display fields describe only the first story; an empty list leaves DISPLAY_ID and
        // DISPLAY_NAME out of the map.
        if(stories.size>0){
            customMap["DISPLAY_ID"] = stories[0]?.let { JsonUtils.getString("id",it) } ?: ""
            customMap["DISPLAY_NAME"] = stories[0]?.let { JsonUtils.getString("name",it) } ?: ""
        }
        customMap["COMPONENT_ID"] = componentName
        customMap["DISPLAY_TYPE"] = "BANNER"
        val nudgeEvent = NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name, customMap)
        NudgeGlobalCallbackManager.dispatchEvent(nudgeEvent)
        val nudgeSchema = hashMapOf<String, Any?>()
        nudgeSchema["HEIGHT"]=500
        nudgeSchema["WIDTH"] = storiesRecyclerView.width
        nudgeSchema["TAG"] = container.tag
        // Set up RecyclerView
        storiesRecyclerView.layoutManager = LinearLayoutManager(NudgeSessionData.context, LinearLayoutManager.HORIZONTAL, false)
        // This is a safe cast, so any other adapter, or no adapter at all, takes the first-time
        // path.
        val currentAdapter = storiesRecyclerView.adapter as? StoriesAdapter

        if (currentAdapter == null) {
            // First time setting the adapter
            storiesRecyclerView.adapter = StoriesAdapter(stories, clickListener,container.headingLColor,container.headingDColor,container.subheadingDColor,container.subheadingLColor)
            logRecyclerViewSize(storiesRecyclerView,container.tag.toString())
        } else {
            Logger.log("Story","Adapter not null")
            // Log the current child count before removal
            Logger.log("RecyclerView", "Child count before removal: ${storiesRecyclerView.childCount}")

            // The reset is posted to the view's message queue, so it runs after this function
            // returns, and the old adapter stays attached until then.
            storiesRecyclerView.post {
                Logger.log("Story","Before setting adapter, stories size: ${currentAdapter.itemCount}")
                // Detaching the adapter and layout manager, clearing the recycled pool and
                // removing children keeps view holders of the old adapter out of the new one.
                storiesRecyclerView.adapter = null // Clear the old adapter
                storiesRecyclerView.layoutManager = null
                storiesRecyclerView.recycledViewPool.clear()
                storiesRecyclerView.removeAllViews() // Remove lingering views
                // Re-set the layout manager
                storiesRecyclerView.layoutManager = LinearLayoutManager(NudgeSessionData.context, LinearLayoutManager.HORIZONTAL, false)
                storiesRecyclerView.adapter = StoriesAdapter(stories, clickListener,container.headingLColor,container.headingDColor,container.subheadingDColor,container.subheadingLColor)
                logRecyclerViewSize(storiesRecyclerView,container.tag.toString())

                storiesRecyclerView.requestLayout()
            }

            // This is read before the posted block runs, so it still sees the previous adapter and
            // logs that adapter's item count.
            val adapter = storiesRecyclerView.adapter as? StoriesAdapter
            Logger.log("Story","Adapter assigned, item count: ${adapter?.itemCount ?: -1}")
        }

        StorySessionData.NudgeStorySession.check = false;

    }catch (e: Exception){
        StorySessionData.NudgeStorySession.check = true;
        ExceptionLogger.logException(e, StringBuilder().append("Error in showStories: "), "RVShimmer")
    }
}
