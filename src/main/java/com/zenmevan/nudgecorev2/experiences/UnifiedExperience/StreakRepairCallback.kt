/*
 * Handles the HTTP reply to a streak repair request by reading the body as JSON and storing it in
 * the session task status under its id. It then relaunches the experience for the stored task
 * through internal navigation. Constructor values carry the task, experience name, data array,
 * extras and user details into that launch. Failures are only logged.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ResponseHandler

import java.io.IOException

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StreakRepairCallback(
    private val responseObject: JSONObject?,
    private val targetValue: String,
    private val taskId: String,
    private val experienceName: String,
    private val dataArray: JSONArray?,
    private val extraParams: HashMap<String, Any>,
    private val userDetails: UserDetails
) : ResponseHandler {

    @Throws(IOException::class, JSONException::class)
    override fun onSuccess(response: Response?) {
        // A missing response or body becomes an empty string, which makes the JSONObject
        // constructor on the next line throw JSONException.
        val resObj = response?.body?.string() ?: ""
        Logger.log("Streak Repair", "Success $resObj")
        val id = JsonUtils.getString("id", JSONObject(resObj))
        if (id != null) {
            // Stored under the response's own id, but the launch below reads taskStatus by taskId,
            // so it sees this body only when the two ids match.
            NudgeSessionData.taskStatus[id] = resObj

            // Falls back to an empty experience id when no response object was given.
            val experienceId = responseObject?.let { JsonUtils.getString("id", it) } ?: ""
            val startTime = HashMap<String, Any>()

            Logger.log("RepairStreaks", "targetValue: $targetValue")
            val repository = NudgeCentralRepository.requireInstance()
            // Only relaunch when the repository is ready and has user details
            if (repository != null && repository.userDetails != null) {

                val targetTaskId = taskId
                val targetExperienceId = experienceName
                val targetDataArray = dataArray
                val targetExtraParams = extraParams
                val targetUserDetails = userDetails

                Logger.log("RepairStreaks", "Launching Root ")

                // requireInstance is called again and asserted non-null, which relies on the check
                // above having passed.
                NavigationUtils.dispatchInternalTrack(
                    NudgeCentralRepository.requireInstance()!!.getTask(targetTaskId),
                    targetExperienceId,
                    targetDataArray,
                    NudgeSessionData.taskStatus[targetTaskId]?.let { JSONObject(it) },
                    targetExtraParams,
                    targetUserDetails,
                    experienceId,
                    startTime
                )
            }
        }
    }

    override fun onFailure(error: String) {
        Logger.log("Streak Repair", "Failed" )
    }
}
