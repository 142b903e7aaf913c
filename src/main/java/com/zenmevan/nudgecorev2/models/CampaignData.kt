/*
 * Holds a task's event name, root id, root and full JSON payload, keyed by taskId, with a
 * hand-written hashCode and toString over all five fields.
 */
package com.zenmevan.nudgecorev2.models

import com.zenmevan.nudgecorev2.core.StringBuilderUtils

data class CampaignData(
    val taskId: String,
    var eventName: String,
    var rootId: String,
    var completeJSON: String,
    var root : String
) {

    /**
     * Folds the fields in declaration order as 31 * result + next, which agrees with the generated
     * equals. Four fields are var, so changing one after storing the object in a hash-based
     * collection changes its hash.
     */
    override fun hashCode(): Int {
        var result = taskId.hashCode()
        result = 31 * result + eventName.hashCode()
        result = 31 * result + rootId.hashCode()
        result = 31 * result + completeJSON.hashCode()
        result = 31 * result + root.hashCode()
        return result
    }

    override fun toString(): String {
        return StringBuilderUtils.createBuilder("CampaignData(").apply {
            append("taskId=").append(taskId).append(", ")
            append("eventName=").append(eventName).append(", ")
            append("rootId=").append(rootId).append(", ")
            append("completeJSON=").append(completeJSON).append(", ")
            append("root=").append(root)
            append(")")
        }.toString()
    }
}
