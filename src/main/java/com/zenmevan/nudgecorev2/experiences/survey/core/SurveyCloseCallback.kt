/*
 * Handles the server's reply to closing a survey. It parses the body as JSON. If next_root is
 * present, it dispatches NEXT_SURVEY_ROOT carrying that value. Any parsed response is then passed
 * to the repository's processNextTask. Failures do nothing.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
import org.json.JSONObject

internal class SurveyCloseCallback : ResponseHandler {

    override fun onSuccess(response: Response?) {
        response?.let {
            // string() consumes the body, so it can be read only once; a body that is not JSON
            // makes JSONObject throw out of onSuccess.
            val responseBody = it.body?.string()
            val jsonResponse = responseBody?.let { JSONObject(it) }

            Logger.log("responseBody",jsonResponse.toString())
            // This is null when there is no body or when the key is absent.
            val nextRoot = jsonResponse?.let { it1 -> JsonUtils.getString("next_root", it1) }
            Logger.log("next Root",nextRoot.toString())

            val userMap: HashMap<String, Any> = HashMap()
            Logger.log("Survey cross","close clicked2")
            if (nextRoot != null) {
                userMap["next_root"] = nextRoot
                NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("NEXT_SURVEY_ROOT", userMap))
            }
            jsonResponse?.let { nudgeJO ->
                val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                // This runs whether or not next_root was found; it is skipped when no repository
                // instance is returned.
                nudgeCentralRepository?.processNextTask(nudgeJO)
            }
        }
    }

    /**
     * Failed close requests are neither logged nor retried.
     */
    override fun onFailure(error: String) {

    }
}
