package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.view.ViewGroup
import android.widget.FrameLayout

import com.zenmevan.nudgecorev2.models.CampaignData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a request for every entry in apis, then renders the self UI on the main thread once each
 * entry has counted the latch down.
 */
class SelfUiLoader(
    private val apis: Ref.ObjectRef<JSONArray?>,
    private val manager: AppComponentManager,
    private val data: CampaignData,
    private val apisData: Ref.ObjectRef<HashMap<String, String>?>,
    private val root: JSONObject,
    private val container: FrameLayout,
    private val label: String,
    private val task: Ref.ObjectRef<JSONObject?>,
    private val view: ViewGroup?
) {
    fun invokeSuspend() {
        var responseLatch: CountDownLatch? = null
        // A null apis array gives 0, and a CountDownLatch of 0 is already open, so rendering goes
        // ahead at once.
        val length = apis.element?.length() ?: 0
        // Counted down once per API, whether or not its request could be built
        responseLatch = CountDownLatch(length)
        if (apis.element != null) {
            for (i in 0 until length) {
                Logger.log("jdoe123", apis.element?.get(i).toString())
                val apiData = manager.parseApiData(apis.element?.get(i).toString())
                var apiId = Ref.ObjectRef<String>()
                apiId.element = apiData.first
                val modifiedAPIData = apiData.second
                Logger.log("ModifiedAPI Normal Q", modifiedAPIData.toString())
                // A fresh map per API, so query values from one API do not carry into the next.
                val apiQueryData = Ref.ObjectRef<HashMap<String, String>>()
                apiQueryData.element = HashMap<String, String>()
                val modifiedQueryParams = modifiedQueryParams(data, apiQueryData)
                val modifiedQ = manager.modifyQueryParamsValues(modifiedAPIData, modifiedQueryParams)
                val apiDetails: JSONObject? = NudgeCentralRepository.requireInstance()
                    ?.apis?.let { JsonUtils.getRootJsonObject(apiId.element.toString(), it) }
                Logger.log(
                    "custom APIs4",
                    NudgeCentralRepository.requireInstance()?.apis.toString()
                )
                val requestObj =
                    if (apiDetails != null) NudgeApiClient.buildRequest(data.taskId, apiDetails, modifiedQ)
                    else null
                if (requestObj != null) {
                    Logger.log("custom APIs2", apis.element.toString())
                    NudgeApiClient.enqueueRequest(
                        requestObj,
                        apiId.element.toString(),
                        apiResponseCallback(apisData, apiId, responseLatch)
                    )
                } else {
                    // Counting down here as well keeps the latch from waiting on a request that
                    // was never sent.
                    responseLatch.countDown()
                }
            }
        }
        val finalResponseLatch = responseLatch
        // The wait blocks, so it runs on its own thread rather than the caller's.
        Thread {
            awaitAndLaunch(
                finalResponseLatch, data, root, container, label, task, apisData, manager,
                view
            )
        }.start()
    }

    private fun awaitAndLaunch(
        responseLatch: CountDownLatch,
        campaign: CampaignData,
        component: JSONObject,
        container: FrameLayout,
        taskId: String,
        taskData: Ref.ObjectRef<JSONObject?>,
        response: Ref.ObjectRef<HashMap<String, String>?>,
        manager: AppComponentManager,
        parentContainer: ViewGroup?
    ) {
        // There is no timeout: rendering starts only after every API has counted down.
        responseLatch.await()
        // Views are built and attached here, so this must run on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            renderSelfUi(
                campaign,
                component,
                container,
                taskId,
                taskData,
                response,
                manager,
                parentContainer
            )

        }
    }
}
