/*
 * Turns a five-argument button click callback into a click on the coachmark nudge. It checks the
 * identifier, click type and target, each paired with its label. It then passes them to
 * handleClick with the stored container, the shared boolean and the nudge's overlay view.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.TrackingValidator
import kotlin.jvm.internal.Ref

internal class ButtonClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val elementRef: Ref.BooleanRef
) : Function5<String, String, String, Int, Boolean?, Unit> {
    override fun invoke(
        id: String,
        clickType: String,
        target: String,
        indexX: Int,
        indexY: Boolean?
    ) {
        TrackingValidator.checkTrackingArgs(
            id, "buttonId",
            clickType, "clicktype",
            target, "target"
        )
        val overlayView = nudge.overlayView
        // The boolean is read from the shared reference when the click happens, so later changes
        // to it are seen.
        nudge.handleClick(
            clickType, id, target,
            container, elementRef.element,
            overlayView
        )
    }
}
