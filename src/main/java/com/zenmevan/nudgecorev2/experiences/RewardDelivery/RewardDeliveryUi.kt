/*
 * Shows a reward from a JSON template. It fetches each API the template names on an IO coroutine,
 * then waits on a latch in a plain thread until every request has succeeded, failed or been
 * skipped. After that it switches to the main thread, loads app components when the template's
 * type is 5, and renders the template's first variant into a fullscreen, modal or bottom sheet
 * container chosen by that same type. Response bodies are collected in one map keyed by API name
 * and passed to the renderer, and each layout's close or root click tears down its own container.
 */
package com.zenmevan.nudgecorev2.experiences.RewardDelivery

import android.app.Activity
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.AppComponentManager
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import com.zenmevan.nudgecorev2.utility.StatusBarUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.CountDownLatch

object RewardDeliveryUi {

    /**
     * Returns at once, because all fetching and rendering happens asynchronously. The template
     * supplies the "api", "type", "app_component_ids", "fwi" and "variants" keys, while rewardData
     * is passed unchanged to component loading and rendering.
     */
    @JvmStatic
    fun showReward(
        rewardtemplate: JSONObject,
        rewardData: JSONObject
    ) {

        Logger.log("RewardDeliveryUi", "Showing Issues1")

        // ========================================================
        // 1. FETCH API RESPONSES (before UI)
        // ========================================================

        val apis = JsonUtils.getArray("api", rewardtemplate)
        // Only a successful response with a non-null body adds an entry, so a failed or skipped
        // API is simply absent. A duplicate API name overwrites the earlier body, so the later
        // response wins. The renderer reads this map only after the latch has released.
        val apiResponses = HashMap<String, String>()

        // A new scope is created for each call and no reference to it is kept, so nothing cancels
        // this work once it has started.
        CoroutineScope(Dispatchers.IO).launch {

            // The count equals the number of API names, and it is zero when "api" is missing, so
            // the wait returns at once. Every loop iteration must count down exactly once on each
            // path, or the waiting thread never goes on to render.
            val latch = CountDownLatch(apis?.length() ?: 0)

            for (i in 0 until (apis?.length() ?: 0)) {

                val apiName = apis?.get(i)
                // The saved API definitions are read from the repository for each name. When those
                // definitions or the named entry are missing, apiDetails is null, no request is
                // built, and the else branch counts down.
                val savedApis = NudgeCentralRepository.requireInstance()
                    ?.apis

                val apiDetails = savedApis?.let {
                    JsonUtils.getObject(apiName.toString(), it)
                }

                Logger.log("custom APIs4", NudgeCentralRepository.requireInstance()?.apis.toString())

                val request = apiDetails?.let {
                    NudgeApiClient.buildRequest(it)
                }

                // Only a definition that NudgeApiClient can turn into a request is sent. Every
                // other name is counted down right away without adding a map entry.
                if (request != null) {

                    Logger.log("custom APIs2", "${apis.toString()}")
                    NudgeApiClient.httpClient
                    // The API name also serves as the map key, so the body is stored under the
                    // same name the template listed.
                    NudgeApiClient.enqueueRequest(request, apiName.toString(), object : ResponseCallback {
                            override fun onSuccess(response: Response) {
                                try {
                                    response.body?.string()?.let {
                                        // The lock guards the shared map against concurrent writes
                                        // from callbacks that complete independently of each
                                        // other.
                                        synchronized(apiResponses) {
                                            apiResponses[apiName.toString()] = it
                                        }
                                    }
                                } finally {
                                    // The count-down sits in finally so it still happens when
                                    // reading the body throws, which keeps the latch from
                                    // stalling.
                                    latch.countDown()
                                }
                            }

                            // A failure is only logged and counted down, so rendering still goes
                            // ahead without this API's data.
                            override fun onFailure(error: String) {
                                Logger.log("custom APIs3", "failed $error")
                                latch.countDown()
                            }
                        })
                } else {
                    latch.countDown()
                }
            }

            // ========================================================
            // 2. WAIT FOR API CALLS (background thread)
            // ========================================================

            Thread {
                // This blocks a dedicated thread rather than the IO coroutine, and it returns once
                // every API has been resolved one way or another.
                latch.await()

                // ========================================================
                // 3. MAIN THREAD UI
                // ========================================================

                CoroutineScope(Dispatchers.Main).launch {

                Logger.log("RewardDeliveryUi", "Showing Issues")

                // ---------- Components ----------

                val contentType = JsonUtils.getInt("type", rewardtemplate)

                // The template's "type" is read here and read again for the layout switch, so one
                // value drives both component loading and the layout choice.
                if (contentType == 5) {
                    val appComponentIds =
                        JsonUtils.getArray("app_component_ids", rewardtemplate)

                    if (appComponentIds != null && appComponentIds.length() > 0) {

                        // Each id gets its own new AppComponentManager. Each manager receives the
                        // template serialized to a string together with the same rewardData.
                        for (i in 0 until appComponentIds.length()) {
                            val manager = AppComponentManager()
                            manager.loadReward(
                                appComponentIds.optString(i),
                                rewardtemplate.toString(),
                                rewardData
                            )
                        }
                    }
                }

                // ---------- Template ----------
                val copy = JSONObject(rewardtemplate.toString())
                // Both copies are built by reparsing the template's string form. As a result, fwi
                // and the variant are objects separate from rewardtemplate, which is itself still
                // passed to render as rootJson.
                val fwi = JsonUtils.getObject("fwi", copy)

                val copyTemplate = JSONObject(rewardtemplate.toString())
                val arr = JsonUtils.getArray("variants", copyTemplate)

                // The first entry of "variants" is the one rendered. When the array is missing or
                // empty, an empty object is rendered in its place.
                val variantJson: JSONObject =
                    if ((arr?.length() ?: 0) > 0) {
                        arr?.let { JsonUtils.getObjectAt(it, 0) }!!
                    } else {
                        JSONObject()
                    }

                // ---------- Layout Type ----------
                val type = JsonUtils.getInt("type", rewardtemplate)

                // A type that matches none of the three display values renders nothing, although
                // components may already have been loaded above.
                when (type) {

                    DISPLAY_TYPE.Fullscreen.value -> {
                        CoroutineScope(Dispatchers.Main).launch {
                            // After a 10 ms suspension the page container is read. Rendering is
                            // skipped when either that container or the session context is null.
                            val experience = NudgeFragmentManager.openFullScreen()

                            delay(10)
                            val uiRef = experience.pageContainer
                            // The body is hidden before the context and container check, so it
                            // stays hidden even when nothing is rendered.
                            experience!!.hideBody();
                            if (NudgeSessionData.context != null && uiRef != null) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    // Only the second argument, the click type, is used. "CLOSE"
                                    // and "ROOT" dismiss the fullscreen sheet, and every other
                                    // click type is ignored. The same lambda fills all six handler
                                    // slots.
                                    val onClick: (String, String, String, Int, Boolean?) -> Unit = { _, clicktype, _, _, _ ->
                                        if (clicktype == "CLOSE" || clicktype == "ROOT") {
                                            experience?.dismissSheet()
                                        }
                                    }
                                    // The session context is cast to Activity, so a non-Activity
                                    // context throws here. The collected API responses, the fwi
                                    // payload and the original template all go to the engine
                                    // alongside the variant.
                                    KinesysUiBuilder().render(
                                        variantJson.toString(),   // Kinesys JSON
                                        NudgeSessionData.context as Activity,              // Context
                                        uiRef,                        // Parent view group
                                        null,
                                        null,
                                        rewardData,                   // Pass your data to the engine
                                        onClick, onClick, onClick, onClick, onClick, onClick,
                                        null,
                                        {},
                                        false,
                                        false,
                                        apiResponses,
                                        totalSteps = 0,
                                        payload = fwi,
                                        rootJson = rewardtemplate
                                    )
                                }
                            }

                        }

                    }

                    // This branch works like fullscreen, except that it uses the modal's container
                    // layout and never hides a body.
                    DISPLAY_TYPE.Modal.value -> {
                        CoroutineScope(Dispatchers.Main).launch {

                            Logger.log("Reward", "inModal")

                            // The modal is opened with a null argument, and its container is read
                            // after the same 10 ms suspension.
                            val experience = NudgeFragmentManager.showModal(null)
                            delay(10)
                            val uiRef = experience.containerLayout
                            if (NudgeSessionData.context != null && uiRef != null) {
                                CoroutineScope(Dispatchers.Main).launch {

                                    // In the modal, the same two click types clear the widget id
                                    // and close it, while any other click type is left alone.
                                    val onClick: (String, String, String, Int, Boolean?) -> Unit = { _, clicktype, _, _, _ ->
                                        if (clicktype == "CLOSE" || clicktype == "ROOT") {
                                            experience?.clearWidgetId()
                                        }
                                    }
                                    KinesysUiBuilder().render(
                                        variantJson.toString(),   // Kinesys JSON
                                        NudgeSessionData.context as Activity,              // Context
                                        uiRef,                        // Parent view group
                                        null,
                                        null,
                                        rewardData,                   // Pass your data to the engine
                                        onClick, onClick, onClick, onClick, onClick, onClick,
                                        null,
                                        {},
                                        false,
                                        false,
                                        apiResponses,
                                        totalSteps = 0,
                                        payload = fwi,
                                        rootJson = rewardtemplate
                                    )
                                }
                            }
                        }
                    }


                    // This branch follows the same open, suspend and check sequence, using the
                    // bottom sheet's container.
                    DISPLAY_TYPE.Bottomsheet.value -> {
                        CoroutineScope(Dispatchers.Main).launch {
                            val experience = NudgeFragmentManager.showBottomSheet(null)
                            delay(10)

                            val uiRef = experience.mContainer

                            if (NudgeSessionData.context != null && uiRef != null) {
                                CoroutineScope(Dispatchers.Main).launch {

                                    // Only the bottom sheet applies system bar colors, and it
                                    // takes them from the template before rendering.
                                    StatusBarUtils.applySystemColors(rewardtemplate);


                                    val onClick: (String, String, String, Int, Boolean?) -> Unit = { _, clicktype, _, _, _ ->
                                        if (clicktype == "CLOSE" || clicktype == "ROOT") {
                                            // Here a close or root click both clears the widget
                                            // and dismisses the sheet, whereas the modal only
                                            // clears its widget id.
                                            experience?.clearWidgetAndDismiss()
                                        }
                                    }
                                    // The render arguments are identical to the other two layouts,
                                    // so a change to them has to be repeated in all three
                                    // branches.
                                    KinesysUiBuilder().render(
                                        variantJson.toString(),   // Kinesys JSON
                                        NudgeSessionData.context as Activity,              // Context
                                        uiRef,                        // Parent view group
                                        null,
                                        null,
                                        rewardData,                   // Pass your data to the engine
                                        onClick, onClick, onClick, onClick, onClick, onClick,
                                        null,
                                        {},
                                        false,
                                        false,
                                        apiResponses,
                                        totalSteps = 0,
                                        payload = fwi,
                                        rootJson = rewardtemplate
                                    )
                                }
                            }
                        }
                    }

                }
            }
            }.start()
        }
    }
}
