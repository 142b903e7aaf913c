package com.zenmevan.nudgecorev2.experiences.stories.core

import org.json.JSONObject

/**
 * Told which story circle was tapped: the story and its position in the tray.
 */
interface StoryClickListener {
    fun onStoryClick(story: JSONObject, arrayposition: Int)
}
