package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.Context
import androidx.fragment.app.FragmentActivity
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal typealias ValueTransform = (value: Any?) -> Any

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
        ): Map<String, Any>? {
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
                val (k, v) = it.split("=", limit = 2) + ""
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
                    context.clearWidgetAndDismiss()
                    // A null object1 or rootTask is reported as the string "null", since Kotlin's
                    // toString on a null receiver returns that.
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        context.dismissInternally()
                    }
                }
                else -> {
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        context.dismissInternally()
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
                        FullScreenExperienceHost.provider(NudgeSessionData.context as FragmentActivity).scheduleStackTrim()
                    }
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                }
                "STREAK_REPAIR" -> {
                    if (dismissOnClick == true) {
                        FullScreenExperienceHost.provider(NudgeSessionData.context as FragmentActivity)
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
            // CLOSE records the clicked id and closes the modal, with no CTA report or navigation.
            // ROOT alone clears the widget id (closing the modal) before reporting.
            when (clickType) {
                "CLOSE" -> {
                    context.setWidgetId(eventId)
                }
                "ROOT" -> {
                    context.clearWidgetId()
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        context.dismissDialog()
                    }
                }
                else -> {
                    EventReporter.reportCtaClicked(object1.toString(),priority,rootTask.toString(),eventId)
                    navigate(target, clickType, event, dataArray, rootTask, rootParameters, userDetails,taskDetails,object1)
                    if (dismissOnClick == true) {
                        context.dismissDialog()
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
                                target,
                                StreakRepairCallback(
                                    object1, target, componentId, event, dataArray, rootParameters ?: HashMap(), userDetails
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
                // The launch and open coroutines fetch the root's api entries, then show the root
                // in the container of its type. The root's navigation parameters ("rootId?k=v")
                // are its custom data, and the api answers join them.
                val rootRef = Ref.ObjectRef<JSONObject?>().apply { element = rootElement }
                val apisRef = Ref.ObjectRef<JSONArray?>().apply { element = url }
                val statusRef = Ref.ObjectRef<JSONObject?>().apply { element = rootTask }
                val customDataRef = Ref.ObjectRef<HashMap<String, String>?>().apply {
                    element = HashMap(navigationParameters?.mapValues { it.value.toString() } ?: emptyMap())
                }
                CoroutineScope(Dispatchers.Main).launch {
                    ExperienceLaunchCoroutine(
                        this@UnifiedExperienceRouter, userDetails, event, campaignId.toString(), root.toString(),
                        tree, rootParameters ?: HashMap(), rootRef, apisRef, Ref.ObjectRef(), customDataRef,
                        Ref.ObjectRef(), statusRef, dataArray ?: JSONArray(), taskDetails
                    ).invoke()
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
                        tree, event, campaignId.toString(), taskDetails.toString()
                    )
                }
            }
        } catch (e: Exception) {
            Logger.error("NudgeFragment", "Root Not Found $e")
        }
    }
}
