/*
 * Sends one track event to the server and hands the campaigns in its response to a
 * CampaignCallback. execute adds the device id and app version to props_text, stamps the session
 * id, builds a JSON POST to the track path and enqueues it, adding an Authorization header when
 * refresh tokens are on. On success it broadcasts the response, refreshes the local cache when the
 * server version differs, then walks the returned tasks 200 ms apart, passing each one found
 * locally to the callback, and finally shows and broadcasts any rewards.
 */
package com.zenmevan.nudgecorev2.repository

import com.google.gson.Gson
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class TrackEventRequest(
    private val trackBody: MutableMap<String, Any>,
    private val session: NudgeCentralRepository,
    private val callback: CampaignCallback
) {
    suspend fun execute() {
        val props = trackBody["props_text"] as? MutableMap<String, Any> ?: mutableMapOf()

        session.deviceInfo?.get(DEVICE_DETAILS.DEVICE_ID.value)?.let {
            // The escaped dollar gives the literal key "$device_id".
            props["\$device_id"] = it.toString()
        }

        session.deviceInfo?.get(DEVICE_DETAILS.APP_VERSION.value)?.let {
            props[DEVICE_DETAILS.APP_VERSION.value] = it.toString()
        }

        trackBody["props_text"] = props
        trackBody["session_id"] = session.sessionId.toString()

        Logger.debug("track body", trackBody.toString())

        Logger.info("API CALL", "Track with SessionId ${session.sessionId} and UserID ${session.userDetails?.uid} and event ${trackBody["name"]}")

        val requestBody = Gson().toJson(trackBody).toRequestBody("application/json".toMediaTypeOrNull())

        val request = Request.Builder()
            .addHeader("Content-Type", "application/json")
            .addHeader("apikey", session.apiKey)
            .url("https://default.base.url")
            .addHeader("p", session.platform.toString())
            .addHeader("sdk-ver", session.sdkVersions["core"].toString())

        val requestBuild = if (!NudgeSessionData.isRefreshTokenEnable) {
            request
                .url(NudgeSessionData.baseUrl + "track")
                .tag("Track")
                .post(requestBody)
                .build()
        } else {
            // A null token leaves requestBuild null, so no request is sent and neither callback
            // method runs.
            val token = NudgeTokenManager.getValidToken("track")
            Logger.debug("token track", token.toString())
            token?.let {
                // Rebuilding from the built request keeps the headers above; the token is added as
                // given, with no prefix.
                request.build().newBuilder()
                    .url(NudgeSessionData.baseUrl + "track").tag("Track")
                    .addHeader("Authorization", it)
                    .post(requestBody)
                    .build()
            }
        }

        requestBuild?.let { it ->
            NudgeApiClient.enqueueRequest(it, "Track", object: ResponseCallback {
                override fun onFailure(error: String) {
                    callback.onSomethingWentWrong("Track API Error: $error")
                    Logger.error("", "Track API Error: $error")
                }

                override fun onSuccess(response: Response) {
                    response.use {
                        // use closes the response after the block; the extra close only runs when
                        // there is no body.
                        response.body?.let { body ->
                            val jsonString = body.string()
                            val jsonCampaigns = JSONObject(jsonString)
                            val eventDataMap = hashMapOf<String, Any>()
                            eventDataMap["event"] = trackBody["name"].toString()
                            eventDataMap["response"] = jsonCampaigns
                            NudgeGlobalCallbackManager.dispatchEvent(NudgeCoreCallback(NCM.NUDGE_TRACK_EVENT.name, eventDataMap))

                            Logger.debug("", jsonString)
                            // "c_ver" and "tasks" are required, since getInt and getJSONArray
                            // throw when they are absent, while rewards may be null.
                            val cloudVersion = jsonCampaigns.getInt("c_ver")
                            val localVersion = session.localVersion
                            val jsonArray: JSONArray = jsonCampaigns.getJSONArray("tasks")
                            val rewards: JSONArray? = JsonUtils.getArray("rewards", jsonCampaigns)
                            Logger.debug("", "Cache Version: Local:$localVersion and remote $cloudVersion")
                            // Runs on the IO dispatcher so the cache fetch, task lookups and
                            // delays do not block the response thread.
                            CoroutineScope(Dispatchers.IO).launch {
                                // The cache is refreshed before the loop so the lookups below read
                                // the new data; local 3 against cloud 4, or a null local version,
                                // triggers a fetch.
                                if ((localVersion == null) || (cloudVersion != localVersion)) {
                                    NudgeCentralRepository.fetchLatest(session, localVersion, cloudVersion)
                                }
                                for (i in 0 until jsonArray.length()) {
                                    Logger.debug("Looping", "Campaign $i")
                                    val jObject = jsonArray[i] as JSONObject
                                    val response: JSONArray = jObject.getJSONArray("responses")
                                    val id: String = jObject.getString("id")
                                    // When the cache was stale, each lookup runs in its own
                                    // coroutine, so the 200 ms delay does not wait for it and
                                    // callbacks may arrive out of order; tasks are skipped
                                    // entirely while no user uid is set.
                                    if ((localVersion == null) || (cloudVersion != localVersion)) {
                                        if ((session.userDetails != null) && (session.userDetails?.uid != null)) {
                                            (if (jsonArray.length() > 0) {
                                                CoroutineScope(Dispatchers.IO).launch {
                                                    val task = session.getTask(id)
                                                    if (task != null) {
                                                        Logger.debug("Looping", "sent $i")
                                                        callback.onSuccess(
                                                            task,
                                                            rewards,
                                                            jObject
                                                        )
                                                    } else {
                                                        callback.onSomethingWentWrong("No Tasks Are Found in Local")
                                                    }
                                                }

                                            } else {
                                                callback.onSomethingWentWrong("No Tasks Are Active")
                                            })
                                        }
                                    } else if (jsonArray.length() > 0) {
                                        // When versions match, the lookup runs inline, exceptions
                                        // from the callback are only logged, and a task missing
                                        // locally is reported as an error.
                                        val task = session.getTask(id)
                                        task?.let {
                                            try {
                                                Logger.debug("Looping", "sent $i")
                                                callback.onSuccess(it, rewards, jObject)
                                            } catch (e: Exception) {
                                                Logger.debug("error", e.message.toString())
                                            }
                                        } ?: callback.onSomethingWentWrong("No Tasks Are Found in Local")
                                    }
                                    // Spaces out the tasks so callbacks for consecutive tasks
                                    // arrive at least 200 ms apart.
                                    delay(200)
                                }
                                // Rewards are shown and broadcast only after every task has been
                                // handled, and only when the array is non-empty.
                                if (rewards != null && rewards.length() > 0) {
                                    NudgeCentralRepository.showRewards(session, jsonCampaigns)
                                    val rewardDataMap = hashMapOf<String, Any>()
                                    rewardDataMap["event"] = trackBody["name"].toString()
                                    rewardDataMap["rewards"] = rewards
                                    NudgeGlobalCallbackManager.dispatchEvent(NudgeCoreCallback(NCM.NUDGE_REWARD_RECEIVED.name, rewardDataMap))
                                }
                            }
                        } ?: response.close()
                    }
                }
            })
        }
    }
}
