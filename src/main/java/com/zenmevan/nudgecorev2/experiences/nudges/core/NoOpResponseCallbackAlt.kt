/*
 * Implements ResponseHandler as a stateless object whose success and failure callbacks do nothing.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.ResponseHandler

import okhttp3.Response

object NoOpResponseCallbackAlt : ResponseHandler {
    override fun onSuccess(response: Response?) {
    }

    override fun onFailure(error: String) {
    }
}
