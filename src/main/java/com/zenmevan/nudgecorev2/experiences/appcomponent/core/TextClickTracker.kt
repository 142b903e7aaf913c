/*
 * A click callback for text that takes five arguments. It only passes textId, clickType and
 * target, with their labels, to TrackingValidator.checkTrackingArgs; the other arguments are not
 * read.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.TrackingValidator
import kotlin.jvm.functions.Function5

object TextClickTracker : Function5<String, String, String, Int,Boolean?,Unit> {
    override fun invoke(
        textId: String,
        clickType: String,
        target: String,
        variantIndex: Int,
        showDialog: Boolean?
    ) {
        TrackingValidator.checkTrackingArgs(
            textId, "textId",
            clickType, "clicktype",
            target, "target"
        )
    }
}
