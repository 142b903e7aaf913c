/*
 * Handles the server response for a submitted story opened event, writing a log line when it
 * succeeds.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

class OpenedSubmitCallback : ResponseHandler {

    override fun onSuccess(rewards: Response?) {
        Logger.log("", "Story OPENED Submitted")
    }
    override fun onFailure(error: String) {

    }
}
