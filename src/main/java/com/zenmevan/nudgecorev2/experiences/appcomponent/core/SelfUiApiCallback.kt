/*
 * Stores one API response body in a shared map keyed by API id, and counts down a latch so the
 * waiting loader learns when every request has finished.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import okhttp3.Response

class SelfUiApiCallback(
    private val apisData : HashMap<String, String>,
    private val apiId: String,
    private val latch: CountDownLatch,
): ResponseCallback {
    override fun onFailure(error: String) {
        Logger.log("custom APIs3", "failed $error")
        latch.countDown()
    }

    override fun onSuccess(response: Response) {
        val responseBody = response.body
        try {
            if (responseBody != null) {
                val data = responseBody.string()
                synchronized(apisData) {
                    apisData.put(apiId, data)
                }
            }
        } finally {
            // The latch is counted down in finally and also on failure, so it reaches zero even
            // when the body is null or reading it throws.
            latch.countDown()
        }
    }
}
