/*
 * Shows a story tray: the view inflates the nudge_story_container layout, lifts its RecyclerView
 * up into itself and posts a shimmer placeholder through StoryComapanion. Its tag selects which
 * stories load. onFinishInflate and setTag each map the tag through NudgeSessionData.nudgeStories
 * to a task key, fetch that task JSON from NudgeCentralRepository and build a list with
 * ExperienceTreeBuilder. When a list results, they post showStories with the tray id, the list, a
 * click handler and the tag. NudgeSessionData.context must be an Activity, or the posted shimmer
 * call fails its cast.
 */
package com.zenmevan.nudgecorev2.experiences.stories.components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.stories.models.StoryComapanion
import com.zenmevan.nudgecorev2.experiences.stories.models.findViewByType
import com.zenmevan.nudgecorev2.experiences.stories.models.initializeWithShimmer
import com.zenmevan.nudgecorev2.experiences.stories.models.showStories
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.Logger
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * A view container that presents stories visually within the host app.
 */
class NudgeStoryTray @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0,
                                               var headingLColor : String = "#000000",
                                               var headingDColor : String = "#FFFFFF",
                                               var subheadingDColor: String = "#FFFFFF",
                                               var subheadingLColor: String = "#000000"
) : LinearLayout(
    context,
    attrs,
    defStyleAttr
) {



    init {
        initializeView()
    }
    fun initializeView() {

        orientation = VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The companion calls receive this id, so a tray without an XML id gets a generated one
        // here, before any of them are posted.
        if (id == View.NO_ID) {
            id = generateViewId()
        }

        View.inflate(context,
            R.layout.nudge_story_container, this)
        Logger.log("NudgeStoryView1", "initCalled $id")
        Logger.log("NudgeStoryView1", "tag $tag")

        // Move the RecyclerView from the inflated container directly into this tray
        val recyclerViewFromContainer =
            findViewByType(this, RecyclerView::class.java) as RecyclerView

        // The RecyclerView must leave its inflated parent first, because a view that already has a
        // parent cannot be added to another ViewGroup.
        val parentViewGroup = recyclerViewFromContainer.parent as? ViewGroup

        parentViewGroup?.removeView(recyclerViewFromContainer)
        addView(recyclerViewFromContainer)

        Logger.log("Stories","From Views ${id}")
        val companion = StoryComapanion()
        // The companion finds the tray through the activity, so it runs once the tray is attached.
        post { companion.initializeWithShimmer(NudgeSessionData.context as Activity, id) }
    }

    /**
     * Covers trays declared in XML, where the tag is already present when inflation finishes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        val recyclerTag = tag?.toString() ?: ""
        Logger.log("NudgeStoryView", "onFinishInflate called ${recyclerTag}")

        // A null tag or a tag with no entry gives a null key, so no task and no list are built and
        // nothing is shown. A value that is not a String makes this cast throw.
        val currentTaskKey: String? =  (NudgeSessionData.nudgeStories[tag] as String?)

        // Both task and list are computed
        var storyTask: JSONObject? = null
        storyTask =
            currentTaskKey?.let { NudgeCentralRepository.requireInstance()?.getTask(it) }

        val currentList =
            if (storyTask != null) ExperienceTreeBuilder.buildTree(storyTask,null,null,null) else null

        // The Ref wrapper hands the handler the same task JSON that is passed to showStories.
        val handler =  OnFinishInflateClickListener(ref = Ref.ObjectRef<JSONObject>().apply {
            element = storyTask  }, view=this)

        // Common logic for inflation and click
        if (currentList != null) {
            Logger.log("Stories","From Views")
            val companion = StoryComapanion()
            // Posting defers showStories until the tray is on the message queue's next pass, after
            // the shimmer request queued from initializeView.
            post {
                companion.showStories(
                    id,
                    currentList,
                    handler,
                    storyTask,tag.toString())
            }
        }
        var viewHolders = mutableListOf<WeakReference<RecyclerView.ViewHolder>>()

    }

    /**
     * Setting a tag from code triggers the same task lookup and display as inflation, so stories
     * reload for each non-null tag. A null tag is only stored.
     */
    override fun setTag(tag: Any?) {
        super.setTag(tag)
        Logger.log("NudgeStoryView", "Tag set with value: $tag")

        if (tag != null) {
            // The container is rebuilt only when the tray has no children, so tagging a tray again
            // does not inflate a second RecyclerView.
            if (childCount == 0) {
                initializeView()
            }
            val currentTaskKey: String? =  (NudgeSessionData.nudgeStories[tag] as String?)

            // Both task and list are computed
            var storyTask: JSONObject? = null
            storyTask =
                currentTaskKey?.let { NudgeCentralRepository.requireInstance()?.getTask(it) }

            val currentList =
                if (storyTask != null) ExperienceTreeBuilder.buildTree(storyTask,null,null,null) else null

            val handler =  OnFinishInflateClickListener(ref = Ref.ObjectRef<JSONObject>().apply {
                element = storyTask  }, view=this)

            // Common logic for inflation and click
            if (currentList != null) {
                Logger.log("Stories","From Views")
                val companion = StoryComapanion()
                // this.tag is read when the posted block runs, so if another tag has been set by
                // then, that later value is passed.
                post {
                    companion.showStories(
                        id,
                        currentList,
                        handler,
                        storyTask,this.tag.toString())
                }
            }
        }
    }
}
