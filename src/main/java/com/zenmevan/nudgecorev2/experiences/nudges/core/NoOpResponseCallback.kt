/*
 * A response handler whose success and failure methods both do nothing, so the request's outcome
 * is dropped.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

class NoOpResponseCallback : ResponseHandler {
    override fun onSuccess(response: Response?) {}
    override fun onFailure(error: String) {}
}
