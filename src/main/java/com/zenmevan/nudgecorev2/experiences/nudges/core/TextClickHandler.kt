/*
 * Routes a click on a text element to the coachmark nudge. It checks the text id, click type and
 * target against their labels, then calls handleClick with them, the held container, the shared
 * boolean's current value and the overlay.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.TrackingValidator
import kotlin.jvm.internal.Ref

internal class TextClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val elementRef: Ref.BooleanRef
) : Function5<String, String, String, Int, Boolean?, Unit> {
    override fun invoke(
        elementId: String,
        clickType: String,
        target: String,
        index: Int,
        flag: Boolean?
    ) {
        // Each value is passed just before its label, so the order of the arguments here matters.
        TrackingValidator.checkTrackingArgs(
            elementId,
            "textId",
            clickType,
            "clicktype",
            target,
            "target"
        )
        val overlay = nudge.overlayView
        nudge.handleClick(
            clickType,
            elementId,
            target,
            container,
            elementRef.element,
            overlay
        )
    }
}
