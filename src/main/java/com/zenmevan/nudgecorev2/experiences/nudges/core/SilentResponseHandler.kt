/*
 * Implements ResponseHandler with empty success and failure callbacks, so any network response or
 * error passed to it is ignored.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

class SilentResponseHandler : ResponseHandler {
    override fun onSuccess(response: Response?) {
        // No-op
    }

    override fun onFailure(error: String) {
        // Failures are ignored
    }

}
