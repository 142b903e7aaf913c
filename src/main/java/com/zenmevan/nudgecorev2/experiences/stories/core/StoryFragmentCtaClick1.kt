/*
 * Builds the response callback for a CTA_CLICKED submission, which logs success and ignores
 * failure.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

internal fun ctaClickResponseHandler(): ResponseHandler = object : ResponseHandler {
    override fun onFailure(error: String) {

    }

    override fun onSuccess(rewards: Response?) {
        Logger.log("", "Story " + "CTA_CLICKED" + " Submitted")
    }

}
