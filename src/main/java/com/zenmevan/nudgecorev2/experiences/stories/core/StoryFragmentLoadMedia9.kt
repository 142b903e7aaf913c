/*
 * Builds the response callback for an OPENED submission, logging success and ignoring failure.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

internal fun openedResponseHandler(): ResponseHandler = object : ResponseHandler {
        override fun onFailure(error: String) {

        }

        override fun onSuccess(rewards: Response?) {
            Logger.log("", "Story " + "OPENED" + " Submitted")
        }

    }
