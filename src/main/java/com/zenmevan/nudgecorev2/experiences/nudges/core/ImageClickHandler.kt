/*
 * Routes an image click to the coachmark nudge. The image id, click type and target are checked
 * under their labels, then handed to handleClick together with the container, the shared flag and
 * the overlay view.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.TrackingValidator
import kotlin.jvm.internal.Ref

internal class ImageClickHandler(
    private val nudge: CoachmarkNudge,
    private val container: ViewGroup,
    private val elementRef: Ref.BooleanRef
) : Function5<String, String, String, Int, Boolean?, Unit> {
    override fun invoke(elementId: String, clickType: String, target: String, index: Int, flag: Boolean?) {
        TrackingValidator.checkTrackingArgs(
            elementId, "imageId",
            clickType, "clicktype",
            target, "target"
        )
        val overlay = nudge.overlayView
        // The flag comes from the shared reference as it stands at click time.
        nudge.handleClick(
            clickType, elementId, target,
            container, elementRef.element,
            overlay
        )
    }
}
