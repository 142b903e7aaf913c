/*
 * Renders a tooltip's JSON content into a given layout with KinesysUiBuilder and routes clicks
 * back to the owning TooltipPopup. The function reads screen id, root, trigger, title, fwi data
 * and root nudge from NudgeFlowController.flowState at call time. It passes these to render along
 * with fixed flags and empty callbacks.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.widget.LinearLayout

import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.utility.Logger

/**
 * Renders the tooltip content into llLayout. Every click kind is forwarded to
 * tooltipPopup.onButtonClick with its id, click type and target.
 */
internal fun launchNudgeView(tooltipBuilder: TooltipPopup.TooltipBuilder, llLayout: LinearLayout, tooltipPopup: TooltipPopup) {
    // When the builder has no context, nothing is rendered and no handler is set.
    tooltipBuilder.context?.let { ctx ->
        val builder = KinesysUiBuilder()
        // flowState is read once at this call, so the rendered view keeps the flow values current
        // at launch; the content is passed as its toString() text.
        builder.render(
            tooltipBuilder.content.toString(),
            ctx, // Context
            llLayout,
            null,
            null,
            null,
            { buttonId, clicktype, target, swipeCount, isScrolled ->
                Logger.log("Button Clicked", clicktype)
                // Only button clicks are logged before forwarding; every handler ignores
                // swipeCount and isScrolled.
                tooltipPopup.onButtonClick(buttonId, clicktype, target)
            },
            { textId, clicktype, target, swipeCount, isScrolled ->
                tooltipPopup.onButtonClick(textId, clicktype, target)
            },
            { imageId, clicktype, target, swipeCount, isScrolled ->
                tooltipPopup.onButtonClick(imageId, clicktype, target)
            },
            { containerId, clicktype, target, swipeCount, isScrolled ->
                tooltipPopup.onButtonClick(containerId, clicktype, target)
            },
            { id, clicktype, target, swipeCount, isScrolled ->
                tooltipPopup.onButtonClick(id, clicktype, target)
            },
            { swipeId, clicktype, target, swipeCount, isScrolled ->
                tooltipPopup.onButtonClick(swipeId, clicktype, target)
            },
            null,
            {},
            true,
            false,
            hashMapOf(),
            NudgeFlowController.flowState.screenId,
            NudgeFlowController.flowState.rootName,
            NudgeFlowController.flowState.triggerName,
            NudgeFlowController.flowState.title,
            null,
            false,
            0,
            {},
            NudgeFlowController.flowState.fwiData,
            false,
            NudgeFlowController.flowState.rootNudge
        )
    }
}
