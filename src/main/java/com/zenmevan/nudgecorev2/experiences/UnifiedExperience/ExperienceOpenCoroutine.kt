/*
 * Opens one nudge experience in two stages. run() first waits the optional delay from the root's
 * props. It then starts one HTTP request per entry of the root's API list and launches a plain
 * thread. On that thread, openExperienceWithData blocks on a shared CountDownLatch until each API
 * entry has counted down. The two stages share state through Ref.ObjectRef holders: the custom
 * data map, the root JSON, the fragment and the host, so values written by one part are seen by
 * the others. After the latch opens, the display type chooses a full-screen, bottom-sheet, modal
 * or floater branch, and each one renders the selected variant on the main thread.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.AppComponentManager
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.StatusBarUtils

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.HashMap
import java.util.concurrent.CountDownLatch

/**
 * Holds everything needed to open one experience; the Ref holders are shared with the router and
 * click handlers, so writes to their elements here are visible to them.
 */
class ExperienceOpenCoroutine (
    private val rootRef: Ref.ObjectRef<JSONObject?>,
    private val apisRef: Ref.ObjectRef<JSONArray?>,
    private val router: UnifiedExperienceRouter,
    private val campaignJson: JSONObject,
    private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
    private val taskId: String,
    private val customDataRef: Ref.ObjectRef<HashMap<String, String>?>,
    private val hostRef: Ref.ObjectRef<FullScreenExperienceHost?>,
    private val kinesysDataRef: Ref.ObjectRef<JSONObject?>,
    private val variables: HashMap<String, Any>,
    private val actionArray: JSONArray,
    private val userDetails: UserDetails,
    private val sourceId:String,
    private val sourceName: String,
    private val apiResponses: HashMap<String, JSONObject>
) {
    /**
     * Must be called from a coroutine; it returns right after starting the opening thread and does
     * not wait for the UI to appear.
     */
    suspend fun run() {
        var delay = 0
        // The delay is read from root.props.delay in seconds; when root, props or delay is
        // missing, the check is null and there is no wait.
        if (rootRef.element?.let { JsonUtils.getObject("props", it) }?.let { JsonUtils.getInt("delay", it) } != null){
            delay = rootRef.element?.let { JsonUtils.getObject("props", it)?.let { JsonUtils.getInt("delay", it) } }?: 0
            Logger.debug("Delay","Delay is $delay")
            // Seconds are converted to milliseconds, so a delay of 3 suspends for 3000 ms.
            delay(delay * 1000L)
        }

        try {
            // With no API array the count is 0, so the latch starts open and the later await
            // returns at once.
            val apiCount = apisRef.element?.length() ?: 0
            // The latch count equals the number of API entries; every entry must count it down
            // once, either through CustomApiCallback or in the else branch, or the opening thread
            // waits forever.
            val apiLatch = CountDownLatch(apiCount)
            if(apisRef.element != null) {
                // This runs in its own coroutine on the main dispatcher, so the loop below does
                // not wait for it; it only starts when an API array exists.
                CoroutineScope(Dispatchers.Main).launch {
                    dismissAfterDelay(fragmentRef)
                }

                for (i in 0 until apiCount) {
                    Logger.debug("jdoe123", apisRef.element?.get(i).toString())
                    // Each entry is turned into a string and split into a URL key and its query
                    // parameters.
                    val apiObjStr = apisRef.element?.get(i).toString()
                    val (urlWithoutParams, params) = UnifiedExperienceRouter.parseUrlWithParams(apiObjStr)

                    val modifiedUrl = Ref.ObjectRef<String>()
                    modifiedUrl.element = urlWithoutParams

                    Logger.debug("ModifiedAPI Normal Q", params.toString())
                    val repository = NudgeCentralRepository.requireInstance()
                    val apis = repository?.apis
                    // The URL key selects the API definition from the repository's apis object; if
                    // the repository or the key is missing, apiInfo is null.
                    val apiInfo = if (apis != null) JsonUtils.getObject(modifiedUrl.element.toString(), apis) else null

                    // Each parameter value is a template over the root's custom data.
                    val valueTransform: ValueTransform = { value ->
                        TemplateProcessor.renderTemplateDetailed(
                            taskId, value.toString(), users = null, leaderboardUser = null,
                            customData = customDataRef.element ?: hashMapOf()
                        ).first
                    }
                    // Each parameter value is rendered as a template before the request is built;
                    // only the rendered text (first of the result pair) is used.
                    val modifiedParams = UnifiedExperienceRouter.mapValues(params, valueTransform)
                    Logger.debug("custom APIs4", NudgeCentralRepository.requireInstance()?.apis.toString())
                    Logger.debug("ModifiedAPI Params", modifiedParams.toString())
                    Log.d("apiHeaders22", apiInfo.toString())

                    // A request is built only for entries whose definition was found.
                    val apiRequestBuild = if(apiInfo != null) NudgeApiClient.buildRequest(taskId.toString(), apiInfo, modifiedParams) else null

                    if (apiRequestBuild != null) {
                        Logger.debug("custom APIs2", apisRef.element.toString())
                        // The callback gets the custom data Ref and the latch, so a response can
                        // fill the custom data before the display stage reads it.
                        NudgeApiClient.enqueueRequest(
                            apiRequestBuild,modifiedUrl.element.toString(),
                            CustomApiCallback(customDataRef, modifiedUrl,apiLatch))
                    } else {
                        // An entry that produced no request still counts down, so the latch can
                        // still reach zero when a definition is missing.
                        apiLatch.countDown()
                    }

                }
            }

            // Missing campaign fields still produce a string: a null from getString becomes the
            // text "null" through toString().
            val campaignId = Ref.ObjectRef<String>()
            campaignId.element = campaignJson?.let { JsonUtils.getString("id", it) }.toString()

            val campaignTitle = Ref.ObjectRef<String>()
            campaignTitle.element = campaignJson?.let { JsonUtils.getObject("vars", it)?.let { it1 -> JsonUtils.getString(
                "s_title", it1) } }.toString()

            val rootId = Ref.ObjectRef<String>()
            // The !! throws when the root is null; the catch below then logs it and no opening
            // thread is started.
            rootId.element = JsonUtils.getString("id", rootRef.element!!).toString()

            val rootName = Ref.ObjectRef<String>()
            rootName.element = JsonUtils.getString("name", rootRef.element!!).toString()

            // The opening work runs on a plain Thread because it blocks in apiLatch.await();
            // blocking there leaves the coroutine and the main thread free.
            val mainOpenRunnable = Thread {
                openExperienceWithData(
                    apiLatch, // Pass the same latch
                    customDataRef, rootRef, campaignJson, campaignId, campaignTitle, rootId, rootName,
                    fragmentRef,
                    hostRef,
                    kinesysDataRef,
                    router, variables, actionArray, userDetails, taskId, sourceName, apiResponses, sourceId
                )
            }

            mainOpenRunnable.start()

        }catch (e:Exception){
            // Any failure while reading the root or queuing requests is only logged, and the
            // experience is not opened.
            Logger.error("NudgeFragment", "Root Not Found ${e}")
        }

    }


    /**
     * Blocks until all API entries are done, then reports the open event and chooses the display
     * branch. Every UI step is launched on the main dispatcher, because this runs on the
     * background thread started by run().
     */
    private fun openExperienceWithData(
        apiLatch: CountDownLatch, // Wait for the latch data
        customDataRef: Ref.ObjectRef<HashMap<String, String>?>,
        currentRootRef: Ref.ObjectRef<JSONObject?>,
        campaignJson: JSONObject,
        campaignId: Ref.ObjectRef<String>,
        campaignTitle: Ref.ObjectRef<String>,
        rootId: Ref.ObjectRef<String>,
        rootName: Ref.ObjectRef<String>,
        fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
        hostRef: Ref.ObjectRef<FullScreenExperienceHost?>,
        kinesysDataRef: Ref.ObjectRef<JSONObject?>,
        router: UnifiedExperienceRouter,
        variables: HashMap<String, Any>,
        actionArray: JSONArray,
        userDetails: UserDetails,
        taskId: String, sourceName: String, apiResponses: java.util.HashMap<String, JSONObject>, sourceId:String
    ){
        // Waits until the count reaches zero; with zero API entries it returns immediately.
        apiLatch.await()
        try{
            // A null custom data map throws here, and the outer catch logs it, so neither the open
            // event nor the UI happens.
            Logger.debug("API DATA", customDataRef.element!!.toString())
            if (currentRootRef.element != null) {
                // The open report is sent before the display type is checked, so it goes out even
                // for a type that no branch below handles.
                EventReporter.reportOpened(currentRootRef.element.toString(), campaignJson.toString())
                // This map is the payload of the public NUDGE_EXPERIENCE_OPEN callback; its
                // campaign and display values come from the same fields as the Refs built in
                // run().
                val map = HashMap<String,Any>()
                map["CAMPAIGN_ID"] = campaignJson?.let { JsonUtils.getString("id", it) }.toString()
                map["CAMPAIGN_NAME"] =  campaignJson?.let { JsonUtils.getObject("vars", it)?.let { it1 -> JsonUtils.getString(
                    "s_title", it1) } }.toString()
                map["DISPLAY_ID"] = JsonUtils.getString("id", currentRootRef.element!!).toString()
                map["DISPLAY_NAME"] = JsonUtils.getString("name", currentRootRef.element!!).toString()
                Logger.debug("DisplayType", (currentRootRef.element?.let { JsonUtils.getInt("type", it) }).toString())
                // Only the four known type values set DISPLAY_TYPE; any other value leaves the key
                // out of the map.
                when( currentRootRef.element?.let { JsonUtils.getInt("type", it) }){
                    DISPLAY_TYPE.Fullscreen.value-> {
                        map["DISPLAY_TYPE"] = "FULLSCREEN"
                    }
                    DISPLAY_TYPE.Bottomsheet.value-> {
                        map["DISPLAY_TYPE"] = "BOTTOMSHEET"
                    }
                    DISPLAY_TYPE.Modal.value-> {
                        map["DISPLAY_TYPE"] = "MODAL"
                    }
                    DISPLAY_TYPE.Floater.value-> {
                        map["DISPLAY_TYPE"] = "FLOATER"
                    }
                }
                NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_OPEN.name,
                    map
                ))
                // Each read parses a fresh JSONObject from the root's text, so these reads work on
                // copies and do not touch the shared root object.
                val fwmap = JsonUtils.getObject("fwi", JSONObject(currentRootRef.element.toString()))
                val vi = JsonUtils.getInt("variant_index",JSONObject(currentRootRef.element.toString()))
                val vid =  JsonUtils.getInt("variant_id",JSONObject(currentRootRef.element.toString())).toString()
                Logger.debug("VariantCheck", "Index: $vi" )
                Logger.debug("VariantCheck", "Id: $vid")
                Logger.debug("VariantCheck", "Root: ${rootId.element}" )
                val variants = JsonUtils.getArray("variants", JSONObject(currentRootRef.element.toString()))
                // The variant index must fall inside the array: with 3 variants, index 2 is valid
                // and index 3 is not; a missing array counts as length 0.
                val validIndex = vi != null && vi in 0 until (variants?.length() ?: 0)
                // When the index is invalid, an empty JSONObject is rendered in its place.
                val variant = if (validIndex) variants?.let { JsonUtils.getObjectAt(it, vi ?: 0) }!! else JSONObject()
                // The second check on type picks the UI; a type outside the four cases opens
                // nothing, although the open event has already been sent.
                when (JsonUtils.getInt("type", currentRootRef.element!!)) {
                    DISPLAY_TYPE.Fullscreen.value -> {
                        // The full-screen, bottom-sheet and modal branches each send PAUSE_PLAYER
                        // before anything is shown; the floater branch does not.
                        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("PAUSE_PLAYER", null))
                        rootId.element = JsonUtils.getString("id",currentRootRef.element!!).toString()

                        // This code runs on the opening thread, so the block is dispatched to the
                        // main thread and does not run inline.
                        CoroutineScope(Dispatchers.Main.immediate).launch {
                            val context = NudgeSessionData.context
                            // With no session context the host is null, and the showFullScreen
                            // call below is skipped.
                            val fullScreenHost = context?.let { FullScreenExperienceHost.provider(it) }
                            // The host and fragment are written into their Refs before rendering,
                            // so click handlers and the attach step that read fragmentRef see this
                            // fragment.
                            hostRef.element = fullScreenHost
                            val fullScreenFragment = NudgeFragmentManager.showNonSeqFullScreen(rootId.element.toString())
                            fragmentRef.element = fullScreenFragment
                            delay(10)
                            // The fragment is shown after a 10 ms pause, and before its content is
                            // built.
                            fullScreenHost?.showFullScreen(fullScreenFragment)
                            Logger.debug("NUDGE SCREEN","NudgeFullScreenFragment added")

                            Logger.debug("opening", "Shimmer")

                            try{
                                Logger.debug("findingTime","reaching at trigger0    6")
                                // System bar colours are applied from the root JSON before the
                                // page is built.
                                StatusBarUtils.applySystemColors(currentRootRef.element!!)
                                Logger.debug("findingTime","reaching at trigger6")
                                // The full-size container is built here and is attached to the
                                // fragment only after rendering finishes.
                                val container = NudgeSessionData.context?.let { FrameLayout(it)}
                                val lp = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                                container?.layoutParams = lp
                                Logger.debug("findingTime","reaching at trigger7")
                                NudgeSessionData.context?.let { builderContext ->
                                    Logger.debug("findingTime","calling page builder")
                                    Logger.debug("Navigating", "to Root1.1")
                                    container?.let { root ->
                                        Logger.debug("Navigating", "to Root1.2")
                                        // The container starts hidden. Only this full-screen path
                                        // attaches it when rendered (AttachRootViewCoroutine), with
                                        // this container and fragment.
                                        root.visibility = View.INVISIBLE
                                        // One handler instance serves all six click slots, and it
                                        // reads the fragment through fragmentRef.
                                        val onClick = ClickActionLambdaPrimary(router, campaignJson, variables, actionArray, userDetails,
                                            sourceId, sourceName, kinesysDataRef, fragmentRef, currentRootRef)
                                        // Renders the chosen variant into the hidden container
                                        // with the custom data and the campaign and root
                                        // identifiers; the lambda near the end runs when rendering
                                        // completes.
                                        KinesysUiBuilder().render(
                                            variant.toString(),
                                            builderContext,
                                            root,
                                            campaignJson,
                                            kinesysDataRef.element,
                                            null,
                                            onClick, onClick, onClick, onClick, onClick, onClick,
                                            null,
                                            {},
                                            false,
                                            false,
                                            customDataRef.element!!,
                                            rootId.element,
                                            rootName.element,
                                            campaignId.element,
                                            campaignTitle.element,
                                            null,
                                            false,
                                            0,
                                            {
                                                // When rendering completes, the container is handed
                                                // to AttachRootViewCoroutine together with this
                                                // fragment and root.
                                                CoroutineScope(Dispatchers.Main).launch {
                                                    AttachRootViewCoroutine(fragmentRef, root, fullScreenFragment, currentRootRef, campaignJson)()
                                                }
                                            },
                                            fwmap,
                                            false,
                                            currentRootRef.element!!
                                        )
                                    }
                                }
                            }catch(e:Exception){
                                // A render or setup failure is logged; the fragment may then stay
                                // shown with no content attached.
                                Logger.error("NudgeFragment", "Root Not Found ${e}")
                            }
                            Logger.debug("findingTime","reaching at trigger5")
                        }
                    }
                    // The bottom sheet is shown first, and its content is rendered straight into
                    // its own container, not into a separate hidden one.
                    DISPLAY_TYPE.Bottomsheet.value -> {
                        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("PAUSE_PLAYER", null))

                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                val bottomSheetFragment =
                                    NudgeFragmentManager.showBottomSheet(null)
                                delay(10)
                                // If showBottomSheet returns null, the container is null and
                                // nothing is rendered, but the later steps still run.
                                val container = bottomSheetFragment?.mContainer
                                // The root and campaign are bound before the build. The six
                                // click handlers receive this fragment directly, not through a
                                // Ref.
                                bottomSheetFragment?.showWithDetails(currentRootRef.element, campaignJson)

                                val context = NudgeSessionData.context
                                // Unlike the full-screen path, this handler is given sourceId and
                                // the bottom-sheet fragment itself.
                                val onClick = ValidatedElementClick(router, campaignJson, variables, actionArray, userDetails,
                                    sourceId, sourceName, kinesysDataRef, bottomSheetFragment, currentRootRef)

                                container?.let {
                                    context?.let { context ->
                                        KinesysUiBuilder().render(
                                            variant.toString(),
                                            context,
                                            it,
                                            campaignJson,
                                            kinesysDataRef.element,
                                            null,
                                            onClick, onClick, onClick, onClick, onClick, onClick,
                                            null,
                                            {},
                                            false,
                                            false,
                                            customDataRef.element!!,
                                            rootId.element,
                                            rootName.element,
                                            campaignId.element,
                                            campaignTitle.element,
                                            null,
                                            false,
                                            0,
                                            {},
                                            fwmap,
                                            false,
                                            currentRootRef.element!!
                                        )
                                    }
                                }
                                // After a one-second wait the API responses are added as app
                                // components, except when the source is "internal".
                                delay(1000)
                                if(sourceName != "internal"){
                                    val componentAdder = AppComponentManager()
                                    componentAdder.addAppComponentToSession(apiResponses, sourceName, taskId.toString(), campaignJson.toString())
                                }
                            } catch (e: Exception) {
                                // An exception in the branch skips any app-component step that has
                                // not yet run and is only logged.
                                Logger.error("NudgeFragment", "Root Not Found ${e}")
                            }

                        }
                    }
                    // The modal path matches the bottom-sheet path, with the modal's container and
                    // binding; its handler gets no sourceId.
                    DISPLAY_TYPE.Modal.value -> {
                        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("PAUSE_PLAYER", null))

                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                val modalFragment =
                                    NudgeFragmentManager.showModal(null)
                                delay(10)
                                val container = modalFragment?.containerLayout
                                // The root and campaign are bound to the modal before its content
                                // is rendered.
                                modalFragment?.bindExperience(currentRootRef.element, campaignJson)

                                val context = NudgeSessionData.context
                                // TrackEventAction is given the modal fragment directly, as the
                                // bottom-sheet handler is.
                                val onClick = TrackEventAction(router, campaignJson, variables, actionArray, userDetails,
                                    sourceName, kinesysDataRef, modalFragment, currentRootRef)

                                container?.let {
                                    context?.let { context ->
                                        KinesysUiBuilder().render(
                                            variant.toString(),
                                            context,
                                            it,
                                            campaignJson,
                                            kinesysDataRef.element,
                                            null,
                                            onClick, onClick, onClick, onClick, onClick, onClick,
                                            null,
                                            {},
                                            false,
                                            false,
                                            customDataRef.element!!,
                                            rootId.element,
                                            rootName.element,
                                            campaignId.element,
                                            campaignTitle.element,
                                            null,
                                            false,
                                            0,
                                            {},
                                            fwmap,
                                            false,
                                            currentRootRef.element!!
                                        )
                                    }
                                }
                                // The same one-second wait and "internal" source check come before
                                // the app components are added.
                                delay(1000)
                                if(sourceName != "internal"){
                                    val componentAdder = AppComponentManager()
                                    componentAdder.addAppComponentToSession(apiResponses, sourceName, taskId.toString(), campaignJson.toString())
                                }
                            } catch (e: Exception) {
                                Logger.error("NudgeFragment", "Root Not Found ${e}")
                            }

                        }
                    }

                    // The floater is built straight from the root and custom data, with no variant
                    // selection, no player pause and no one-second wait.
                    DISPLAY_TYPE.Floater.value -> {
                        Logger.debug("Floater", "Floater")

                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                // The !! on context, root and custom data throws if any is null;
                                // the catch only logs it.
                                NudgeFloaterPopup(
                                    campaignJson?.let { JsonUtils.getString("id", it) }.toString(),
                                    NudgeSessionData.context!!, currentRootRef.element!!,
                                    customDataRef.element!!, campaignJson
                                )
                            } catch (e: Exception) {
                                Logger.debug("API DATA", "Error in API Data $e")
                            }
                            // This check is outside the try, so app components are added even when
                            // building the popup failed.
                            if(sourceName != "internal"){
                                val componentAdder = AppComponentManager()
                                componentAdder.addAppComponentToSession(apiResponses, sourceName, taskId.toString(), campaignJson.toString())
                            }
                        }
                    }
                }
            }

        }catch (e: Exception) {
            // Failures before a branch launches its coroutine end up here and are only logged;
            // failures inside the launched coroutines are handled by their own catch blocks.
            Logger.debug("API DATA", "Error in API Data $e")
        }
    }


}
