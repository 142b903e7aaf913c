/*
 * Bridges a callback-based request to a suspended coroutine. The continuation resumes with the
 * body reserialized from JSON, or with an exception when the request fails, the body does not
 * parse or the body is absent.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.ResponseCallback
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

internal class ResumeCallback(private val continuation: CancellableContinuation<String>) : ResponseCallback {
    override fun onFailure(error: String) {
        continuation.resumeWithException(Exception(error))
    }

    override fun onSuccess(response: Response) {
        val data = try {
            response.body?.string()?.let { JSONObject(it) }
        } catch (e: Exception) {
            continuation.resumeWithException(e)
            // Returning here keeps the continuation from being resumed a second time below.
            return
        }
        if (data != null) {
            continuation.resume(data.toString(), null)
        } else {
            continuation.resumeWithException(Exception("No data found"))
        }
    }
}
