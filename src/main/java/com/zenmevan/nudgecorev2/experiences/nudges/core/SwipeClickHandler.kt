/*
 * Routes a swipe interaction to the coachmark nudge. The swipe id, click type and target are
 * checked under their labels, then forwarded to handleClick with the container, the shared flag
 * and the overlay view.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.TrackingValidator
import kotlin.jvm.internal.Ref

internal class SwipeClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val elementRef: Ref.BooleanRef
) : Function5<String, String, String, Int, Boolean?, Unit> {
    override fun invoke(id: String, clickType: String, target: String, index: Int, flag: Boolean?) {
        TrackingValidator.checkTrackingArgs(
            id, "swipeId",
            clickType, "clicktype",
            target, "target"
        )
        val overlayView = nudge.overlayView
        // The shared reference is read here, so each call sees its current value.
        nudge.handleClick(
            clickType, id, target,
            container, elementRef.element,
            overlayView
        )
    }
}
