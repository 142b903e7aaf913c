/*
 * Shows stories campaigns inside the host app's own layouts and opens the full-screen story
 * viewer. trigger builds a story tree from the task details and keys it by "id", then
 * addStoriesToSession reads the first entry's app component ids. For each id it records the task
 * in the session, finds every ViewGroup carrying that tag under the current activity's content
 * view, and renders the stories into it through StoryComapanion. Rendered stories broadcast clicks
 * locally. Because init registers the instance as a global listener, onEvent can react to an
 * internal "STORY" callback whose data keys match those broadcast extras, starting StoryActivity
 * at the clicked position.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeStoriesCallback
import com.zenmevan.nudgecorev2.experiences.stories.models.StoryComapanion
import com.zenmevan.nudgecorev2.experiences.stories.models.showStories
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.NudgeExperience
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import org.json.JSONArray
import org.json.JSONObject

class StoriesUi : NudgeExperience(), NudgeGlobalCallback {

    override val id: String? = null
    override val token: String? = null
    override val type: Int = 7

    override fun copyWith(id: String?, token: String?): NudgeExperience? {
        return null  // No-op implementation
    }


    /**
     * Registration happens at construction, so onEvent receives global events for as long as the
     * manager holds this instance.
     */
    init {
        NudgeGlobalCallbackManager.registerListener(this)
    }
    override fun getCallback(callback: CampaignRouter.NavigationListener?) {
        return
    }

    // Function to recursively get all ViewGroups with a specific tag
    fun findAllViewGroupsWithTag(root: ViewGroup, tag: Any): List<ViewGroup> {
        // The search is depth-first and pre-order: a matching parent is added before any matching
        // descendants, and matches nested inside a match are also returned. Only ViewGroups are
        // tested, so a tagged leaf view is never returned. The test uses equals, so a child
        // without a tag never matches a non-null tag.
        val matchingViews = mutableListOf<ViewGroup>()

        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)

            // Check if the child is a ViewGroup and has the specified tag
            if (child is ViewGroup) {
                if (tag == child.tag) {
                    matchingViews.add(child) // Add if tag matches
                }

                // Recursively search within this ViewGroup
                matchingViews += findAllViewGroupsWithTag(child, tag)
            }
        }
        return matchingViews
    }

    fun addStoriesToSession(rootMap: HashMap<String, JSONObject>, event: String, taskId:String, completeTask:String): Unit {
        Logger.log("App Components", NudgeSessionData.appComponents.toString())
        // Only the first key in the map's iteration order is used. With an empty map, index and
        // taskDetails are null and nothing is rendered.
        val index = rootMap.keys.firstOrNull()
        val taskDetails = index?.let { rootMap.get(it) }

        val tags = taskDetails?.let { JsonUtils.getArray("app_component_ids", it) }

        // The tree is rebuilt from the serialized task alone, without the rewards, status and
        // event properties that trigger passed in. JSONObject throws if completeTask is not valid
        // JSON.
        val stories = ExperienceTreeBuilder.buildTree(JSONObject(completeTask),null,null,null)


        tags?.let {
            for (i in 0 until it.length()) {
                if(taskDetails!=null){
                    val tag = tags.optString(i)
                    Logger.log("Story", "Tag: $tag")
                    // Each tag maps to one task, so a later task using the same tag overwrites the
                    // earlier entry.
                    NudgeSessionData.nudgeStories[tag]=taskId
                    // This throws unless the session context is an Activity, so rendering needs a
                    // live activity as the session context.
                    val layout = (NudgeSessionData.context as Activity).findViewById<ViewGroup>(android.R.id.content)!!
                    val bannerViews = findAllViewGroupsWithTag(layout, tag)
                    for (banner in bannerViews) {
                        if (banner != null) {
                            Logger.log("Story", "View Found")

                            // The target container is handed to showStories by its view id, not by
                            // the view object.
                            val id = banner.id
                            val storyClickListener = object : StoryClickListener {
                                override fun onStoryClick(story: JSONObject,arrayposition:Int) {
                                    // Broadcast the clicked story locally
                                    try {
                                        // The extras carry the clicked slide's position and the
                                        // whole task JSON string, which are the values onEvent
                                        // later reads back as "storyArrayPosition" and
                                        // "storyJsonObject".
                                        val intent = Intent("Nudge-Broadcast-Listener")
                                        intent.putExtra("type", 0)
                                        intent.putExtra("storyArrayPosition",arrayposition)
                                        intent.putExtra("storyJsonObject",completeTask.toString())

                                        NudgeSessionData.context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }

                                    }catch (e:Exception){
                                        Logger.log("sending","Here")
                                    }

                                }
                            }
                            val storiesDesign = StoryComapanion()
                            storiesDesign.showStories(id, stories, storyClickListener, JSONObject(completeTask),tag)
                        }
                    }
                }

            }
        }
        Logger.log("App Components", NudgeSessionData.appComponents.toString())
    }

    override fun trigger(
        context: Context?,
        userStatId: String?,
        taskId: String?,
        position: Int?,
        event: String,
        taskDetails: JSONObject,
        rewards: JSONArray?,
        taskStatus: JSONObject?,
        eventProperty: HashMap<String, Any>?,
        userDetails: UserDetails,
        destinationRoot: String?,
        rootParameters: HashMap<String, Any>?
    ) {

        // Scale factors are refreshed before the tree is built, so rendering uses the current
        // display metrics.
        NudgeSessionData.applicationContext?.let { ScaleUtils.updateScaleFactors(it) };


        val stories = ExperienceTreeBuilder.buildTree(taskDetails,rewards,taskStatus,eventProperty)
        val storiesMap = hashMapOf<String, JSONObject>()
        // getString throws if a story lacks "id". When two stories share an id, the later one
        // replaces the earlier one in the map.
        for (i in stories){
            val id = i.getString("id")
            storiesMap[id] = i
        }

        addStoriesToSession(
            storiesMap,
            event,
            taskId.toString(),
            taskDetails.toString()
        )

        // The STORY_DATA_RECEIVED event is dispatched only after the stories have been attached to
        // the matching views.
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeStoriesCallback("STORY_DATA_RECEIVED", null)
        )

        Logger.log("", "Received Campaign at Stories Ui" + taskDetails)
    }

    override fun onEvent(event: NudgeCallback) {
        // Only NudgeInternalCallback events with action "STORY" are handled; every other event is
        // ignored.
        when (event) {
            is NudgeInternalCallback -> {
                if (event.action == "STORY") {

                    // Both casts throw if data is missing a key or holds a value of another type.
                    // For example, a position stored as a Long would fail the Int cast.
                    val jsonObject = event.data?.get("storyJsonObject") as String
                    val pagenumber = event.data?.get("storyArrayPosition") as Int


                    val intent = Intent(NudgeSessionData.context, StoryActivity::class.java)
                    intent.putExtra("completeJSON", jsonObject)
                    intent.putExtra("storyArrayPosition", pagenumber)
                    NudgeSessionData.context?.startActivity(intent)
                }
            }

            else -> {

            }
        }

    }
}
