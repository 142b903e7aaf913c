package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.StatusBarUtils
import org.json.JSONObject

/**
 * What a full screen, bottom sheet or modal does when it goes away: the app's system bar colours
 * come back and, for a container bound to a root, NUDGE_EXPERIENCE_DISMISS is dispatched with the
 * same fields as the open event and the DISMISSED submit goes out (with the id of the widget that
 * closed it, if any), unless report is false.
 */
internal fun dispatchDismissed(root: JSONObject?, campaign: JSONObject?, widgetId: String?, displayType: String, report: Boolean) {
    StatusBarUtils.restoreSystemColors()
    if (root == null || campaign == null) return
    val eventData = HashMap<String, Any>()
    eventData["CAMPAIGN_ID"] = JsonUtils.getString("id", campaign).toString()
    eventData["CAMPAIGN_NAME"] = JsonUtils.getObject("vars", campaign)?.let { JsonUtils.getString("s_title", it) }.toString()
    eventData["DISPLAY_ID"] = JsonUtils.getString("id", root).toString()
    eventData["DISPLAY_NAME"] = JsonUtils.getString("name", root).toString()
    eventData["DISPLAY_TYPE"] = displayType
    NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name, eventData))
    if (report) EventReporter.reportDismissed(root.toString(), campaign.toString(), widgetId)
}
