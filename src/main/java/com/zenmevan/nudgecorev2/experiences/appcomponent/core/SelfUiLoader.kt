/*
 * Fetches a component's API data, waits until every request has finished, then renders the chosen
 * variant into a hidden container and swaps that container into a parent view.
 * SelfUiLoader.invokeSuspend enqueues one request per API entry and gives each callback a shared
 * latch and the apisData map. A plain thread waits on the latch and then posts loadSelfUI to the
 * main dispatcher. loadSelfUI reports the open and dispatches an APP_COMPONENT_SIZE event. It then
 * renders the variant with KinesysUiBuilder, reveals the container only once rendering reports
 * completion, and after a short delay clears the parent and attaches the container.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.CampaignData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * awaitAndLaunch calls this on the main dispatcher, which it needs because it sets view visibility
 * and builds views directly.
 */
internal fun AppComponentManager.loadSelfUI(
        campaignData: CampaignData,
        componentJson: JSONObject,
        container: FrameLayout,
        label: String,
        rootTaskWidgetLatest: JSONObject?,
        apiDataArray: HashMap<String, String>?,
        parentContainer: ViewGroup
    ) {

        EventReporter.reportOpened(campaignData.root.toString(), campaignData.completeJSON)
        
        Logger.log("height and width", componentJson.toString())
        val event = HashMap<String, Any?>()

        // Hide the container until UI is fully loaded
        container.visibility = View.INVISIBLE

        val data = JSONObject(componentJson.toString())
        
        val wid = JsonUtils.getObject("fwi", data)
        val variantIndex = JsonUtils.getInt("variant_index", JSONObject(componentJson.toString()))
        val wvi = JsonUtils.getInt("variant_id", JSONObject(componentJson.toString()))
        val variantsArray = JsonUtils.getArray("variants", JSONObject(componentJson.toString()))
        // The range check uses 0 until length: with 3 variants, index 2 picks the third one, while
        // index 3, a negative index or a missing key gives an empty object.
        val selectedVariant = if (variantIndex != null && variantsArray != null && (0 until variantsArray.length()).contains(variantIndex)) {
            // Use only the chosen variant, not the whole variants array
            JsonUtils.getObjectAt(variantsArray, variantIndex)!!
        } else {
            JSONObject() // Empty variant when the index is missing or out of range
        }
        val variantWidgets = JsonUtils.getArray("widgets", selectedVariant)
        // Only the first widget of the chosen variant is read.
        val vw = variantWidgets?.let { JsonUtils.getObjectAt(it, 0) }
        // The widget's id is used as a key into the fwi object, and that entry is merged with a
        // copy of the variant widget to give the props read below.
        val wio = JsonKeyMapper.mergeVariant(
            vw?.let { JsonUtils.getString("id", it) }?.let { JsonUtils.getObject(it, wid!!) }!!,
            JSONObject(vw.toString())
        )
        // Each dimension is scaled and put into the event only when props carries it; the label is
        // always added, so listeners can get an event with just a label.
        val constHeight = JsonUtils.getObject("props", wio)?.let { JsonUtils.getInt("constHeight", it) }
        val constWidth = JsonUtils.getObject("props", wio)?.let { JsonUtils.getInt("constWidth", it) }
        if (constHeight != null) {
            event["height"] = ScaleUtils.scaleHeight(constHeight, NudgeSessionData.context as Activity, false)
        }
        if (constWidth != null) {
            event["width"] = ScaleUtils.scaleWidth(constWidth, NudgeSessionData.context as Activity, false)
        }
        event["label"] = label
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeInternalCallback(
                "APP_COMPONENT_SIZE", event
            )
        )

        // A missing id or widget turns into the literal string "null" through toString, not a
        // Kotlin null; the same holds for componentId and iamNudgeID. A missing s_title is empty.
        val taskId = rootTaskWidgetLatest?.let { JsonUtils.getString("id", it) }.toString()
        // s_title comes from the vars object of the task widget.
        val s_title = rootTaskWidgetLatest?.let { JsonUtils.getObject("vars", it) }
            ?.let { JsonUtils.getString("s_title", it) } ?: ""
        val componentId =
            componentJson?.let { JsonUtils.getString("id", it) }.toString()
        val iamNudgeID = JsonUtils.getString("name", componentJson).toString()

        // The single handler is passed for all six click-listener slots, so every kind of
        // interaction goes through ButtonClickHandler.
        val onClick = ButtonClickHandler(campaignData, this)
        // Rendering goes into the invisible container; onUIRendered switches it to VISIBLE on the
        // main dispatcher, so partial UI is never shown.
        KinesysUiBuilder().render(
            selectedVariant.toString(),
            NudgeSessionData.context as Activity,
            container,
            JSONObject(campaignData.completeJSON),
            NudgeSessionData.taskStatus[campaignData.taskId]?.let { JSONObject(it) },
            null,
            onClick, onClick, onClick, onClick, onClick, onClick,
            null,
            {},
            false,
            true,
            apiDataArray ?: hashMapOf(),
            componentId,
            iamNudgeID,
            taskId,
            s_title,
            null,
            false,
            onUIRendered = {
            CoroutineScope(Dispatchers.Main).launch{

                // Show the container once the UI has loaded
                container.visibility = View.VISIBLE
            }
            },
            payload = wid,
            userActionFlag = false,
            rootJson = componentJson,
        )

        // On platforms other than 1 this waits 50 ms, then a further 10 ms on the main thread
        // after clearing; platform 1 waits only 10 ms. Because the container stays invisible until
        // rendering finishes, attaching it early does not expose half-built views.
        CoroutineScope(Dispatchers.IO).launch{

            Logger.log("ACMP", "-1")
            if (NudgeSessionData.platformEnum != 1) {
                Logger.log("Platform", NudgeSessionData.platform)

                delay(50L)
            } else {
                delay(10L)
            }
            Logger.log("ACMP", "0")


            CoroutineScope(Dispatchers.Main).launch{
                // Clearing first removes whatever the parent held before, so the container
                // replaces it rather than stacking on it.
                parentContainer.removeAllViews()
                if (NudgeSessionData.platformEnum != 1) {
                    delay(10L)
                }
                Logger.log("ACMP", "1")
                parentContainer.addView(container)
            }
        }
    }

/**
 * Holds everything loadSelfUI needs, so that the API fetch and the later render share one apisData
 * map.
 */
class SelfUiLoader(
    private val apis: JSONArray?,
    private val manager: AppComponentManager,
    private val data: CampaignData,
    private val apisData: HashMap<String, String>,
    private val root: JSONObject,
    private val container: FrameLayout,
    private val label: String,
    private val task: JSONObject?,
    private val view: ViewGroup
) {
    /**
     * With a null or empty apis array the latch starts at zero, the waiting thread passes at once,
     * and the UI loads with apisData as it already is.
     */
    fun invokeSuspend() {
        var responseLatch: CountDownLatch? = null
        val length = apis?.length() ?: 0
        // Counted down once per API, whether or not its request could be built
        responseLatch = CountDownLatch(length)
        if (apis != null) {
            for (i in 0 until length) {
                Logger.log("jdoe123", apis?.get(i).toString())
                // parseApiData returns a pair whose first element is the API id and whose second
                // element is the request data whose query values get rendered.
                val apiData = manager.parseApiData(apis?.get(i).toString())
                var apiId = Ref.ObjectRef<String>()
                apiId.element = apiData.first
                val modifiedAPIData = apiData.second
                Logger.log("ModifiedAPI Normal Q", modifiedAPIData.toString())
                // This map is the customData for template rendering; nothing here adds entries to
                // it, so templates see it empty.
                val apiQueryData = Ref.ObjectRef<HashMap<String, String>>()
                apiQueryData.element = HashMap<String, String>()
                // Each query value is rendered as a template for the campaign's task id, and only
                // the rendered string (first of the result) is kept.
                val modifiedQueryParams = { value: String ->
                    TemplateProcessor.renderTemplateDetailed(
                        data.taskId, value, users = null, leaderboardUser = null, customData = apiQueryData.element
                    ).first
                }
                val modifiedQ = manager.modifyQueryParamsValues(modifiedAPIData, modifiedQueryParams)
                // The API definition is looked up by id in the repository's apis object; a missing
                // definition leaves requestObj null.
                val apiDetails: JSONObject? = NudgeCentralRepository.requireInstance()
                    ?.apis?.let { JsonUtils.getObject(apiId.element.toString(), it) }
                Logger.log(
                    "custom APIs4",
                    NudgeCentralRepository.requireInstance()?.apis.toString()
                )
                val requestObj =
                    if (apiDetails != null) NudgeApiClient.buildRequest(data.taskId, apiDetails, modifiedQ)
                    else null
                if (requestObj != null) {
                    Logger.log("custom APIs2", apis.toString())
                    NudgeApiClient.enqueueRequest(
                        requestObj,
                        apiId.element.toString(),
                        LatchedApiCallback(apisData, apiId.element, responseLatch)
                    )
                } else {
                    // Counting down for a request that could not be built keeps the latch able to
                    // reach zero, so await does not wait on a request that was never sent.
                    responseLatch.countDown()
                }
            }
        }
        val finalResponseLatch = responseLatch
        // await blocks, so it runs on its own thread rather than on the caller's thread.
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
        taskData: JSONObject?,
        response: HashMap<String, String>,
        manager: AppComponentManager,
        parentContainer: ViewGroup
    ) {
        // There is no timeout: the render only starts after every API has counted down once.
        responseLatch.await()
        CoroutineScope(Dispatchers.Main).launch {
            manager.loadSelfUI(
                campaign,
                component,
                container,
                taskId,
                taskData,
                response,
                parentContainer
            )

        }
    }
}
