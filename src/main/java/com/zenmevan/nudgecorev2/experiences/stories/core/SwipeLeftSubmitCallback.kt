/*
 * Handles the server response for a submitted story swipe-left event, writing a log line when it
 * succeeds.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

class SwipeLeftSubmitCallback : ResponseHandler {

    override fun onSuccess(rewards: Response?) {
        Logger.log("", "Story SWIPE_LEFT Submitted")
    }
    override fun onFailure(error: String) {

    }
}
