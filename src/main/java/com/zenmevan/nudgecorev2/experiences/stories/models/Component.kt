/*
 * Groups a story component's id, its PropsX and its raw widgets JSON array.
 */
package com.zenmevan.nudgecorev2.experiences.stories.models

import com.google.gson.JsonArray

data class Component(val id: String, val props: PropsX, val widgets: JsonArray)
