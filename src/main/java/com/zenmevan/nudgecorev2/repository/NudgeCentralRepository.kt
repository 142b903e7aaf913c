package com.zenmevan.nudgecorev2.repository

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.Response

/**
 * Sends one trace record per call. startTime and endTime are shared references, so their values
 * are read when invoke runs, not when this object is built.
 */
internal class TraceRequestLambda(
    private val api: String,
    private val repository: NudgeCentralRepository,
    private val startTime: Ref.LongRef,
    private val endTime: Ref.LongRef,
    private val traceId: String,
    private val spanId: String
) {
    fun invoke() {
        try {
            val deviceInfo = repository.deviceInfo
            // A null deviceInfo or a missing timezone key is sent as the string "null", because
            // toString on a nullable value does not throw.
            val json = Gson().toJson(
                mutableMapOf(
                    "api" to api,
                    "timezone" to deviceInfo?.get(DEVICE_DETAILS.TIMEZONE.value).toString(),
                    "startTime" to startTime.element,
                    "endTime" to endTime.element,
                    "platform" to repository.platform,
                    "traceId" to traceId,
                    "spanId" to spanId,
                    "session_id" to repository.sessionId,
                    "installed_sdks" to repository.sdkVersions.toString()
                )
            )

            val body = json.toRequestBody("application/json".toMediaTypeOrNull())
            val url = NudgeSessionData.globalUrl + "internal/fe/trace"
            val request = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", repository.secretKey)
                .addHeader("p", repository.platform.toString())
                .tag("traceApi")
                .url(url)
                .post(body)
                .build()

            NudgeApiClient.enqueueRequest(request, "traceApi", TraceCallback())
        } catch (e: Exception) {
            // Errors while building or enqueueing the request are only logged, so tracing never
            // throws into its caller.
            Logger.debug("traceid", e.message.toString())
        }
    }

    internal class TraceCallback : ResponseCallback {
        override fun onSuccess(response: Response) {
            // The body is never read. Closing the response releases its connection back to OkHttp.
            response.close()
        }

        override fun onFailure(error: String) {
            Logger.debug("traceId", error)
        }
    }
}
