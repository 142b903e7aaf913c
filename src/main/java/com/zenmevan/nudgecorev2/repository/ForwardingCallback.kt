/*
 * Relays both outcomes of a request unchanged to a ResponseHandler, adapting it to
 * ResponseCallback without reading or closing the response.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.ResponseCallback
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response

internal class ForwardingCallback(private val listener: ResponseHandler) : ResponseCallback {
    override fun onSuccess(response: Response) {
        listener.onSuccess(response)
    }

    override fun onFailure(error: String) {
        listener.onFailure(error)
    }
}
