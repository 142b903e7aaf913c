/*
 * Stores one API response body in the shared apisData map, keyed by apiId's text, and counts down
 * the latch on both success and failure. A caller awaiting the latch resumes once every request
 * has answered, and writes lock the map.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import okhttp3.Response
import java.util.concurrent.CountDownLatch

internal class LatchedApiCallback(
    private val apisData: HashMap<String, String>,
    private val apiId: Any,
    private val latch: CountDownLatch
) : ResponseCallback {
    override fun onSuccess(response: Response) {
        try {
            val responseData = response?.body?.string()
            responseData?.let { synchronized(apisData) { apisData.put(apiId.toString(), it) } }
        } finally {
            // The latch is counted down in finally, so it still reaches zero when reading the body
            // throws.
            latch.countDown()
        }
    }

    override fun onFailure(error: String) {
        Logger.log("custom APIs3", "failed $error")
        latch.countDown()
    }
}
