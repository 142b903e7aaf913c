package com.zenmevan.nudgecorev2.utility

import okhttp3.Response

/**
 * Outcome of a call sent through NudgeApiClient.enqueueRequest; called on an IO coroutine.
 */
interface ResponseCallback {
    fun onSuccess(response: Response)

    fun onFailure(error: String)
}
