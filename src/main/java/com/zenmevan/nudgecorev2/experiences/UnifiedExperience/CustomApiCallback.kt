/*
 * Saves one HTTP response body into a shared map under a shared key and counts down a latch
 * however the call ends, so a waiting thread is released after a failure too.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import kotlin.jvm.internal.Ref
import okhttp3.Response
import java.util.concurrent.CountDownLatch

class CustomApiCallback(
    private val responses: Ref.ObjectRef<HashMap<String, String>?>,
    private val key: Ref.ObjectRef<String>,
    private val latch: CountDownLatch
) : ResponseCallback {
    override fun onFailure(error: String) {
        Logger.info("custom APIs3", "failed $error")
        latch.countDown()
    }

    override fun onSuccess(response: Response) {
        try {
            val string = response.body?.string()
            // A null body or null map stores nothing, and locking the map lets parallel callbacks
            // write to it.
            if (string != null) responses.element?.let { synchronized(it) { it.put(key.element.toString(), string) } }
        } finally {
            latch.countDown()
        }
    }
}
