/*
 * Immutable trigger record bundling raw JSON conditions, task-completion and reward data with
 * identifiers; every field except priority may be null.
 */
package com.zenmevan.nudgecorev2.models

import org.json.JSONArray
import org.json.JSONObject

data class UITriggerData(
    val conditions: JSONObject?,
    val taskId: String?,
    val completeTask: JSONObject?,
    val rewards: JSONArray?,
    val rootID: String?,
    val priority: Int = 1  // Default priority = 1
)
