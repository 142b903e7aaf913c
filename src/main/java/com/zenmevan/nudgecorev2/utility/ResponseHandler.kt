package com.zenmevan.nudgecorev2.utility

import okhttp3.Response

/**
 * Outcome of a repository call made for an experience (submitted responses, streak repair).
 */
interface ResponseHandler {
    fun onSuccess(response: Response?)

    fun onFailure(error: String)
}
