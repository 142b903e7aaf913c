package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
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
     * The handler is told only when notifyOnSuccess is set. The body is then read once and parsed
     * separately for the next task and for rewards.
     */
    override fun onSuccess(response: Response) {
        if(this.notifyOnSuccess)
            handler.onSuccess(response)
        // A missing body becomes "", which JSONObject rejects by throwing.
        val jsonResponseBody = response.body?.string() ?: ""
        repository.processNextTask(JSONObject(jsonResponseBody))
        NudgeCentralRepository.showRewards(repository, JSONObject(jsonResponseBody))
    }
}
