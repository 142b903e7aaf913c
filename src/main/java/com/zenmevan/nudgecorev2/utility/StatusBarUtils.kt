/*
 * Tints the current activity's status bar from a JSON payload and later puts back the original bar
 * colors and system UI flags. applySystemColors records the window's original values the first
 * time it changes anything, and restoreSystemColors writes those recorded values back. restore
 * therefore changes nothing unless apply has recorded values first. The activity comes from
 * NudgeSessionData.context; when that is not an Activity, both calls do nothing.
 */
package com.zenmevan.nudgecorev2.utility

import android.app.Activity
import android.graphics.Color
import android.view.View
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.JsonUtils.getObject
import com.zenmevan.nudgecorev2.utility.JsonUtils.getString
import org.json.JSONObject

object StatusBarUtils {

/**
 * Null means no original values have been recorded yet; applySystemColors fills these fields and
 * restoreSystemColors reads them.
 */
var savedStatusBarColor: Int? = null
var savedNavigationBarColor: Int? = null
var savedSystemUiVisibility: Int? = null

fun applySystemColors(root: JSONObject) {
    val activity = NudgeSessionData.context as? Activity ?: return

    val systemColor = getObject("props", root)?.run { getString("sysClr", this) }
    val hasSysClr = getObject( "props", root)?.run { getString("hasSysClr", this) }

    // Tinting is enabled only when props.hasSysClr is the string "1"; a missing flag or a missing
    // sysClr leaves the window untouched.
    if (hasSysClr != "1" || systemColor == null) return

    // Color.parseColor throws on a malformed color string; runCatching turns that into an early
    // return.
    val color = runCatching { Color.parseColor(systemColor) }.getOrNull() ?: return
    activity.window?.apply {
        // Saving only when nothing is saved yet keeps the true originals across repeated applies,
        // instead of recording an earlier tint.
        if (savedStatusBarColor == null) {
            savedStatusBarColor = statusBarColor
            savedNavigationBarColor = navigationBarColor
            savedSystemUiVisibility = decorView.systemUiVisibility
        }

        statusBarColor = color

        // Weighted luminance in 0..1: white gives 1, so 1 - 1 = 0 < 0.5 and the light-status-bar
        // flag asks for dark icons; black gives 0, so the flags are set to 0 for light icons,
        // which also clears every other visibility flag.
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(
            color
        )) / 255
        decorView.systemUiVisibility = if (1 - luminance >= 0.5) {
            0
        } else {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
fun restoreSystemColors() {
    val activity = NudgeSessionData.context as? Activity ?: return

    activity.window?.apply {
        savedStatusBarColor?.let { statusBarColor = it }
        savedNavigationBarColor?.let { navigationBarColor = it }
        savedSystemUiVisibility?.let { decorView.systemUiVisibility = it }
    }

}
}
