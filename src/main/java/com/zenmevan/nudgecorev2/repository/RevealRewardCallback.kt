/*
 * Logs a successful reveal-reward request and closes the response to release its resources;
 * failures are ignored.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import okhttp3.Response

internal class RevealRewardCallback : ResponseCallback {
    override fun onFailure(error: String) {
    }

    override fun onSuccess(response: Response) {
        Logger.info("Reveal Reward", "Sucess")
        response.close()
    }
}
