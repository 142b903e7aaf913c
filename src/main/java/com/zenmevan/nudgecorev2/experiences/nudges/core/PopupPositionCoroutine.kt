/*
 * Moves the nudge's popup so that it is centred on a point near the target. The function waits,
 * reads the layout's size and picks a centre from the target rectangle or the anchor view. It adds
 * the scaled contentX and contentY offsets from the nudge's props, then passes the resulting
 * top-left corner to the popup's update.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.delay

internal suspend fun popupPositionCoroutine(layout: LinearLayout, nudge: CoachmarkNudge, anchor: View) {
    // Waits 100 ms before reading the layout's size and the target position.
    delay(100)
    val width = layout.width
    val height = layout.height
    val centerX: Int
    val centerY: Int
    // With no target rectangle, the anchor view's on-screen centre is used instead.
    if (nudge.targetRect == null) {
        Logger.log("CoachmarkManager", "Attempting to show popupWindow 1")
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        centerX = location[0] + anchor.width / 2
        centerY = location[1] + anchor.height / 2
    } else {
        Logger.log("CoachmarkManager", "Attempting to show popupWindow 2")
        val targetRect = checkNotNull(nudge.targetRect)
        // Gives the rectangle's midpoint, e.g. left 100 and right 300 give 200 / 2 + 100 = 200.
        centerX = ((targetRect.right - targetRect.left).toFloat() / 2 + targetRect.left).toInt()
        centerY = ((targetRect.bottom - targetRect.top).toFloat() / 2 + targetRect.top).toInt()
    }

    Logger.log(
        "view center",
        "$centerX,$centerY ${JsonUtils.getObject("props", nudge.nudgeObject)?.let {
            JsonUtils.getInt(
                "contentX",
                it
            )
        }} scale ${NudgeSessionData.nudgeswidthScale}"
    )

    // A missing props object or contentX adds 0, e.g. centerX 200, contentX 10 and a width scale
    // of 1.5 give 215.
    val finalX =
        (centerX + (JsonUtils.getObject("props", nudge.nudgeObject)?.let {
            JsonUtils.getInt(
                "contentX",
                it
            )
        }
            ?.times(
                NudgeSessionData.nudgeswidthScale
            ) ?: 0f).toInt())

    // Works the same way vertically, using contentY and the height scale.
    val finalY =
        (centerY + (JsonUtils.getObject("props", nudge.nudgeObject)?.let {
            JsonUtils.getInt(
                "contentY",
                it
            )
        }
            ?.times(
                NudgeSessionData.nudgesheightScale
            ) ?: 0f).toInt())
            Logger.log("view center api", "$finalX,${finalY}")

    // Shifts from the centre to the top-left corner, e.g. a 100-pixel-wide layout centred at 215
    // starts at 165.
    val adjustedCenterX = finalX - width / 2
    val adjustedCenterY = finalY - height / 2

    Logger.log("view center final", "$adjustedCenterX,$adjustedCenterY")

    val screenHeight = Resources.getSystem().displayMetrics.heightPixels

    Logger.log(
        "CoachmarkManager",
        "Attempting to show popupWindow $adjustedCenterX,$adjustedCenterY"
    )

    // -1 keeps the popup's current width and height
    nudge.popupWindow?.update(
        adjustedCenterX, adjustedCenterY,
        -1, -1, true
    )
}
