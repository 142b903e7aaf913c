/*
 * Holds a container's id, properties and child widget JSON; type defaults to 15.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonArray

data class ContainerComponent(
    val type: Int = 15,
    var id: String,
    var props: ContainerProperties,
    var widgets: JsonArray = JsonArray()
)
