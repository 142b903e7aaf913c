/*
 * Relays a leads request's outcome to an optional NudgeResponse: success closes the response and
 * sends a fixed message, failure sends the error behind a prefix.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import okhttp3.Response

    internal class LeadCallback(
        private val callback: Nudge.NudgeResponse?
    ) : ResponseCallback {
        override fun onSuccess(response: Response) {
            response.close()
            callback?.onSuccess("Lead Addition Successful")
        }

        override fun onFailure(e: String) {
            callback?.onFailure("Lead Addition Failed for: $e")
        }
    }
