package com.zenmevan.nudgecorev2.experiences.nudges.models

/**
 * Names of the nudge types as props.type carries them: 1 = tooltip, 2 = spotlight, 3 = coachmark.
 * Any other number has no name.
 */
object NudgeType {
    fun typeName(type: Int): String? = when (type) {
        1 -> "tooltip"
        2 -> "spotlight"
        3 -> "coachmark"
        else -> null
    }
}
