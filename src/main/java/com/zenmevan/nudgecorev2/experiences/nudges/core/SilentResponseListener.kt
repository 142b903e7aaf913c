/*
 * Implements ResponseHandler with empty callbacks, so any response or failure reported to it is
 * dropped without effect.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

class SilentResponseListener : ResponseHandler {
    override fun onSuccess(response: Response?) {
        // No-op
    }

    override fun onFailure(error: String) {
        // Failures are ignored
    }

}
