package com.zenmevan.nudgecorev2.experiences.stories.components

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryClickListener
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Click listener of a tray's circles: broadcasts the tapped position with the whole story task
 * held in ref, as StoriesUi does for the trays it fills, so the viewer opens at that story.
 */
class OnFinishInflateClickListener(private val ref: Ref.ObjectRef<JSONObject>, private val view: NudgeStoryTray) :
    StoryClickListener {
    override fun onStoryClick(story: JSONObject, arrayposition: Int) {
        try {
            val intent = Intent("Nudge-Broadcast-Listener")
            intent.putExtra("type", 0)
            intent.putExtra("storyArrayPosition", arrayposition)
            intent.putExtra("storyJsonObject", ref.element.toString())
            LocalBroadcastManager.getInstance(view.context).sendBroadcast(intent)
        } catch (e: Exception) {
            Logger.log("sending", "Here")
        }
    }
}
