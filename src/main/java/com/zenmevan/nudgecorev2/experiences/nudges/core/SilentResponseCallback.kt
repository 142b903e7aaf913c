/*
 * A response handler that ignores both success and failure callbacks, so any response or error is
 * discarded.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

class SilentResponseCallback : ResponseHandler {
    override fun onSuccess(response: Response?) {}
    override fun onFailure(error: String) {}
}
