/*
 * Loads a reward app component by firing each API request listed in the campaign's "api" array
 * and, on a background thread, waiting until every entry has answered or been skipped. It then
 * renders the first variant on the main thread into the view tagged with the given tag.
 * SelfUiApiCallback fills a shared map keyed by API id, and a latch sized to the array links the
 * requests to the render step. The render receives that map, the custom JSON and the "fwi" object
 * as payload.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun loadRewardCoroutine(root: String, tag: String, custom: JSONObject?) {
    val jsonArray = JsonUtils.getArray("api", JSONObject(root))
   val apiResponses = HashMap<String, String>()

    val responseCount = jsonArray?.length() ?: 0
    // One count per listed API. With no "api" array the count is 0, so await returns at once.
    val countDownLatch = CountDownLatch(responseCount)

    jsonArray?.let { array ->
        for (i in 0 until array.length()) {
            val id = array.get(i)
            // The id is looked up in the repository's API config. An id with no config, or with a
            // config that builds no request, counts down at once in the else branch. For example,
            // ids [a, b] with only b configured start the latch at 2, and a drops it to 1 straight
            // away.
            val apiResponse = NudgeCentralRepository.requireInstance()?.apis?.let {
                JsonUtils.getObject(id.toString(), it)
            }
            Logger.log("custom APIs4", NudgeCentralRepository.requireInstance()?.apis.toString())
            val request = apiResponse?.let { NudgeApiClient.buildRequest(it) }

            if (request != null) {
                Logger.log("custom APIs2", array.toString())
                NudgeApiClient.enqueueRequest(
                    request,
                    id.toString(),
                    SelfUiApiCallback(apisData = apiResponses, apiId = id.toString(), latch = countDownLatch)
                )
            } else {
                countDownLatch.countDown()
            }
        }
    }

    // waits for all API responses before rendering
    val thread = Thread {
        // Waiting happens on a plain thread so the caller is not blocked, and the UI work then
        // moves back to the main dispatcher.
        countDownLatch.await()
        CoroutineScope(Dispatchers.Main).launch {
            Logger.log("App Component Tag", tag)
            val campaignData = JSONObject(root.toString())
            val fwi= JsonUtils.getObject("fwi", campaignData)
            val variantsArray = JsonUtils.getArray("variants", JSONObject(root.toString()))
            // Uses the first variant when the array is non-empty, otherwise an empty JSONObject.
            val variant = if ((variantsArray?.length() ?: 0) > 0) variantsArray?.let { JsonUtils.getObjectAt(it, 0) }!! else JSONObject()

            NudgeSessionData.applicationContext?.let { ScaleUtils.updateScaleFactors(it) }

            val activity = NudgeSessionData.context as Activity
            val rewardContainer =
                activity.findViewById<ViewGroup>(android.R.id.content)!!.findViewWithTag<ViewGroup>(tag)
            // If no view under the content root carries the tag, nothing is rendered and no event
            // is dispatched.
            if (rewardContainer != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    // Taps on a reward component do nothing.
                    val onClick: (String, String, String, Int, Boolean?) -> Unit = { _, _, _, _, _ -> }
                    KinesysUiBuilder().render(
                        variant.toString(),
                        activity,
                        rewardContainer,
                        null,
                        null,
                        custom,
                        onClick, onClick, onClick, onClick, onClick, onClick,
                        null,
                        {},
                        false,
                        true,
                        apiResponses,
                        payload = fwi,
                        rootJson = JSONObject(root)
                    )
                }
                // dispatch event for cross platform
                if (NudgeSessionData.platformEnum == 5) {
                    val payload = HashMap<String, Any>()
                    payload["1_TO_5"] = "app_component_loaded"
                    val reactNativeEvent = NudgeInternalCallback("RN", payload)
                    NudgeGlobalCallbackManager.dispatchEvent(reactNativeEvent)
                }
            }
        }
    }
    thread.start()

}
