/*
 * Handles the server's reply to a survey submission. When next_root is present, it dispatches
 * NEXT_SURVEY_ROOT so the survey moves to that root. Without it, the survey is treated as
 * finished: campaign and display details are read from the fragment's completeJson and rootJson.
 * It then dispatches NUDGE_EXPERIENCE_DISMISS, adds question counts and responses to the same map,
 * and dispatches NUDGE_SURVEY_SUBMIT. It builds a skipped-action record and dispatches
 * DISMISS_BOTTOMSHEET. Any parsed response finally goes to processNextTask.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal class SurveySubmitCallback(private val fragment: SurveyFragment) : ResponseHandler {
    override fun onSuccess(response: Response?) {
        response?.let {
            // string() consumes the body, so it can be read only once; a non-JSON body makes
            // JSONObject throw.
            val responseBody = it.body?.string()
            val jsonResponse = responseBody?.let { JSONObject(it) }

            Logger.log("responseBody",jsonResponse.toString())
            val nextRoot = jsonResponse?.let { it1 -> JsonUtils.getString("next_root", it1) }
            Logger.log("next Root",nextRoot.toString())

            val userMap: HashMap<String, Any> = HashMap()
            // A present next_root means more survey follows; its absence is handled as the end of
            // the survey.
            if(nextRoot!=null) {
                userMap["next_root"] = nextRoot
                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeInternalCallback(
                        "NEXT_SURVEY_ROOT",
                        userMap
                    )
                )

            }
            else{
                val userMapTemp: HashMap<String, Any?> = HashMap()
                userMapTemp["CAMPAIGN_ID"] =
                    JsonUtils.getString("id", JSONObject(fragment.completeJson)).toString()
                // A missing vars object or s_title also ends up as the text "null".
                userMapTemp["CAMPAIGN_NAME"] =
                    JsonUtils.getObject("vars", JSONObject(fragment.completeJson))?.let { vars ->
                        JsonUtils.getString(
                            "s_title",
                            vars
                        )
                    }.toString()
                var displayType =
                    JsonUtils.getInt("type", JSONObject(fragment.rootJson))
                // A type matching none of the four DISPLAY_TYPE values leaves the DISPLAY_TYPE key
                // unset.
                if (displayType == DISPLAY_TYPE.Fullscreen.value) userMapTemp["DISPLAY_TYPE"] =
                    "FULLSCREEN" else if (displayType == DISPLAY_TYPE.Bottomsheet.value) userMapTemp["DISPLAY_TYPE"] =
                    "BOTTOMSHEET" else if (displayType == DISPLAY_TYPE.Modal.value) userMapTemp["DISPLAY_TYPE"] =
                    "MODAL" else if (displayType == DISPLAY_TYPE.Floater.value) userMapTemp["DISPLAY_TYPE"] =
                    "FLOATER"


                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(
                        NCM.NUDGE_EXPERIENCE_DISMISS.name,
                        userMapTemp
                    )
                )
                // The counts are added after the dismiss dispatch, into the same map instance that
                // was passed to it.
                userMapTemp.put("TOTAL_QUESTIONS", NudgeSessionData.totalQuestions)
                userMapTemp.put("SKIPED_QUESTIONS", NudgeSessionData.skippedQuestions)
                userMapTemp.put("ANSWERED_QUESTIONS", NudgeSessionData.answeredQuestions)
                // A null response map is replaced by an empty map.
                userMapTemp.put("RESPONSES", NudgeSessionData.survey_responses ?: HashMap<String, Any>())

                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(
                        NCM.NUDGE_SURVEY_SUBMIT.name,
                        userMapTemp
                    )
                )

                var answersJSONArray = JSONArray()
                val ue =  HashMap<String,Any?>()
                // getString throws a JSONException if rootJson has no id.
                ue["root_id"] = (JSONObject(fragment.rootJson).getString("id"))
                // variant_id is stored as a string and parsed here, so "12" becomes 12; a
                // non-numeric value throws NumberFormatException.
                ue["variant_id"] = Integer.valueOf(JSONObject(fragment.rootJson).getString("variant_id"))


                // The widget id is read from variants[0].widgets[0].id; any missing level throws
                // at its !!.
                ue["widget_id"] = JsonUtils.getString("id", JsonUtils.getObjectAt(
                    JsonUtils.getArray("widgets",
                        JsonUtils.getObjectAt(JsonUtils.getArray("variants", JSONObject(fragment.rootJson))!!,0)!!
                    )!!,0)!!
                )!!

                ue["answers"] = JSONArray()
                // This record marks the widget as skipped and carries an empty answers array.
                ue["action"] = ACTIONS.SKIPPED.value

                val jsonObject = JSONObject()
                for ((key, value) in ue) {
                    // List values are wrapped in a JSONArray; the JSONArray stored under answers
                    // is not a List and is put as is.
                    if (value is List<*>) {
                        val jsonArray = JSONArray(value)
                        jsonObject.put(key, jsonArray)
                    } else {
                        jsonObject.put(key, value)
                    }
                }

                answersJSONArray.put(jsonObject)

                // Sent with a null payload and only on the branch without next_root.
                NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("DISMISS_BOTTOMSHEET",null))

            }

            jsonResponse?.let { it1 ->
                val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                // This runs on both branches, after the events above have been dispatched.
                nudgeCentralRepository?.processNextTask(it1)
            }
        }
    }

    /**
     * Failed submissions are neither logged nor retried.
     */
    override fun onFailure(error: String) {

    }
}
