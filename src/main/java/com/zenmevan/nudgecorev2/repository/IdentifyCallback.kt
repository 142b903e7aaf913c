/*
 * Handles the outcome of a user identify request. On failure it dispatches a
 * NUDGE_USER_IDENTIFIER_FAILURE event with the current user details, the error and a retry
 * message, then fails the optional NudgeResponse. On success it notifies the NudgeResponse and
 * dispatches a NUDGE_USER_IDENTIFIER_SUCCESS event first. It then reads "uid" from the body,
 * copies the stored user details with that uid and passes the copy to identifyInBackground on an
 * IO coroutine.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONObject

internal class IdentifyCallback(
    private val repository: NudgeCentralRepository,
    private val response: Nudge.NudgeResponse?,
    private val identifier: String
): ResponseCallback{
    override fun onFailure(error: String) {
        // This local map shadows the NudgeResponse property of the same name, which is why the
        // property is reached below as this.response.
        val response = HashMap<String, Any?>()
        val userDetails = hashMapOf(
            "name" to repository.userDetails?.name,
            "email" to repository.userDetails?.email,
            "phone_number" to repository.userDetails?.phone,
            "external_id" to repository.userDetails?.externalId,
        )
        response["user_details"] = userDetails
        response["error"] = error
        response["message"] = "User details saved to Local Storage. Will be retried on Next App Open internally"
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeCoreCallback(
                NCM.NUDGE_USER_IDENTIFIER_FAILURE.name,
                response
            )
        )

        Logger.error("API CALL", "Error: Identifier $error")
        this.response?.onFailure("User Identified Unsuccessful  $error")
    }

    override fun onSuccess(response: Response) {
        val eventData = HashMap<String, Any?>()
        Logger.info("ReachedHere", "Identifier 1")
        val userDetails = hashMapOf(
            "name" to repository.userDetails?.name,
            "email" to repository.userDetails?.email,
            "phone_number" to repository.userDetails?.phone,
            "external_id" to repository.userDetails?.externalId,
        )
        Logger.info("ReachedHere", "Identifier 2")
        eventData["user_details"] = userDetails
        Logger.info("ReachedHere", "Identifier 3")
        // Listeners hear of success before the body is parsed, so they are notified even if
        // parsing fails later. JSONObject.getString throws when "uid" is absent, which ends this
        // method before the background step.
        this.response?.onSuccess("User Identified Successfully")
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeCoreCallback(
                NCM.NUDGE_USER_IDENTIFIER_SUCCESS.name,
                eventData
            )
        )
        Logger.info("ReachedHere", "Identifier 4")
        val responseBody = response.body?.string()
        Logger.info("ReachedHere", "Identifier 5")
        val json = responseBody?.let { JSONObject(it) }

        Logger.info("ReachedHere", "Identifier 6")
        val uid = json?.getString("uid")
        Logger.info("ReachedHere", "Identifier 7")
        Logger.info("ReachedHere", "Identifier 10")

        val currUserDetails = repository.userDetails
        // Rebuilds the details with the server's uid and keeps every other field. When no details
        // are stored, null is passed on.
        val local = if (currUserDetails != null) {
            UserDetails(currUserDetails.externalId, uid,
                currUserDetails.name, currUserDetails.email, currUserDetails.phone,
                currUserDetails.refCode, currUserDetails.properties)
        } else{
            currUserDetails
        }

        // Runs on a new coroutine on the IO dispatcher, so onSuccess returns without waiting for
        // identifyInBackground.
        CoroutineScope(Dispatchers.IO).launch {
            identifyInBackground(repository, local, identifier, uid)
        }
    }
}
