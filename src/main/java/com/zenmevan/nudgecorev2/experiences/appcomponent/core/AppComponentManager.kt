/*
 * Registers app-component roots in the shared NudgeSessionData.appComponents map, keyed by
 * component id, and renders each into ViewGroups in the host Activity's content tree whose tag
 * equals that id. addAppComponentToSession stores the entries and calls loadUI. loadUI finds the
 * tagged containers and calls loadSelfUI for each one. loadSelfUI sends an open event, rebuilds
 * the task's experience tree, finds the item for the component's root and hands it to SelfUiLoader
 * on an IO coroutine. getAppComponentSize and clickEvaluter read the same shared entries, so a
 * label must be registered first; otherwise the load methods return 0 and the size is zero.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.CampaignData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.CLICK_TYPE
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONObject

class AppComponentManager() {
    /**
     * Only roots whose "type" is 5 are used. Each id in their "app_component_ids" is mapped to a
     * CampaignData holding the task, the event, the root id, completeTask and the root's JSON
     * text. loadUI then runs at once, so views already on screen can be filled.
     */
    fun addAppComponentToSession(rootMap: HashMap<String, JSONObject>, event: String, taskId: String, completeTask: String) {
        Logger.log("App Components", NudgeSessionData.appComponents.toString())
        for (key in rootMap.keys) {
            // Roots of type 5 are app components
            val isAppComponent = rootMap[key]?.let { JsonUtils.getInt("type", it) } == 5
            if (isAppComponent) {
                val root = rootMap[key]
                val componentIds = root?.let { JsonUtils.getArray("app_component_ids", it) }
                if (componentIds != null) {
                    for (j in 0 until componentIds.length()) {
                        if (root != null) {
                            NudgeSessionData.appComponents.put(
                                componentIds.optString(j),
                                CampaignData(taskId, event, root.getString("id"), completeTask, root.toString())
                            )
                        }
                        loadUI(componentIds.optString(j))
                    }
                }
            }
        }
        Logger.log("App Components", NudgeSessionData.appComponents.toString())
    }

    /**
     * Returns 1 when the label is registered and 0 when it is not. The 1 only means a search was
     * queued, because the containers are looked up later inside post. NudgeSessionData.context
     * must be an Activity, or the cast throws.
     */
    fun loadUI(label: String): Int {
        Logger.log("App Component Tag", label)
        val context=NudgeSessionData.applicationContext
        if (context!=null) {
            ScaleUtils.updateScaleFactors(context )
        }
        val appComponent = NudgeSessionData.appComponents[label]
        if (appComponent != null) {
            val hostActivity=NudgeSessionData.context as Activity
// Access root ViewGroup
            val viewGroup=hostActivity.findViewById<ViewGroup>(android.R.id.content)!!
            // post queues the search on the UI thread's message queue, so it runs after the
            // current message finishes and can see views added during it.
            viewGroup.post {
                // Every matching container gets its own loadSelfUI call, so one label can render
                // in several places.
                val containerViewGroups = findAllViewGroupsWithTag(viewGroup, label)
                containerViewGroups.forEach { container ->
                    if (container != null) {
                        loadSelfUI(label,container)
                    } else {
                        Logger.log("App Components", "Not Found")
                    }

                }
                val pairView = viewGroup?.findViewWithTag<ViewGroup>(label)
            }
            return 1
        } else {
            HashMap<String, Any>().put("tag", label)
            return 0
        }
    }

    /**
     * Depth-first, pre-order search below root; root itself is never checked. Tags are compared
     * with equals, and views that are not ViewGroups are skipped. For example, content > A(tag
     * "x") > B(tag "x") gives [A, B].
     */
    fun findAllViewGroupsWithTag(root: ViewGroup, tag: Any): List<ViewGroup> {
        val result = mutableListOf<ViewGroup>()

        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                if (tag == child.tag) {
                    result.add(child)
                }
                // Recursive call to search nested ViewGroups
                result.addAll(findAllViewGroupsWithTag(child, tag))
            }
        }

        return result
    }

    /**
     * Returns Pair(height, width), with height first. It finds the tree item whose id is the
     * component's rootId and takes its selected variant's first widget. It merges that widget with
     * the "fwi" entry keyed by the widget's id, then scales props.constHeight and
     * props.constWidth. If several items match, the last one wins. If there is no entry or no
     * match, the result is (0, 0).
     */
    fun getAppComponentSize(label: String): Pair<Int, Int> {
        var width=0
        var height=0
        val appComponent = NudgeSessionData.appComponents[label]
        val task = appComponent?.let {
            NudgeCentralRepository.requireInstance()?.getTask(it.taskId)
        }
        val pendingQueue = task?.let { ExperienceTreeBuilder.buildTree(it, null, null, null) }
        if (pendingQueue != null) {
            for (item in pendingQueue) {
                if (appComponent != null) {
                    if (JsonUtils.getString("id", item) == appComponent.rootId) {
                        // Each read works on a fresh copy parsed from the item's text.
                        val fwi = JsonUtils.getObject("fwi", JSONObject(item.toString()))
                        val variantIndex = JsonUtils.getInt("variant_index", JSONObject(item.toString()))
                        val variantId = JsonUtils.getInt("variant_id", JSONObject(item.toString()))
                        val variants = JsonUtils.getArray("variants", JSONObject(item.toString()))
                        // An index outside 0 until variants.length() falls back to an empty
                        // object, which has no widgets, so the item is skipped.
                        val currentVariant = if (variantIndex != null && variantIndex in 0..<(variants?.length()
                                ?: 0)
                        ) variants?.let { JsonUtils.getObjectAt(it, variantIndex) } else JSONObject()
                        val widgets = JsonUtils.getArray("widgets", currentVariant!!)
                        // An item whose variant has no first widget is skipped.
                        val currentWidget = (if (widgets != null) JsonUtils.getObjectAt(widgets, 0) else null) ?: continue
                        // mergeVariant gets a copy of the widget, so currentWidget itself is left
                        // unchanged.
                        val currentWidgetClone = JsonKeyMapper.mergeVariant(JSONObject(currentWidget.toString()), currentWidget?.let {
                            JsonUtils.getString(
                                "id", it)
                        }?.let { JsonUtils.getObject(it, fwi!!) }!!)
                        val bottom =
                            JsonUtils.getObject("props", currentWidgetClone!!)?.let { JsonUtils.getInt(
                                "constHeight", it) }
                        val right = JsonUtils.getObject("props", currentWidgetClone)
                            ?.let { JsonUtils.getInt("constWidth", it) }
                        // A missing constHeight or constWidth is scaled as 0. For example,
                        // constHeight 50 passes 50 to scaleHeight with the host Activity.
                        height = (bottom
                            ?: 0).let {
                            ScaleUtils.scaleHeight(it, NudgeSessionData.context as Activity, false)
                        }
                        width = (right
                            ?: 0).let {
                            ScaleUtils.scaleWidth(it, NudgeSessionData.context as Activity, false)
                        }
                    }
                }
            }
        }
        return Pair(height,width)
    }
    /**
     * Renders one registered component into view. If the label is unknown, it sends
     * NUDGE_EXPERIENCE_HIDDEN with the tag and returns 0. Otherwise it returns 1 right away, and
     * the work runs later on the UI thread.
     */
    fun loadSelfUI(label:String,view:ViewGroup):Int{
        Logger.log("App Component Tag", label)
        val context=NudgeSessionData.applicationContext
        if (context!=null) {
            ScaleUtils.updateScaleFactors(context )
        }
        val appComponent = NudgeSessionData.appComponents[label]
        if (appComponent != null) {
            val hostActivity=NudgeSessionData.context as Activity
// Access root ViewGroup
            val viewGroup=hostActivity.findViewById<ViewGroup>(android.R.id.content)!!
            viewGroup.post {
                Logger.log("App Components", "Found")
                val campaign = appComponent.taskId
                val completeJSON = appComponent.completeJSON
                val vars = JsonUtils.getObject("vars", JSONObject(completeJSON))
                val meta = HashMap<String,Any?>()
                meta.put("CAMPAIGN_ID", campaign)
                // toString turns a missing vars or s_title into the text "null" instead of a null
                // value.
                meta.put("CAMPAIGN_NAME", vars?.let { JsonUtils.getString("s_title", it) }.toString())
                meta.put("DISPLAY_ID", appComponent.rootId)
                // A missing "name" likewise becomes the text "null".
                meta.put("DISPLAY_NAME", JsonUtils.getString("name", JSONObject(appComponent.root)).toString())
                meta.put("COMPONENT_ID", label)
                meta.put("DISPLAY_TYPE", " BANNER")
                // A new FrameLayout, full width and wrap-content height, is created for each call
                // and passed with view to SelfUiLoader.
                val container = FrameLayout(NudgeSessionData.context as Activity)
                val param = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                container.layoutParams = param
                val onOpenEvent = NCM.NUDGE_EXPERIENCE_OPEN.name
                // The open event is sent before the task is fetched, so it fires even if no tree
                // item matches.
                NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(onOpenEvent, meta))
                val task: JSONObject? = NudgeCentralRepository.requireInstance()?.getTask(appComponent.taskId)
                val pendingQueue: ArrayList<JSONObject>? = task?.let {
                    ExperienceTreeBuilder.buildTree(it, null, null, null)
                }
                if (pendingQueue != null) {
                    for (item in pendingQueue) {
                        // Each item whose id matches starts its own loader.
                        if (JsonUtils.getString("id", item) == appComponent.rootId) {
                            Logger.log("AppCmp", appComponent.rootId + " for task " + appComponent.taskId  +" for label " + label)
                            val apiData = JsonUtils.getArray("api", item)
                            Logger.log("custom APIs", apiData.toString())
                            val requestData = HashMap<String, String>()
                            // SelfUiLoader runs in a new CoroutineScope on Dispatchers.IO, so its
                            // work stays off the UI thread. It receives the item's "api" array and
                            // an empty map for request data.
                            CoroutineScope(Dispatchers.IO).launch {
                                SelfUiLoader(
                                    apiData,
                                    this@AppComponentManager,
                                    appComponent,
                                    requestData,
                                    item,
                                    container,
                                    label,
                                    task,
                                    view,
                                    ).invokeSuspend()
                            }

                        }
                    }
                }
            }
            return 1
        } else {
            val hiddenParams = HashMap<String,Any>()
            hiddenParams.put("tag",label)
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(NCM.NUDGE_EXPERIENCE_HIDDEN.name, hiddenParams)
            )
            return 0
        }

    }
    /**
     * Applies transform to each value and keeps the keys. A null map gives null. For example,
     * {"a":"1"} with uppercase gives {"a":"1"}, and {"b":"x"} gives {"b":"X"}.
     */
    fun modifyQueryParamsValues(
        queryParams: Map<String, String>?,
        transform: (String) -> String
    ): Map<String, String>? {
        return queryParams?.mapValues { (_, value) -> transform(value) }
    }
    /**
     * Runs without waiting for a result. Note that loadRewardCoroutine takes rootJson before
     * label.
     */
    fun loadReward(label:String, rootJson:String, rewards:JSONObject){
        CoroutineScope(Dispatchers.IO).launch {
            loadRewardCoroutine(rootJson, label, rewards)
        }
    }

    /**
     * Splits only at the first "?". Each pair is split at its first "=", a missing value becomes
     * "", and a repeated key keeps its last value. For example, "api/items?a=1&b=x=y&c" gives
     * ("api/items", {a="1", b="x=y", c=""}). Without a "?" the map is null, and "p?" gives
     * {""=""}.
     */
    fun parseApiData(apiData: String): Pair<String, Map<String, String>?> {
        Logger.log("ModifiedAPI Api Data", apiData)
        val parts = apiData.split("?", limit = 2)
        val url = parts[0]
        val queryString = parts.getOrNull(1)

        val queryParams: Map<String, String>? = queryString
            ?.split("&")
            ?.associate {
                it.split("=", limit = 2).let { kv -> kv[0] to kv.getOrElse(1) { "" } }
            }

        return Pair(url, queryParams)
    }

    /**
     * Routes a click by mode. Deeplink and external open the target. STREAK_REPAIR repairs the
     * streak named by target. ROOT sends an internal track to the task named in target. EVENT
     * tracks target as an event. CB and any other mode do nothing.
     */
    fun clickEvaluter(target : String, mode : String, campaignData : CampaignData? = null) {
        if(mode==CLICK_TYPE.DEEPLINK.value || mode==CLICK_TYPE.EXTERNAL.value){
            NavigationUtils.openUrl( target, mode)
        }else if(mode=="STREAK_REPAIR"){
            // The repair is only requested when a CampaignData is given and its complete JSON has
            // an "id".
            if (campaignData != null && JsonUtils.getString("id", JSONObject(campaignData.completeJSON)) != null) {
                NudgeCentralRepository.requireInstance()!!.repairStreak(target, object : ResponseHandler {
                    override fun onSuccess(response: Response?) {
                        val responseBodyString = response?.body?.string() ?:""
                        Logger.log("Streak Repair", "Success")
                        // The body is read once into a string. It is stored in taskStatus under
                        // the id found in the response, not under target.
                        JsonUtils.getString("id", JSONObject(responseBodyString))?.let { campaignId ->
                            NudgeSessionData.taskStatus[campaignId] = responseBodyString
                        }
                    }

                    override fun onFailure(error: String) {
                        Logger.log("Streak Repair", "Failed")
                    }


                })
            }

        }
        else if(mode==CLICK_TYPE.ROOT.value){
            // Without user details the click is dropped.
            val userDetails : UserDetails = NudgeCentralRepository.requireInstance()?.userDetails ?: return
            if (campaignData != null) {
                // Unlike parseApiData, this splits at every "?" and "=". Pairs that do not split
                // into exactly two parts are dropped, and numeric values become Int. For example,
                // "t1?step=2&x=a=b&name=ok" gives taskId "t1" and {step=2, name="ok"}.
                val targetSplit = target.split("?")
                val taskId = targetSplit[0]
                val queryParams = HashMap<String, Any>()
                if (targetSplit.size > 1) {
                    val queryString = targetSplit[1] // New data if any
                    val queryStringListSplit = queryString.split("&")
                    queryStringListSplit.forEach {
                        val arr = it.split("=")
                        if (arr.size == 2) {
                            val value = arr[1].toIntOrNull() ?: arr[1]
                            queryParams[arr[0]] = value
                        }
                    }
                }
                NavigationUtils.dispatchInternalTrack(
                    JSONObject(campaignData.completeJSON),
                    campaignData.eventName,
                    null,
                    NudgeSessionData.taskStatus[campaignData.taskId]?.let {
                        JSONObject(
                            it
                        )
                    },
                    null,
                    userDetails,
                    taskId,
                    queryParams
                )
            }
        }
        else if(mode==CLICK_TYPE.EVENT.value){
            NavigationUtils.trackEvent(target)
        }
        else if(mode==CLICK_TYPE.CB.value){

        }

    }


}
