/*
 * Handles an HTTP response for the survey experience. On success it parses the body, and when
 * next_root is missing it first reports the campaign as dismissed and then as submitted with the
 * session's question counts and responses, and asks for the bottom sheet to close. It then passes
 * any parsed body to the central repository and dispatches SKIPPED_ROOT, carrying next_root when
 * present. onFailure runs the same dismiss, submit and close reporting. Campaign fields come from
 * the SurveyFragment's completeJson and rootJson, parsed again on each use.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
import org.json.JSONObject

class SurveyResponseCallback(private val experience: SurveyFragment) : ResponseHandler {

     override fun onSuccess(response: Response?) {
        if (response != null) {
            // The body stream can be read only once, so its text is kept in responseBody and
            // reused; a null body leaves rootJson null.
            val responseBody = response.body?.string()
            val rootJson = if (response.body != null && responseBody != null) JSONObject(responseBody) else null
            Logger.log("responseBody", rootJson.toString())
            // With no parsed body nextRoot is null as well, so an empty response takes the dismiss
            // branch below.
            val nextRoot = rootJson?.let { JsonUtils.getString("next_root", it) }
            Logger.log("next Root", nextRoot.toString())
            // Stays empty when next_root is missing, so SKIPPED_ROOT then carries an empty map.
            var data = HashMap<String, Any?>()
            if (nextRoot != null) {
                data.put("next_root", nextRoot)
            } else {
                // If there is no next root in last question skipped then dismissing ui and reseting the bottomsheet.
                val dismissData = HashMap<String, Any?>()
                dismissData["CAMPAIGN_ID"] =
                    JsonUtils.getString("id", JSONObject(experience.completeJson)).toString()
                // If vars is absent the safe call yields null, and toString stores the text "null"
                // rather than leaving the key out.
                dismissData["CAMPAIGN_NAME"] =
                    JsonUtils.getObject("vars", JSONObject(experience.completeJson))
                        ?.let { JsonUtils.getString("s_title", it) }
                        .toString()
                val displayType: Int? =
                    JsonUtils.getInt("type", JSONObject(experience.rootJson))
                // Maps the root type to a label, e.g. a type equal to DISPLAY_TYPE.Modal.value
                // stores "MODAL"; a type matching none of the four leaves DISPLAY_TYPE out of the
                // map.
                if (displayType == DISPLAY_TYPE.Fullscreen.value) {
                    dismissData["DISPLAY_TYPE"] = "FULLSCREEN"
                } else if (displayType == DISPLAY_TYPE.Bottomsheet.value) {
                    dismissData["DISPLAY_TYPE"] = "BOTTOMSHEET"
                } else if (displayType == DISPLAY_TYPE.Modal.value) {
                    dismissData["DISPLAY_TYPE"] = "MODAL"
                } else if (displayType == DISPLAY_TYPE.Floater.value) {
                    dismissData["DISPLAY_TYPE"] = "FLOATER"
                }
                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(
                        NCM.NUDGE_EXPERIENCE_DISMISS.name,
                        dismissData
                    )
                )
                // The map already dispatched for dismissal is extended here, so the submit event
                // carries the campaign fields plus the session counts; RESPONSES falls back to an
                // empty map when none were recorded.
                dismissData["TOTAL_QUESTIONS"] = NudgeSessionData.totalQuestions
                dismissData["SKIPED_QUESTIONS"] = NudgeSessionData.skippedQuestions
                dismissData["ANSWERED_QUESTIONS"] = NudgeSessionData.answeredQuestions
                dismissData["RESPONSES"] =
                    NudgeSessionData.survey_responses ?: HashMap<String, Any?>()
                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(
                        NCM.NUDGE_SURVEY_SUBMIT.name,
                        dismissData
                    )
                )
                // Sent last, after both UI events.
                NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("DISMISS_BOTTOMSHEET", null))
            }
            // Runs whether or not next_root was found, as long as the body parsed; when
            // requireInstance returns null nothing is processed.
            rootJson?.let {
                NudgeCentralRepository.requireInstance()
                    ?.processNextTask(it)
            }
            // Also sent after the dismiss sequence, with an empty map in that case.
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback(
                    "SKIPPED_ROOT",
                    data
                )
            )

        }
    }

    /**
     * Performs the same dismiss, submit and close dispatches as the success path without
     * next_root, in the same order, but never processes a next task or sends SKIPPED_ROOT.
     */
    override fun onFailure(error: String) {
        var dismissData = HashMap<String, Any?>()
        dismissData["CAMPAIGN_ID"] =
            JsonUtils.getString("id", JSONObject(experience.completeJson)).toString()
        dismissData["CAMPAIGN_NAME"] =
            JsonUtils.getObject("vars", JSONObject(experience.completeJson))
                ?.let { JsonUtils.getString("s_title", it) }
                .toString()
        val displayType: Int? =
            JsonUtils.getInt("type", JSONObject(experience.rootJson))
        if (displayType == DISPLAY_TYPE.Fullscreen.value) {
            dismissData["DISPLAY_TYPE"] = "FULLSCREEN"
        } else if (displayType == DISPLAY_TYPE.Bottomsheet.value) {
            dismissData["DISPLAY_TYPE"] = "BOTTOMSHEET"
        } else if (displayType == DISPLAY_TYPE.Modal.value) {
            dismissData["DISPLAY_TYPE"] = "MODAL"
        } else if (displayType == DISPLAY_TYPE.Floater.value) {
            dismissData["DISPLAY_TYPE"] = "FLOATER"
        }
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_EXPERIENCE_DISMISS.name,
                dismissData
            )
        )
        dismissData["TOTAL_QUESTIONS"] = NudgeSessionData.totalQuestions
        dismissData["SKIPED_QUESTIONS"] = NudgeSessionData.skippedQuestions
        dismissData["ANSWERED_QUESTIONS"] = NudgeSessionData.answeredQuestions
        dismissData["RESPONSES"] = NudgeSessionData.survey_responses ?: HashMap<String, Any?>()
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_SURVEY_SUBMIT.name,
                dismissData
            )
        )
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("DISMISS_BOTTOMSHEET", null))
    }
}
