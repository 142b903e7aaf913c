/*
 * Turns the fetch call into a value NudgeCentralRepository.fetch can await: fetch stores its built
 * request in a Ref, the lambda enqueues it with FetchCallback, and the callback parses the JSON
 * body into FetchResult.Success. Along the way the callback may apply a referral for the stored
 * user and mark the install integrated. Each failure path resumes with an exception, which fetch
 * logs before returning with its old data untouched.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.localDB.NudgePreferences
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Suspends until FetchCallback resumes with the parsed fetch payload, or with an exception when
 * there is no request or the call fails. requestRef is read when invoke runs, not at construction.
 */
internal class FetchRequestLambda(
    private val repository: NudgeCentralRepository,
    private val requestRef: Ref.ObjectRef<Request?>
) {
    /**
     * A null request, as buildRequest gives when refresh tokens are on and no valid token exists,
     * fails at once without any network call.
     */
    suspend operator fun invoke(): FetchResult =
        suspendCancellableCoroutine { continuation ->
            requestRef.element?.let {
                NudgeApiClient.enqueueRequest(
                    it, "Fetch",
                    FetchCallback(repository, continuation)
                )
            } ?: continuation.resumeWithException(IllegalStateException("No fetch request"))
        }

    internal class FetchCallback(
        private val repository: NudgeCentralRepository,
        private val continuation: CancellableContinuation<FetchResult>
    ) : ResponseCallback {
        override fun onSuccess(response: Response) {
            try {
                Logger.debug("fetch", "success 1")
                val responseBody = response.body?.string()
                // A missing body leaves leadsData null, so every field below is null and the
                // result is still a Success with empty content.
                val leadsData = responseBody?.let { JSONObject(it) }
                val taskArray = leadsData?.let { JsonUtils.getArray("tasks", it) }
                val baseAssetUrl = leadsData?.let { JsonUtils.getString("assetUrl", it) }
                val assetsObject = leadsData?.let { JsonUtils.getObject("assets", it) }
                val messageTemplates = leadsData?.let { JsonUtils.getObject("rwd_temps", it) }
                val rewardsAssets = leadsData?.let { JsonUtils.getObject("rewards_assets", it) }
                val fonts = leadsData?.let { JsonUtils.getObject("fonts", it) }
                val apis = leadsData?.let { JsonUtils.getObject("apis", it) }
                val sa = leadsData?.let { JsonUtils.getObject("sa", it) }
                val refEnabled = leadsData?.let { JsonUtils.getBoolean("ref_enabled", it) }
                Logger.debug("APIDATACUSTOM", apis.toString())
                // Unlike the JsonUtils reads, getJSONArray throws JSONException when the key is
                // absent or not an array; the catch then turns the whole fetch into a failure.
                val blacklistedEvents = leadsData?.getJSONArray("blacklisted_events")
                // The referral is applied only with a stored uid, an integration flag not already
                // true, and ref_enabled true. markIntegrated then keeps later fetches from
                // repeating it. The apply request goes out in the background, so the flag is set
                // without waiting for its answer.
                if (repository.userDetails?.uid != null) {
                    if (repository.getEnabled() != true) {
                        if (refEnabled == true) {
                            Logger.debug("ReachedHere", "Identifier 8")
                            val attributes = HashMap<String, String?>()
                            attributes["uid"] = repository.userDetails?.uid

                            attributes["session_id"] = repository.sessionId
                            repository.applyReferralCode(attributes, repository.userDetails?.uid ?: "")
                            val applicationContext = NudgeSessionData.applicationContext
                            applicationContext?.let { NudgePreferences(it).markIntegrated() }
                            Logger.debug("ReachedHere", "Identifier 9")
                        }
                    }
                }
                // refEnabled is used only above and is not carried in the result.
                continuation.resume(
                    FetchResult.Success(
                        taskArray, baseAssetUrl, assetsObject,
                        blacklistedEvents, messageTemplates, rewardsAssets, fonts, apis, sa
                    )
                )
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }

        /**
         * The error text becomes the exception message that fetch logs.
         */
        override fun onFailure(error: String) {
            Logger.error("Fetch Api", error)
            continuation.resumeWithException(Exception(error))
        }
    }
}
