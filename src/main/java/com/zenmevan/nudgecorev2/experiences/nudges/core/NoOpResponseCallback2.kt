/*
 * Implements ResponseHandler with callbacks that ignore both success and failure.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import com.zenmevan.nudgecorev2.utility.ResponseHandler

import okhttp3.Response

object NoOpResponseCallback2 : ResponseHandler {
    override fun onSuccess(response: Response?) {}
    override fun onFailure(error: String) {}
}
