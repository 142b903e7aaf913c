/*
 * A click callback for buttons that takes five arguments. It only passes buttonId, clickType and
 * target, each with its label, to TrackingValidator.checkTrackingArgs; variantIndex and showDialog
 * are not read.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.TrackingValidator
import kotlin.jvm.functions.Function5

object ButtonClickTracker : Function5<String, String, String, Int,Boolean?,Unit> {
    override fun invoke(
        buttonId: String,
        clickType: String,
        target: String,
        variantIndex: Int,
        showDialog: Boolean?
    ) {
        TrackingValidator.checkTrackingArgs(
            buttonId, "buttonId",
            clickType, "clicktype",
            target, "target"
        )
    }
}
