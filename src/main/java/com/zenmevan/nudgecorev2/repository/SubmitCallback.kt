package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

internal class SubmitCallback(
    private val notifyOnSuccess: Boolean,
    private val handler: ResponseHandler,
    private val repository: NudgeCentralRepository
) : ResponseCallback {
    override fun onFailure(error: String) {
        Logger.error("API CALL", "Error: Submit $error")
        handler.onFailure(error)
    }

    /**
     * The body is read once: the handler, told only when notifyOnSuccess is set, gets a copy of the
     * response holding it, and it is parsed separately for the next task and for rewards.
     */
    override fun onSuccess(response: Response) {
        // A missing body becomes "", which JSONObject rejects by throwing.
        val jsonResponseBody = response.body?.string() ?: ""
        if(this.notifyOnSuccess)
            handler.onSuccess(response.newBuilder().body(jsonResponseBody.toResponseBody(response.body?.contentType())).build())
        repository.processNextTask(JSONObject(jsonResponseBody))
        NudgeCentralRepository.showRewards(repository, JSONObject(jsonResponseBody))
    }
}
