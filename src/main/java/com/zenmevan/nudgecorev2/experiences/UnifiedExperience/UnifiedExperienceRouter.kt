package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.zenmevan.nudgecorev2.BuildConfig
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.AppComponentManager
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.CLICK_TYPE
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.repository.NudgeExperience
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

internal typealias ValueTransform = (value: Any?) -> Any?

class UnifiedExperienceRouter : NudgeExperience(), NudgeGlobalCallback {

    companion object {
        private val appComponentsToAdd = mutableListOf<Map<String, Any>>()

        /**
         * Returns null for a null map. Every key is kept and only its value goes through
         * transform.
         */
        fun mapValues(
            map: Map<String, String>?,
            transform: ValueTransform
        ): Map<String, Any?>? {
            return map?.map { (key, value) -> key to transform(value) }?.toMap()
        }

        /**
         * Splits a URL by '?' and builds query parameters from the query string.
         * Example Output:
         * url = "abc.com"
         * params = mapOf("key" to "value")
         */
        fun parseUrlWithParams(apiData: String): Pair<String, Map<String, String>?> {
            // Only the first '?' splits, so a later '?' stays in the query. Example:
            // "abc.com/p?a=1&b=x=y" gives url "abc.com/p" and params {a=1, b=x=y}. With no '?'
            // params is null, and a repeated key keeps its last value.
            Logger.info("ModifiedAPI Api Data",apiData)
            // Step 1: Split by '?' once
            val split = apiData.split("?", limit = 2)
            val url = split[0]
            val queryString = split.getOrNull(1)

            // Step 2: If query string exists, parse params
            val params = queryString?.split("&")?.associate {
                val (k, v) = it.split("=", limit = 2)
                k to v
            }

            return url to params
        }

        /**
         * Handles click actions for regular (non-full screen) experiences.
         *
         * @param eventId Id of the clicked element
         * @param clickType CLOSE, ROOT, CB, DEEPLINK, etc
         * @param target URL/route path for navigation
         * @param priority Experience priority
         * @param dismissOnClick Whether to dismiss on click
         * @param rootTask Configuration object for experience tree
         * @param rootParameters Custom parameters
         * @param dataArray Active data array
         * @param userDetails Current user details
         * @param event Trigger event
         * @param taskDetails Tree configuration
         * @param context Bottom sheet fragment for regular campaigns
         */
        internal fun UnifiedExperienceRouter.handleClick(
            eventId: String,
            clickType: String,
            target: String,
            priority: Int,
            dismissOnClick: Boolean?,
            rootTask: JSONObject?,
            rootParameters: HashMap<String, Any>?,
            dataArray: JSONArray?,
            userDetails: UserDetails,
            event: String,
            taskDetails: JSONObject?,
            context: NudgeBottomDialogFragment,
            object1: JSONObject?
        ) {
            // CLOSE only records the clicked id and dismisses; it neither reports a CTA click nor
            // navigates. Other types report first, then navigate, then dismiss only when
            // dismissOnClick is exactly true (null counts as false).
            when (clickType) {
                "CLOSE" -> {
                    context.setWidgetIdAndDismiss(eventId)
                }
                "ROOT" -> {
                    NudgeBottomDialogFragment.clearWidgetAndDismiss(context)
                    // A null object1 or rootTask is reported as the string "null", since Kotlin's
                    // toString on a null receiver returns that.
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        NudgeBottomDialogFragment.dismissInternally(context)
                    }
                }
                else -> {
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        NudgeBottomDialogFragment.dismissInternally(context)
                    }
                }
            }
        }

        /**
        * Handles click actions for full screen experiences.
        *
        * @param eventId Id of the clicked element
        * @param clickType CLOSE, ROOT, STREAK_REPAIR, CB, DEEPLINK, etc. Controls the action to be performed.
        * @param target URL/route path for navigation
        * @param priority Experience priority
        * @param dismissOnClick Whether to dismiss on click
        * @param rootTask Configuration object for experience tree
        * @param rootParameters Custom parameters
        * @param dataArray Active data array
        * @param userDetails Current user details
        * @param event Trigger event
        * @param taskDetails Tree configuration
        * @param context Full screen fragment for full screen campaigns
        */
        internal fun UnifiedExperienceRouter.handleClick(
            eventId: String,
            clickType: String,
            target: String,
            priority: Int,
            dismissOnClick: Boolean?,
            rootTask: JSONObject?,
            rootParameters: HashMap<String, Any>?,
            dataArray: JSONArray?,
            userDetails: UserDetails,
            event: String,
            taskDetails: JSONObject?,
            context: NudgeFullScreenFragment,
            object1: JSONObject?
        ) {
            // CLOSE hands dismissOnClick to the fragment instead of dismissing here. ROOT and
            // STREAK_REPAIR schedule a stack trim before navigating when dismissOnClick is true.
            // Other types never dismiss in this variant.
            when (clickType) {
                "CLOSE" -> {
                    context.applyBottomSheetState(eventId, dismissOnClick)
                }
                "ROOT" -> {
                    if (dismissOnClick == true) {
                        // Requires the session context to be a FragmentActivity, since the cast
                        // throws otherwise.
                        FullScreenExperienceHost.provider.getOrCreate(NudgeSessionData.context as FragmentActivity).scheduleStackTrim()
                    }
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                }
                "STREAK_REPAIR" -> {
                    if (dismissOnClick == true) {
                        FullScreenExperienceHost.provider.getOrCreate(NudgeSessionData.context as FragmentActivity)
                            .scheduleStackTrim()
                    }
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                }
                else -> {
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                }
            }
        }

        /**
         * Handles click actions for modal experiences.
         *
         * @param eventId Id of the clicked element
         * @param clickType CLOSE, ROOT, CB, DEEPLINK, etc
         * @param target URL/route path for navigation
         * @param priority Experience priority
         * @param dismissOnClick Whether to dismiss on click
         * @param rootTask Configuration object for experience tree
         * @param rootParameters Custom parameters
         * @param dataArray Active data array
         * @param userDetails Current user details
         * @param event Trigger event
         * @param taskDetails Tree configuration
         * @param context Modal experience for modal campaigns
         */
        internal fun UnifiedExperienceRouter.handleClick(
            eventId: String,
            clickType: String,
            target: String,
            priority: Int,
            dismissOnClick: Boolean?,
            rootTask: JSONObject?,
            rootParameters: HashMap<String, Any>?,
            dataArray: JSONArray?,
            userDetails: UserDetails,
            event: String,
            taskDetails: JSONObject?,
            context: ModalExperience,
            object1: JSONObject?
        ) {
            // CLOSE only records the clicked id, with no CTA report, navigation or dismissal. ROOT
            // alone clears the widget id before reporting.
            when (clickType) {
                "CLOSE" -> {
                    context.setWidgetId(eventId)
                }
                "ROOT" -> {
                    ModalExperience.clearWidgetId(context)
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        ModalExperience.dismissDialog(context)
                    }
                }
                else -> {
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        ModalExperience.dismissDialog(context)
                    }
                }
            }
        }

        /**
         * Handles navigation based on click type.
         *
         * @param target URL/route path for navigation
         * @param clickType ROOT, CB, DEEPLINK, EXTERNAL, EVENT, STREAK_REPAIR
         * @param event Trigger event
         * @param dataArray Active data array
         * @param rootTask Configuration object for experience tree
         * @param rootParameters Custom parameters
         * @param userDetails Current user details
         * @param taskDetails Experience configuration
         */

        fun navigate(
            target: String,
            clickType: String,
            event: String,
            dataArray: JSONArray?,
            rootTask: JSONObject?, // is dataObject
            rootParameters: HashMap<String, Any>?,
            userDetails: UserDetails,
            taskDetails: JSONObject?,
            object1: JSONObject?
        ) {
            // Click types not listed below fall through and do nothing.
            Logger.info("Navigating", target)
            when (clickType) {
                CLICK_TYPE.DEEPLINK.value, CLICK_TYPE.EXTERNAL.value -> {
                    NavigationUtils.openUrl(target, clickType)
                }
                CLICK_TYPE.ROOT.value -> {
                    // Example: target "card1?h=32&w=wide&x" gives targetId "card1" and params
                    // {h=32 as Int, w="wide"}. "x" lacks '=' and is dropped, as is any pair
                    // holding a second '='.
                    val parts = target.split("?")
                    val targetId = parts[0]

                    val paramMap = HashMap<String, Any>()
                    // Check if there are parameters after '?'
                    if (parts.size > 1) {
                        val paramString = parts[1] // "h=32&w=53"
                        paramString.split("&").forEach { param ->
                            val keyValue = param.split("=")
                            if (keyValue.size == 2) {
                                // Values that parse as Int are stored as Int; all others stay
                                // String.
                                paramMap[keyValue[0]] = keyValue[1].toIntOrNull() ?: keyValue[1]
                            }
                        }
                    }
                    val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                    // Without a repository or stored user details the ROOT click is dropped
                    // silently.
                    if (nudgeCentralRepository != null && nudgeCentralRepository.userDetails != null) {
                        NavigationUtils.dispatchInternalTrack(
                            rootTask, event, dataArray, taskDetails, rootParameters, userDetails, targetId, paramMap
                        )
                    }
                }
                CLICK_TYPE.EVENT.value -> {
                    NavigationUtils.trackEvent(target)
                }
                CLICK_TYPE.CB.value -> {
                    // Callbacks need no navigation
                }
                "STREAK_REPAIR" -> {
                    // Needs rootTask with an "id", and nothing happens without either. The repair
                    // request is keyed by target, while rootTask's id travels in the callback.
                    if (rootTask != null) {
                        val componentId = JsonUtils.getString("id", rootTask)

                        if (componentId != null) {
                            // Unlike the ROOT branch, a missing repository instance throws here.
                            NudgeCentralRepository.requireInstance()!!.repairStreak(
                                componentId=target,
                                callback = StreakRepairCallback(
                                    object1 = object1,
                                    target = target,
                                    componentId = componentId,
                                    event = event,
                                    dataArray = dataArray,
                                    rootParameters = rootParameters,
                                    userDetails = userDetails
                                )
                            )
                        }
                    }
                }
            }
        }

    }
    override val type: Int = 1

    override fun onEvent(event: NudgeCallback) {
        when (event) {
            is NudgeInternalCallback -> {
                if(event.action == "GLOBAL_CONTAINER_DISMISSED"){
                    // Dismissal of the global container needs no handling here
                }
            }
        }
    }

    // This router has no identity of its own, so copy, id and token are always null.
    override fun copyWith(token: String?, path: String?): NudgeExperience? = null

    override val id: String? = null

    override val token: String? = null

    override fun getCallback(listener: CampaignRouter.NavigationListener?) {}

    /**
     * Triggers campaign flow and builds execution tree.
     */
    override fun trigger(
        context: Context?,
        command: String?,
        campaignId: String?,
        experience: Int?,
        event: String,
        taskDetails: JSONObject,
        dataArray: JSONArray?,
        rootTask: JSONObject?,
        rootParameters: HashMap<String, Any>?,
        userDetails: UserDetails,
        root: String?,
        navigationParameters: HashMap<String, Any>?
    ) {
        // Any failure while building the tree, including a node without "id", is caught below and
        // logged as a missing root.
        try {
            val tree = HashMap<String, JSONObject>()
            val compiledApis = HashMap<String, String?>()

            // navigationParameters is kept as its string form; null is stored as a null entry.
            compiledApis["rootParameters"] = navigationParameters?.toString()

            val type = JsonUtils.getInt("type", taskDetails)
            if (type != null && type == 13) {
                NudgeCentralRepository.requireInstance()?.fetchReferralCode()
            }

            Logger.info("findingTime","reaching at trigger")
            Logger.info("Navigating", "to Root1")
            NudgeGlobalCallbackManager.registerListener(this)
            val applicationContext = NudgeSessionData.applicationContext
            if (applicationContext != null) {
                ScaleUtils.updateScaleFactors(applicationContext);
            }
            
            Logger.info("findingTime","reaching at trigger1")
            val tree1 = ExperienceTreeBuilder.buildTree(taskDetails,dataArray,rootTask,rootParameters)
            Logger.info("findingTime","reaching at trigger2")
            // Nodes are indexed by "id". A later node with the same id replaces the earlier one,
            // and getString throws for a node without one.
            tree1.forEach {
                tree[it.getString("id")] = it
            }
            Logger.info("findingTime","reaching at trigger3 $root")
            // rootElement is null when root is null or not in the tree; that case goes to the
            // app-component path at the end.
            var rootElement = root?.let { tree[it] }
            val url = rootElement?.let { JsonUtils.getArray("api", it) }
            Logger.info("custom APIs1", url.toString())

            if (rootElement != null) {
            // Only a FragmentActivity session context can host the fragments. Anything else is
            // logged and nothing is shown.
            val validContext = NudgeSessionData.context as? FragmentActivity
            if (validContext != null) {
                // Code inside launch runs later on the main thread, outside the outer try, hence
                // its own catch.
                CoroutineScope(Dispatchers.Main).launch {
                Logger.info("custom APIs1", "launching coroutine")
                try {
                    // With a count of one, the wait ends on the first call to finish, whether it
                    // succeeded or failed.
                    val latch = CountDownLatch(1)
                    // Ref holders let every callback share the same map and key.
                    val responses : Ref.ObjectRef<HashMap<String,String>> = Ref.ObjectRef()
                    responses.element = HashMap()
                    val key : Ref.ObjectRef<String> = Ref.ObjectRef()
                    key.element = ""
                    if(url!=null && url.length() > 0) {
                        for (i in 0 until url.length()){
                            val urlKey: String? =  url[i] as String?
                            if(urlKey!=null){
                                // The query part of each api entry is passed on as headers, not
                                // left in the URL.
                                val parsedUrl = parseUrlWithParams(urlKey)
                                key.element = parsedUrl.first
                                val callback = CustomApiCallback(responses, key, latch)
                                // Entries starting with "http" go out as external calls. Anything
                                // else is an internal path sent with the session token, where a
                                // null token is sent as "null".
                                if(urlKey.startsWith("http")){
                                    Logger.info("custom APIs3", "called api ${parsedUrl.first} ${parsedUrl.second}")
                                    NudgeNetworkManager.hitExternalApi(
                                        parsedUrl.first,
                                        url = parsedUrl.first,
                                        headers = parsedUrl.second,
                                        callback = callback
                                    )
                                } else{
                                    val token = NudgeSessionData.token
                                    NudgeNetworkManager.hitInternalApi(
                                        url = key.element,
                                        body = null,
                                        headers = parsedUrl.second,
                                        path = urlKey,
                                        token = token.toString(),
                                        callback = callback
                                    )
                                }
                            }
                        }
                        // The blocking await runs on IO so the main thread stays free while
                        // responses arrive.
                        withContext(Dispatchers.IO){
                            latch.await()
                        }
                        // HashMap values carry no order tied to the api list.
                        val listData: MutableList<Any> = responses.element.values.toMutableList()
                        if(BuildConfig.DEBUG){
                            val allData = responses.element.entries.joinToString(", ") { "${it.key}=${it.value}" }
                            if (allData != "") {
                                Logger.info("custom APIs2", responses.element.toString())
                                Logger.info("custom APIs2", allData)
                            } else {
                                Logger.info("custom APIs3", "No data")
                            }
                        }
                        // With no response body collected, rootElement is used unchanged.
                        if(listData.size > 0) {
                        rootElement = ApiModifierUtil.replaceList(
                            rootElement,
                            listData
                        )
                        }

                        Logger.info("custom APIs2", "Response : ${ApiModifierUtil.getApiType(rootElement)}")
                        if(ApiModifierUtil.getApiType(rootElement) == "API_DRIVEN"){
                            // A missing viewType throws and ends in the catch below, so nothing is
                            // shown.
                            val viewType = rootElement!!.getInt("viewType")

                            // 3 and 4 open a bottom fragment, 9 the full-screen host activity, and
                            // any other value a modal.
                            when (viewType) {
                                3,
                                4 -> {
                                    // On a destroyed or finishing activity nothing is shown and
                                    // the coroutine is cancelled instead.
                                    if(validContext.isDestroyed || validContext.isFinishing || validContext.lifecycle.currentState.isAtLeast(Lifecycle.State.DESTROYED)){
                                        this?.cancel()
                                        this?.coroutineContext?.cancel(CancellationException("Branch destroyed before show"))
                                        return@launch
                                    }
                                    NudgeFragmentManager.addBottomFragment(
                                        validContext,
                                        rootElement,
                                        event,
                                        root,
                                        tree,
                                        navigationParameters,
                                        userDetails,
                                        experience,
                                        taskDetails,
                                        dataArray,
                                        rootTask
                                    )
                                }
                                9 -> {
                                    // For API-driven experiences, an existing nudge makes the
                                    // current full-screen fragment clear its redundancies before
                                    // the new host starts.
                                    val existingData = NudgeFragmentManager.getCurrentNudge()
                                    Logger.info("DeepDive","clear redundancies")
                                    if (existingData != null) {
                                        val frag = FullScreenExperienceHost.provider.getOrCreate(validContext).getCurrentFragment()
                                        if (frag != null) {
                                            Logger.info(
                                                "DeepDive",
                                                "clear redundancies1"
                                            )
                                            frag.clearRedundance()

                                            Logger.info("DeepDive","clear redundancies2")
                                        }
                                    }
                                    Logger.info("DeepDive","clear redundancies3")
                                    // Tree, root and event reach the host through the provider,
                                    // since the Intent carries no extras. This path runs no
                                    // destroyed check.
                                    FullScreenExperienceHostProvider.pending(tree,root,event)
                                    validContext.startActivity(Intent(validContext, FullScreenExperienceHost::class.java))
                                    Logger.info("DeepDive","clear redundancies3")
                                }
                                else -> {
                                    if(validContext.isDestroyed || validContext.isFinishing || validContext.lifecycle.currentState.isAtLeast(Lifecycle.State.DESTROYED)){
                                        this?.cancel()
                                        this?.coroutineContext?.cancel(CancellationException("Branch destroyed before show"))
                                        return@launch
                                    }
                                    NudgeFragmentManager.addModalFragment(
                                        validContext,
                                        rootElement,
                                        event,
                                        root,
                                        tree,
                                        navigationParameters,
                                        userDetails,
                                        taskDetails,
                                        dataArray,
                                        rootTask
                                    )
                                }
                            }
                        } else{
                            // Same viewType routing as above, but an existing full-screen fragment
                            // is not cleared.
                            val viewType = rootElement!!.getInt("viewType")

                            when (viewType) {
                                3, 4 -> {
                                    if(validContext.isDestroyed || validContext.isFinishing || validContext.lifecycle.currentState.isAtLeast(Lifecycle.State.DESTROYED)){
                                        this?.cancel()
                                        this?.coroutineContext?.cancel(CancellationException("Branch destroyed before show"))
                                    }

                                    else{
                                        NudgeFragmentManager.addBottomFragment(
                                        validContext,
                                        rootElement,
                                        event,
                                        root,
                                        tree,
                                        navigationParameters,
                                        userDetails,
                                        experience,
                                        taskDetails,
                                        dataArray,
                                        rootTask
                                    )}
                                    }

                                9  -> {
                                    Logger.info("DeepDive","clear redundancies")
                                    FullScreenExperienceHostProvider.pending(tree,root,event)
                                    validContext.startActivity(Intent(validContext, FullScreenExperienceHost::class.java))
                                    Logger.info("DeepDive","clear redundancies3")
                                }
                                else -> {
                                    if (validContext.isDestroyed || validContext.isFinishing || validContext.lifecycle.currentState.isAtLeast(
                                            Lifecycle.State.DESTROYED
                                        )) {
                                        this?.cancel()
                                        this?.coroutineContext?.cancel(CancellationException("Branch destroyed before show"))
                                    }
                                    else{
                                    NudgeFragmentManager.addModalFragment(
                                        validContext,
                                        rootElement,
                                        event,
                                        root,
                                        tree,
                                        navigationParameters,
                                        userDetails,
                                        taskDetails,
                                        dataArray,
                                        rootTask
                                    )}
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure inside the coroutine, including a missing viewType, is only
                    // logged.
                    Logger.error("NudgeFragmentManager", "try catch invalid context $e")
                }
            }
            } else {
                Logger.error("NudgeFragmentManager", "Context is not a FragmentActivity")
            }
            }
            else {
                // With no root element the tree is handed to the app-component session, except
                // when event is "internal", which is ignored.
                if (event == "internal") {
                } else {
                    AppComponentManager().addAppComponentToSession(
                        components = tree,
                        event = event,
                        campaignID = campaignId.toString(),
                        rootParameters = taskDetails.toString()
                    )
                }
            }
        } catch (e: Exception) {
            Logger.error("NudgeFragment", "Root Not Found $e")
        }
    }
}
