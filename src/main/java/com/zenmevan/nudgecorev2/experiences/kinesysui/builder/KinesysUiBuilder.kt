/*
 * Turns JSON widget definitions into Android views and wires up what a tap on each one does.
 * render stores the container, the campaign JSON and the task-status JSON on the builder, then
 * starts a background build. buildWidgets looks up each widget id in jsonMap, merges the matching
 * variant, and dispatches on the numeric type to a builder for that widget kind. Most builders
 * follow the same steps: resolveSelectedState picks a state and a data index, the "pr_<state>"
 * overrides are merged, placeholders are templated, Gson parses the tree into a component model,
 * enqueue records its id, a click listener is prepared, the props are scaled, and a renderer is
 * launched on the main dispatcher. markRendered empties pendingIds again and fires onDismiss once,
 * and the companion click handlers read container and both config objects back from the builder
 * they receive.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.ExceptionLogger.logException
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.core.StringBuilderUtils.createBuilder
import com.zenmevan.nudgecorev2.core.ExceptionLogger.logException
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ExperienceContainerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.Orientation
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ProgressBarView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImagePropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.NudgeWidget
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerProps
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerPropsDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ParsedData
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor.mergeStateProps
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor.renderTemplateDetailed
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor.templateProps
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.JsonUtils.getInt
import com.zenmevan.nudgecorev2.utility.JsonUtils.getObject
import com.zenmevan.nudgecorev2.utility.JsonUtils.getString
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.JsonUtils.getInt as intOrNull
import com.zenmevan.nudgecorev2.utility.JsonUtils.getArray as jsonArrayOrNull
import com.zenmevan.nudgecorev2.utility.JsonUtils.getObjectAt as jsonObjectAt
import com.zenmevan.nudgecorev2.utility.JsonUtils.getObject as jsonObjectOrNull
import com.zenmevan.nudgecorev2.utility.JsonUtils.getString as stringOrNull
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * KinesysUiBuilder builds native Android views from JSON component definitions.
 *
 * Each builder method resolves the component's state, applies templating, parses the component,
 * wires up click handling and renders the view on the main thread.
 *
 * Builds progress-bar, copy and image components from JSON steps and attaches them to a parent
 * ViewGroup. View creation for copy and image components is posted to the main dispatcher.
 *
 * Builds Kinesys text, progress bar and image elements from JSON. Each one resolves its state,
 * merges that state's props, applies templating, parses with Gson, scales, and then renders on the
 * main thread.
 *
 * Builds share, swipe and text components from layout JSON. Each builder resolves the active
 * state, merges that state's props, fills in templates, parses the result with Gson, wires a click
 * listener, scales the props and then hands the component to a render job.
 *
 * Builds list items and scroll containers: resolves their selected state and template
 * properties, wires their click handlers, and launches the renderer that draws each of them.
 *
 * Builds countdown timers, custom containers, lists and scratchcards from their JSON
 * descriptions, adds them to the layout and wires their click handling.
 *
 * Builds Kinesys UI components from JSON and handles share, copy and target clicks. Shared state
 * such as the container and the two config objects is passed into every interaction call.
 *
 * Turns widget JSON into views and reports widget clicks.
 *
 * Builds Kinesys UI views into container. The companion click handlers receive this instance as
 * class_object and read its container and config objects from it.
 *
 * Holds the state that click dispatch reads back through the builder argument when a click fires.
 */
class KinesysUiBuilder {

    /**
     * render sets this to its containerView argument. Every click path reads it back from the
     * builder (class_object or builder) and passes it to InteractionHelper.applyInteraction as the
     * last argument, so it is null until render has run at least once.
     */
    var container: ViewGroup? = null

    /**
     * Holds the current values of all dynamic template variables for this Experience.
     */
    var variables: HashMap<String, String> = HashMap()

    /**
     * buildWidgets reads rootId, currentTag, experienceId and currentId for most widget types.
     */
    var experienceId = ""
    /**
     * buildWidgets forwards experienceId, currentId, rootId and currentTag, in that order, as the
     * eighth to eleventh positional arguments of most widget builders. There experienceId becomes
     * the template id and CAMPAIGN_ID, currentId becomes CAMPAIGN_NAME, rootId becomes DISPLAY_ID
     * and currentTag becomes DISPLAY_NAME in the NUDGE_COMPONENT_CTA_CLICK event.
     */
    var currentTag = ""
    var rootId: String = ""
    var currentId: String = ""
    var actionArray: JSONArray = JSONArray()
    var rootJson = JSONObject()
    // Invoked once every pending component id has been rendered
    var onDismiss: () -> Unit = {}

    /**
     * Maps a widget id to that widget's full definition. buildWidgets merges each entry over the
     * slim widget JSON it iterates. It has to be assigned before buildWidgets runs: while it is
     * null, the !! throws inside the per-widget try, and every widget is skipped without any log
     * line.
     */
    var jsonMap: JSONObject? = null

    /**
     * render copies its non-null rootJson argument here. Each click handler passes it to
     * InteractionHelper.applyInteraction as the first of two config objects, and a later render
     * without rootJson leaves the earlier value in place.
     */
    var configJson: JSONObject = JSONObject()

    /**
     * render copies its non-null subtaskData here. The click handlers pass it as the second config
     * object to applyInteraction, so a SUBMIT_FORM interaction sees the campaign JSON of the most
     * recent render that supplied one.
     */
    var configJson2: JSONObject = JSONObject()

   /**
    * Ids of components that were parsed but not yet reported as rendered. This is a list, not a
    * set: an id enqueued twice needs two markRendered calls before it is gone, because
    * ArrayList.remove drops only the first match.
    */
   val pendingIds = ArrayList<String>()

    /**
     * Bound to the main looper; markRendered clears what is queued on it.
     */
    val handler = Handler(Looper.getMainLooper())

   /**
    * enqueue sets this and markRendered clears it after onDismiss fires. It stops markRendered
    * from firing onDismiss merely because pendingIds is empty before anything was enqueued, and
    * after a batch has finished.
    */
   var dispatching: Boolean = false

    @JvmField
    var dataMap: HashMap<String, String> = HashMap()

    /**
     * render fills this from the "data" array of subtaskData. The actions getter forwards it, so
     * buildWidgets hands it to every builder as the state-data array that resolveSelectedState
     * indexes and reads ids from.
     */
    @JvmField
    var subtaskdata: JSONArray? = null

    /**
     * render fills this from taskStatus's "subTasks" object, but only when that object is present
     * and non-empty. resolveSelectedState looks up a subtask's "state" here under the id it found
     * in subtaskdata.
     */
    @JvmField
    var subTaskJson: JSONObject? = null

    /**
     * The whole subtaskData object from the most recent render call that passed a non-null one.
     */
    @JvmField
    var subTaskData: JSONObject? = null

    /**
     * The campaign's data array (subtaskdata) under the name buildWidgets reads.
     */
    val actions: JSONArray?
        get() = subtaskdata

    /**
     * The task status's subTasks (subTaskJson) under the name buildWidgets reads.
     */
    private val injectionJson: JSONObject?
        get() = subTaskJson

    /**
     * Gives injectionJson under another name.
     */
    val campaignJson: JSONObject?
        get() = injectionJson

    @JvmField
    var valueMap: HashMap<String, String> = HashMap()

    @JvmField
    var stringValue: String? = null

    @JvmField
    var jsonArray: JSONArray? = null

    @JvmField
    var stringMap: HashMap<String, String> = HashMap()

    @JvmField
    var primaryText: String? = null

    @JvmField
    var secondaryText: String? = null

    @JvmField
    var dataJson: JSONObject? = null

    /**
     * Runs once per instance on its own IO scope. Construction does not wait for it; the coroutine
     * reads whatever variables holds 1.5 seconds later, so values added after construction but
     * before the delay ends are included.
     */
    init {
        // After a delay, logs the collected view entries and the entry with the greatest value
        CoroutineScope(Dispatchers.IO).launch {
            delay(1500L)
            Logger.log("ViewEntry", variables.toString())
            // maxByOrNull compares the String values, so the order is lexicographic: between "9"
            // and "10", the entry holding "9" wins. An empty map gives null, which the next log
            // prints as "null".
            val maxEntry = variables.entries.maxByOrNull { it.value }
            Logger.log("ViewEntry Size", variables.keys.size.toString())
            Logger.log("ViewEntry Max", maxEntry.toString())
        }
    }


    /**
     * Adds an id to the pending list that markRendered empties again; onDismiss fires once the
     * list is empty.
     */
    internal fun enqueue(item: String) {
        // Duplicates are kept, so pendingIds can hold the same id more than once and each copy
        // needs its own markRendered call.
        pendingIds.add(item)
        // Arming the flag here is what allows markRendered to fire onDismiss once this id and all
        // others have been removed.
        dispatching = true
    }

    /**
     * The unchecked-cast suppression covers the handler casts below, where typed five-argument
     * callbacks are handed on as callbacks of Any? arguments.
     */
    @Suppress("UNCHECKED_CAST")
    fun render(
        uiComponents: String,
        context: Context,
        containerView: ViewGroup,

        subtaskData: JSONObject? = null,
        taskStatus: JSONObject? = null,
        userObject: JSONObject? = null,
        buttonClickHandler: (String, String, String, Int, Boolean?) -> Unit,
        textClickHandler: (String, String, String, Int, Boolean?) -> Unit,
        imageClickHandler: (String, String, String, Int, Boolean?) -> Unit,
        containerClickHandler: (String, String, String, Int, Boolean?) -> Unit,
        timerClickHandler: (String, String, String, Int, Boolean?) -> Unit,
        swipeClickHandler: (String, String, String, Int, Boolean?) -> Unit,
        notifyTaskDismissed: ((String, String, String, Boolean, Int?, Boolean) -> Unit)? = null,
        scratched: (() -> Unit)? = null,
        isSideLoaded: Boolean = false,
        isLoadOnly: Boolean = false,
        customData: HashMap<String, String> = hashMapOf(),
        _rootId: String? = "",
        _rootName: String? = "",
        _taskId: String? = "",
        _taskName: String? = "",
        retryCount: Int? = null,
        isShowUi: Boolean = false,
        totalSteps: Int = 1,
        onUIRendered: (() -> Unit)? = null,
        payload: JSONObject? = JSONObject(),
        userActionFlag: Boolean = false,
        rootJson: JSONObject?,

        ) {
        // render only stores state on the builder and starts the build. It returns before any view
        // exists; completion is signalled through onDismiss, which holds onUIRendered or a no-op.
        val experienceBuilder = this
        // Stored before the build starts, so click handlers built during this render read this
        // view group through container.
        experienceBuilder.container = containerView
        // The rootJson parameter shadows the field of the same name. A non-null argument replaces
        // configJson here, and a null one keeps whatever configJson held before.
        rootJson?.let { experienceBuilder.configJson = it }
        // The campaign JSON, which a SUBMIT_FORM click sends with the answers.
        subtaskData?.let { experienceBuilder.configJson2 = it }

        // A null subtaskData leaves subTaskData from an earlier call unchanged, just as it does
        // for configJson2 above.
        if (subtaskData != null) {
            experienceBuilder.subTaskData = subtaskData
        }

        // Replaced on every render call. When onUIRendered is null, a no-op lambda is stored, so
        // markRendered can invoke onDismiss without a null check.
        experienceBuilder.onDismiss = onUIRendered ?: {}

        Logger.log("UI Generator", "UI Generator Called")
        if (taskStatus != null) {

            Logger.log("TaskStatus", taskStatus.toString())
            // A missing or empty "subTasks" object leaves subTaskJson unchanged.
            if ((taskStatus.optJSONObject("subTasks")?.toString() ?: "{}") != "{}") {
                // getJSONObject is reached only after optJSONObject showed that the key holds a
                // non-empty object, so this call does not throw for a missing key.
                experienceBuilder.subTaskJson = taskStatus.getJSONObject("subTasks")
            }

        }

        if (subtaskData != null) {
            try {
                // getJSONArray throws JSONException when "data" is missing or is not an array. The
                // catch below then logs the old subtaskdata, which is left unchanged.
                experienceBuilder.subtaskdata = subtaskData.getJSONArray("data")
                Logger.log("subtaskData", experienceBuilder.subtaskdata!!.toString())

            } catch (e: Exception) {
                // Only the previous value is logged here; the exception itself is not recorded.
                Logger.log("subtaskData", experienceBuilder.subtaskdata.toString())

            }

        }

        // The build runs in a fresh IO scope that nothing here keeps or cancels. All fields above
        // are assigned before launch, so the coroutine reads the values of this call.
        CoroutineScope(Dispatchers.IO).launch {
            // Nullable ids are replaced by empty strings, and nullable callbacks by no-op lambdas,
            // before they are handed to the build coroutine. The nulls passed for the container
            // reference and one handler slot are forwarded as they stand.
            UiBuildCoroutine(
                subtaskData,
                experienceBuilder,
                false,
                uiComponents,
                _rootId ?: "",
                _rootName ?: "",
                _taskId ?: "",
                _taskName ?: "",
                payload,
                isLoadOnly,
                isSideLoaded,
                customData,
                retryCount,
                taskStatus,
                userObject,
                scratched ?: {},
                context,
                containerView,
                null,
                // The renderers pass the callbacks on untyped; they are called with the types above.
                buttonClickHandler as (Any?, Any?, Any?, Any?, Any?) -> Unit,
                textClickHandler as (Any?, Any?, Any?, Any?, Any?) -> Unit,
                imageClickHandler as (Any?, Any?, Any?, Any?, Any?) -> Unit,
                containerClickHandler as (Any?, Any?, Any?, Any?, Any?) -> Unit,
                timerClickHandler as (Any?, Any?, Any?, Any?, Any?) -> Unit,
                swipeClickHandler as (Any?, Any?, Any?, Any?, Any?) -> Unit,
                (notifyTaskDismissed ?: { _, _, _, _, _, _ -> }) as (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
                null,
                isShowUi,
                totalSteps,
                userActionFlag,
            ).build()
        }
    }

    /**
     * Renders a list of widgets into currentLayout, in list order, each in its own try. Every
     * builder receives positional arguments: the element; actions and injectionJson as state data;
     * index and parentIndex as the two indexes; lastView as the switch and level as the fixed
     * state that resolveSelectedState returns when the switch is true; then experienceId,
     * currentId, rootId and currentTag; tagJson, interactionJson and updatedVariables for
     * templating; the context and layout; the handlers; and the numeric type, which ends up as the
     * cta_id handed to the click callback.
     */
    fun buildWidgets(
        autoCloseEnabled: Boolean,
        isContainerClick: Boolean,
        updatedVariables: HashMap<String, String>,
        index: Int?,
        itemIndex: Int?,
        listProps: JSONObject?,
        animationProps: JSONObject?,
        widgets: JsonArray,
        interactionJson: JSONObject?,
        closeCallback: () -> Unit,
        context: Context,
        currentLayout: ViewGroup,
        tagJson: JSONObject?,
        onTextClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onButtonClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onImageClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onStateClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onTextFieldHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onIntervalHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        runTimeUpdatedHandler: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        parentIndex: Int?,
        lastView: Boolean,
        level: Int,
        reset: Boolean = false,
    ) {
        // A failure in one widget lands in the empty catch at the bottom, so the remaining widgets
        // still render and nothing is logged for the failed one.
        widgets.forEach { element ->
            try {
                // An element that is not a JSON object throws here and is skipped like any other
                // failed widget.
                val json = element.asJsonObject
                // A missing "id" makes this throw, and the widget is skipped.
                val id = json["id"].asString
                // A widget whose id has no entry in jsonMap yields null here and is silently not
                // rendered and not enqueued.
                val convertedObject =
                    JsonUtils.getObject(id, jsonMap!!)?.let {
                        JsonKeyMapper.mergeVariant(JSONObject(json.toString()), it)
                    }
                // Adds an empty "widgets" array when the merged definition has none, so the later
                // parse sees an empty child list instead of a missing key. The test is also true
                // when convertedObject is null, but the safe call then does nothing.
                if (convertedObject?.has("widgets") != true) {
                    convertedObject?.put("widgets", JSONArray())
                }
                // Extra logging is written only for the widget whose id is "3"; it prints the slim
                // JSON, the jsonMap entry and the merged result.
                convertedObject?.let { widgetMap ->
                    if(id=="3")
                    {
                        Logger.log("json data 1", json.toString())
                        Logger.log("json data 2", JsonUtils.getObject(id, jsonMap!!)!!.toString())
                        Logger.log("json data 3", widgetMap.toString())
                    }

                    // The merged org.json object is converted to a Gson JsonObject because every
                    // builder below takes a JsonObject.
                    val element = JsonKeyMapper.toGsonObject(widgetMap)
                    // A missing or non-numeric "type" throws here. A type matching none of the
                    // NudgeWidget values below falls through the when and renders and enqueues
                    // nothing.
                    val type = element["type"].asInt
                    val gson = Gson()

                    // Most branches pass one handler as the click callback. The container-like
                    // branches pass all seven handlers so their children can be built with them.
                    when (type) {
                        NudgeWidget.Text.value -> {
                            // Text goes to buildTextUi with onButtonClickHandler as its callback.
                            // The trailing type argument lands in buildTextUi's last parameter and
                            // is sent as cta_id when the text is tapped.
                            buildTextUi(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onButtonClickHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        NudgeWidget.TextInput.value -> {
                            // TextInput goes to renderText, where isContainerClick becomes
                            // isForProgressBar, the flag that selects the text scaling mode.
                            renderText(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onButtonClickHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        NudgeWidget.Swipe.value -> {
                            // Swipe gets onIntervalHandler. buildSwipeUi's click path calls it on
                            // every tap, even when the widget has no onClicks block.
                            buildSwipeUi(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onIntervalHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        NudgeWidget.Countdown.value -> {
                            // Countdown takes no isContainerClick argument. onTextFieldHandler
                            // becomes addCountdownTimer's closeActions, and the type becomes
                            // timerIndex.
                            addCountdownTimer(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextFieldHandler,
                                type,
                            )
                        }
                        NudgeWidget.Button.value -> {
                            // Button gets onTextClickHandler as its click callback and the type as
                            // controllerId, which handleButtonClick sends as cta_id.
                            buildButton(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        NudgeWidget.Image.value -> {
                            // Image goes to createImageUi. Its click listener is only attached
                            // when the widget has an onClicks block.
                            createImageUi(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onImageClickHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        NudgeWidget.ShareButton.value -> {
                            // ShareButton goes to buildShareUi. A tap opens the system share
                            // chooser with the templated shareText.
                            buildShareUi(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onImageClickHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        NudgeWidget.CopyButton.value -> {
                            // CopyButton goes to createCopyUi. Its listener is attached even when
                            // the widget has no onClicks block, so every tap copies text.
                            createCopyUi(
                                element, actions, injectionJson, index, parentIndex, lastView, level, experienceId, currentId, rootId,
                                currentTag, tagJson, interactionJson, updatedVariables, context, currentLayout,
                                onImageClickHandler, isContainerClick, type,
                            )
                        }
                        NudgeWidget.RiveWidget.value -> {
                            // RiveWidget goes to renderImage, which parses it as an ImageComponent
                            // with the same asset templating as the other images.
                            renderImage(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onImageClickHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        // Five widget kinds share buildContainer. Besides all seven handlers, it
                        // receives closeCallback, parentIndex a second time, autoCloseEnabled, the
                        // list and animation props, and itemIndex.
                        NudgeWidget.Container.value,
                        NudgeWidget.EmptyState.value,
                        NudgeWidget.CarouselSlide.value,
                        NudgeWidget.StepItem.value,
                        NudgeWidget.ListItem.value,
                        -> {
                          // The log tag here is fixed text and does not depend on which of the
                          // five kinds matched.
                          Logger.log("RIVE", "RIVE")
                            buildContainer(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                closeCallback,
                                parentIndex,
                                isContainerClick,
                                type,
                                autoCloseEnabled,
                                listProps,
                                animationProps,
                                itemIndex,
                            )
                        }
                        NudgeWidget.Step.value -> {
                            // Step goes to renderStepper, which takes no currentId, rootId or
                            // currentTag. experienceId is its template id, and tagJson follows
                            // directly.
                            renderStepper(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                closeCallback,
                                parentIndex,
                                isContainerClick,
                                autoCloseEnabled,
                                listProps,
                                animationProps,
                                itemIndex,
                            )
                        }
                        NudgeWidget.StepContainer.value, NudgeWidget.List.value -> {
                            Logger.log("UI Generator", "StepConatiner")

                            // StepContainer and List both go to renderStepContainer. parentIndex
                            // arrives there as retryCount, type as totalSteps, and
                            // autoCloseEnabled as userActionFlag.
                            renderStepContainer(element, actions, injectionJson, index, parentIndex, lastView,
                                level, experienceId, currentId, rootId, currentTag, tagJson, interactionJson,
                                updatedVariables, context, currentLayout, onTextClickHandler,
                                onButtonClickHandler, onImageClickHandler, onStateClickHandler, onTextFieldHandler,
                                onIntervalHandler, runTimeUpdatedHandler, closeCallback, parentIndex, isContainerClick, type,
                                autoCloseEnabled, listProps, animationProps)

                        }
                        NudgeWidget.GridContainer.value -> {
                            // GridContainer goes to addList. There type becomes _dismissClick,
                            // autoCloseEnabled becomes isDismissable, and listProps and
                            // animationProps become the two stats objects.
                            addList(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                closeCallback,
                                parentIndex,
                                isContainerClick,
                                type,
                                autoCloseEnabled,
                                listProps,
                                animationProps,
                            )
                        }
                        NudgeWidget.GridItem.value -> {
                            // GridItem goes to addListItem. parentIndex becomes maxItems and
                            // itemIndex becomes itemCount; renderGridItems sets the latter to the
                            // users array length.
                            addListItem(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                closeCallback,
                                parentIndex,
                                isContainerClick,
                                type,
                                autoCloseEnabled,
                                listProps,
                                animationProps,
                                itemIndex,
                            )
                        }
                        NudgeWidget.ScrollContainer.value -> {
                            // ScrollContainer goes to addScrollContainer, which takes the same
                            // parameters as addListItem and hands them to ScrollContainerRenderer.
                            addScrollContainer(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                closeCallback,
                                parentIndex,
                                isContainerClick,
                                type,
                                autoCloseEnabled,
                                listProps,
                                animationProps,
                                itemIndex,
                            )
                        }


                        NudgeWidget.ProgressBar.value -> {
                            // ProgressBar goes to renderProgressBar with onStateClickHandler. The
                            // renderer it launches receives no click listener.
                            renderProgressBar(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onStateClickHandler,
                                isContainerClick,
                                type,
                            )
                        }
                        NudgeWidget.ScratchCard.value -> {
                            // ScratchCard goes to addScratchcard. itemIndex becomes deliveryIndex,
                            // and the reset flag arrives as the trailing isLastCta.
                            addScratchcard(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                closeCallback,
                                parentIndex,
                                isContainerClick,
                                type,
                                autoCloseEnabled,
                                listProps,
                                animationProps,
                                itemIndex,
                                reset,
                            )
                        }
                        NudgeWidget.Select.value -> {
                            // Select goes to buildSelect, which may rebuild props.items from sdata
                            // or from a templated data source before parsing.
                            buildSelect(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                closeCallback,
                                parentIndex,
                                isContainerClick,
                                type,
                                autoCloseEnabled,
                                listProps,
                                animationProps,
                                itemIndex,
                            )
                        }
                        NudgeWidget.Carousel.value -> {
                            // Carousel goes to buildScrollContainer. It receives neither
                            // closeCallback, parentIndex nor the list and animation props.
                            buildScrollContainer(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                currentId,
                                rootId,
                                currentTag,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                onTextClickHandler,
                                onButtonClickHandler,
                                onImageClickHandler,
                                onStateClickHandler,
                                onTextFieldHandler,
                                onIntervalHandler,
                                runTimeUpdatedHandler,
                                isContainerClick,
                                type,
                                autoCloseEnabled,
                            )
                        }
                        NudgeWidget.CustomHTML.value -> {
                            // CustomHTML goes to addCustomContainer. It receives no handlers, and
                            // its listener does nothing.
                            addCustomContainer(
                                element,
                                actions,
                                injectionJson,
                                index,
                                parentIndex,
                                lastView,
                                level,
                                experienceId,
                                tagJson,
                                interactionJson,
                                updatedVariables,
                                context,
                                currentLayout,
                                isContainerClick,
                                autoCloseEnabled,
                            )
                        }
                    }
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Sizes and positions a ProgressBarView for the kind of parent it joins, copies colours and
     * counts from containerProperties, and adds it to container. "fullWidth" and "fullHeight" map
     * to MATCH_PARENT, "fixed" to constWidth or constHeight, and anything else to WRAP_CONTENT.
     * Nothing here catches exceptions, so a colour string that Color.parseColor cannot read throws
     * IllegalArgumentException to the caller.
     */
    fun bindProgressBar(container: ViewGroup, containerProperties: ContainerProperties, progressBarView: ProgressBarView){
        // Resolve width, height and weight for the parent's layout params
        val width: Int
        val height: Int
        // -1 means no weight. The LinearLayout branch below uses the weighted constructor only
        // when this ends up as something other than -1.
        var linearWeight: Int = -1
        if (container is FrameLayout) {
            // Example: width "fullWidth" with height "fixed" and constHeight 40 gives a
            // FrameLayout size of MATCH_PARENT by 40.
            width = if (containerProperties.width == "fullWidth") {
                linearWeight = 1
                FrameLayout.LayoutParams.MATCH_PARENT
            } else if (containerProperties.width == "fixed") {
                containerProperties.constWidth
            } else {
                FrameLayout.LayoutParams.WRAP_CONTENT
            }

            height = if (containerProperties.height == "fullHeight") {
                linearWeight = 1
                FrameLayout.LayoutParams.MATCH_PARENT
            } else if (containerProperties.height == "fixed") {
                containerProperties.constHeight
            } else {
                FrameLayout.LayoutParams.WRAP_CONTENT
            }
        }
        else if(container is LinearLayout){
            Logger.log("here","its linear layout")
            // Only fullWidth gets weight here, because width is the axis a horizontal layout
            // distributes.
            if(container.orientation == LinearLayout.HORIZONTAL){
                Logger.log("here","its h linear layout ${containerProperties.height}")
                // In a horizontal parent, only a full width earns weight 1. Example: width
                // "fullWidth" with height "fullHeight" gives MATCH_PARENT in both directions with
                // weight 1, while height "fullHeight" alone gives no weight.
                width = if (containerProperties.width == "fullWidth") {
                    linearWeight = 1
                    LinearLayout.LayoutParams.MATCH_PARENT
                } else if (containerProperties.width == "fixed") {
                    containerProperties.constWidth
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
                height = if(containerProperties.height == "fullHeight"){
                    LinearLayout.LayoutParams.MATCH_PARENT
                }else if (containerProperties.height == "fixed") {
                    containerProperties.constHeight
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }
            else{
                Logger.log("here","its v linear layout ${containerProperties.height}")
                // A full width in a vertical parent fills the width without weight, because weight
                // there is distributed along the height.
                width = if(containerProperties.width == "fullWidth"){
                    LinearLayout.LayoutParams.MATCH_PARENT
                }else if (containerProperties.width == "fixed") {
                    containerProperties.constWidth
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }

                // In a vertical parent, height "fullHeight" gives weight 1, and "fixed" or any
                // other value resets the weight to -1, so only the height decides the weight here.
                height = if (containerProperties.height == "fullHeight") {
                    linearWeight = 1
                    LinearLayout.LayoutParams.MATCH_PARENT
                } else if (containerProperties.height == "fixed") {
                    linearWeight = -1
                    containerProperties.constHeight
                } else {
                    linearWeight = -1
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }
        } else {
            // A parent that is neither a FrameLayout nor a LinearLayout gets wrap-content in both
            // directions, whatever the properties say.
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            width = LinearLayout.LayoutParams.WRAP_CONTENT
        }

        // Create LayoutParams for positioning
        val layoutParams = if (container is FrameLayout) {
            // The three branches set the same margins and gravity; only the LayoutParams class and
            // the weight differ.
            FrameLayout.LayoutParams(width, height).apply {
                setMargins(
                    containerProperties.margin.left, // Left margin
                    containerProperties.margin.top, // Top margin
                    containerProperties.margin.right, // Right margin
                    containerProperties.margin.bottom  // Bottom margin
                )


                // Set gravity (alignment)
                gravity = when (containerProperties.horiAlignment) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    "left" -> Gravity.START
                    else -> 0 // Default gravity
                } or when (containerProperties.verAlignment) {
                    "center" -> Gravity.CENTER_VERTICAL
                    "top" -> Gravity.TOP
                    "bottom" -> Gravity.BOTTOM
                    else -> 0 // Default gravity
                }

            }
        }
        else if(container is LinearLayout ){
            // linearWeight can only be 1 or -1 at this point, so the weighted constructor always
            // receives weight 1.0f.
            if(linearWeight != -1)  LinearLayout.LayoutParams(width, height,linearWeight.toFloat()).apply {
                setMargins(
                    containerProperties.margin.left, // Left margin
                    containerProperties.margin.top, // Top margin
                    containerProperties.margin.right, // Right margin
                    containerProperties.margin.bottom,  // Bottom margin,

                )
                // Gravity is the OR of the two axes. horiAlignment "center" with verAlignment
                // "bottom" gives CENTER_HORIZONTAL | BOTTOM, and an unknown value adds 0 for that
                // axis.
                gravity = when (containerProperties.horiAlignment) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    "left" -> Gravity.START
                    else -> 0 // Default gravity
                } or when (containerProperties.verAlignment) {
                    "center" -> Gravity.CENTER_VERTICAL
                    "top" -> Gravity.TOP
                    "bottom" -> Gravity.BOTTOM
                    else -> 0 // Default gravity
                }
            }
            else {
                // Same margins and gravity as above, without weight, for any parent that gave no
                // full size on its distributed axis.
                LinearLayout.LayoutParams(width, height).apply {
                    setMargins(
                        containerProperties.margin.left, // Left margin
                        containerProperties.margin.top, // Top margin
                        containerProperties.margin.right, // Right margin
                        containerProperties.margin.bottom,  // Bottom margin,

                        )
                    gravity = when (containerProperties.horiAlignment) {
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "right" -> Gravity.END
                        "left" -> Gravity.START
                        else -> 0 // Default gravity
                    } or when (containerProperties.verAlignment) {
                        "center" -> Gravity.CENTER_VERTICAL
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        else -> 0 // Default gravity
                    }
                }
            }

        }
        else{
            // For other parents the margins and gravity go into LinearLayout.LayoutParams with
            // wrap-content size.
            LinearLayout.LayoutParams(width, height).apply {
                setMargins(
                    containerProperties.margin.left, // Left margin
                    containerProperties.margin.top, // Top margin
                    containerProperties.margin.right, // Right margin
                    containerProperties.margin.bottom  // Bottom margin
                )

                // Set gravity (alignment)
                gravity = when (containerProperties.horiAlignment) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    "left" -> Gravity.START
                    else -> 0 // Default gravity
                } or when (containerProperties.verAlignment) {
                    "center" -> Gravity.CENTER_VERTICAL
                    "top" -> Gravity.TOP
                    "bottom" -> Gravity.BOTTOM
                    else -> 0 // Default gravity
                }
            }
        }
        // Set before addView, so the parent keeps these params instead of generating default ones.
        progressBarView.layoutParams = layoutParams
        // Only the exact string "vertical" gives a vertical bar; any other value, including an
        // empty string, gives a horizontal bar.
        progressBarView.orientation = if (containerProperties.orientation == "vertical") {
            Orientation.VERTICAL
        } else {
            Orientation.HORIZONTAL
        }
        Logger.log("Progress Bar Properties", containerProperties.toString())
        // parseColor accepts "#RRGGBB", "#AARRGGBB" and a fixed set of colour names; any other
        // string throws.
        progressBarView.filledColor = Color.parseColor(containerProperties.barColor)
        progressBarView.unfilledColor = Color.parseColor(containerProperties.barBgColor)
        // A count that is not a plain integer, such as "3.5" or "", reads as 0. For example,
        // maxCount "10" with curCount "x" gives a bar at 0 of 10.
        val maxCount = containerProperties.maxCount.toIntOrNull() ?: 0
        val curCount = containerProperties.curCount.toIntOrNull() ?: 0
        Logger.log("progress details","maxCount:$maxCount currCount:$curCount orientation:${containerProperties.orientation}")
        progressBarView.maxProgress = maxCount
        progressBarView.currentProgress = curCount
        // requestLayout runs on the parent before the child is added. addView schedules its own
        // layout pass afterwards.
        container.requestLayout()
        container.addView(progressBarView)

    }
    /**
     * Builds a copy-to-clipboard button from copySteps and queues it for rendering in
     * fontSelector. The first seven arguments go to resolveSelectedState, exp is the template id,
     * and theme, font and palette feed the templating. lowerType, box and mods become the event's
     * campaign name, display id and display name. Its listener is attached with or without an
     * onClicks block; handleCopyClick then copies the templated copyText.
     */
    fun createCopyUi(
        copySteps: JsonObject,
        propArr: JSONArray?,
        stone: JSONObject?,
        fontIndex: Int?,
        imgIndex: Int?,
        vertical: Boolean,
        count: Int,
        exp: String,
        lowerType: String,
        box: String,
        mods: String,
        theme: JSONObject?,
        font: JSONObject?,
        palette: HashMap<String, String>,
        activity: Context,
        fontSelector: ViewGroup,
        actionList: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        gi:Boolean,
        index:Int
    ) {
        // Every failure inside this try is logged with the "Copy Ui " prefix and stops this
        // button, while other widgets continue.
        try {
            // Resolve the state index and the selected index from the state array and stone
            var selectedIndex = fontIndex

            // The arguments follow resolveSelectedState's order: propArr is the state array, stone
            // the subtask map, fontIndex and imgIndex the two indexes, count the fixed state, and
            // vertical the flag that makes count win.
            val selectedStates = resolveSelectedState(propArr, stone,fontIndex,imgIndex, copySteps, count, vertical)
            val stateIndex = selectedStates.first
            // When resolveSelectedState found an index, from imgIndex or from a numeric
            // data-source token, it replaces fontIndex for all later templating.
            selectedStates.second?.run { selectedIndex = this }

            // A null stone is logged as "null".
            val stoneString=stone.toString()

            // A null stone logs as the text "null", not as an empty value.
            Logger.log("JSONArrayRoots", stoneString)

            // State 1 keeps the props as written. Any other state n merges the object stored under
            // "pr_n"; for example, state 2 merges "pr_2".
            var final = copySteps
            // Apply the props of the selected state
            if (stateIndex != 1) {
                final = TemplateProcessor.mergeStateProps(copySteps, "pr_$stateIndex")
            }  else{
                final = copySteps
            }

            // Placeholders are filled after the state merge, so templates inside a state override
            // are resolved too.
            final=TemplateProcessor.templateProps(exp, final,selectedIndex,propArr,theme,font,palette)


            Logger.log("Copy","Copy added")

            // Extract asset and alt from the JSON
            val propsObject = final.getAsJsonObject("props")
            val assetElement = propsObject?.get("asset")
            // The asset is rendered with the six-argument renderTemplateDetailed, which receives
            // no palette. Only the first element of the pair is used below.
            val collector = if (propsObject != null && assetElement!=null  ) TemplateProcessor.renderTemplateDetailed(exp, assetElement.asString, selectedIndex,propArr,theme,font) else Pair("", "")
            val asset = collector?.first
            val alt = collector?.second
            val s=final.toString()
            Logger.log("CopyButton", s)
            val gson = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()
            // The registered deserializer handles the ImageProperties part; the rest of
            // ImageComponent uses Gson's default mapping.
            val copyButton = gson.fromJson(final, ImageComponent::class.java)
            val s1=final.toString()
            Logger.log("CopyButton1", s1)
            // Register the component id
            enqueue(copyButton.id)

            if (copySteps.getAsJsonObject("props").get("asset").isJsonNull) {
                copyButton.props.asset = ""
            }

            // The templated Gson tree is reparsed as org.json because the JsonUtils lookups below
            // read JSONObject.
            val jsonOriginal = JSONObject(final.toString())
            val propsJson = JsonUtils.getObject("props",jsonOriginal)
            val onClicksJsonObject = propsJson?.let { JsonUtils.getObject("onClicks",it) }
            val modsJson = onClicksJsonObject?.let { JsonUtils.getObject("vars",it)}
            val fn=onClicksJsonObject?.let { JsonUtils.getString("function",it)}
            // From onClicks: fwi is passed to applyInteraction on tap, vars are stored through
            // storeVariables, and function goes to evaluateGlobalVars. Each of them is null when
            // onClicks is absent.
            val interactionViewArray = onClicksJsonObject?.let { JsonUtils.getObject("fwi",it)}

            Logger.log("InteractionViews", interactionViewArray.toString())
            // A missing target becomes an empty string before templating, just below.
            val target: String? = onClicksJsonObject?.let { JsonUtils.getString("target",it)}
            val clickType=onClicksJsonObject?.let{JsonUtils.getInt("type",it)}
            // Codes 1 to 11 map to action names. A missing onClicks, a missing type or any other
            // number gives "UNKNOWN"; for example, type 6 gives "CLOSE" and type 12 gives
            // "UNKNOWN".
            val actionType =when(clickType){

                1->"NEXT_NUDGE"
                2-> "EXTERNAL_URL"
                3->"DEEP_LINK"
                4->"ROOT"
                5->"CLAIM"
                6->"CLOSE"
                7->"EVENT"
                8->"CB"
                9->"NOTHING"
                10->"STREAK_REPAIR"
                11->"SUBMIT_FORM"
                else -> {
                    "UNKNOWN"
                }

            }
            // A missing target is templated as the empty string.
            var resolvedTarget=target ?: ""
            // Unlike the asset, the target is templated with the palette. Only the rendered string
            // is kept.
            val (updatedProps,pum)=TemplateProcessor.renderTemplateDetailed(exp,resolvedTarget,selectedIndex,propArr,theme,font,palette)
            resolvedTarget=updatedProps

            // The listener captures the values computed above, so a tap reuses them without
            // reading the JSON again.
            val onClick: View.OnClickListener = View.OnClickListener { view ->
               handleCopyClick(
                   actionType,
                   resolvedTarget,
                   activity,
                   final,
                   copyButton,
                   interactionViewArray,
                   exp,
                   selectedIndex,
                   propArr,
                   theme,
                   font,
                   palette,
                   fn,
                   modsJson,
                   lowerType,
                   box,
                   mods,
                   actionList,
                   index,
                   view
               )
            }


            // When the props carry no asset, the ("", "") fallback sets the asset to an empty
            // string here.
            if (asset != null) {
                copyButton.props.asset = asset
            }

            // Scaling runs on the calling thread before the render is launched. gi chooses the
            // scaling mode passed to ExperienceScaler.
            ExperienceScaler.scaleImageProperties(
                copyButton.props,
                activity,
                 gi
            )

            // Call the common rendering function
            CoroutineScope(Dispatchers.Main).launch {
                // View creation happens on the main dispatcher; everything above ran on the
                // caller's thread. The listener is handed over in a Ref holder, the form the
                // renderer takes.
                ImageRenderer(activity,copyButton, fontSelector, Ref.ObjectRef<View.OnClickListener>().also { it.element = onClick },this@KinesysUiBuilder).render()
            }
        } catch (e: Exception) {
            // If the failure happened after enqueue, the button's id stays in pendingIds.
            ExceptionLogger.logException(e,  StringBuilder("Copy Ui "), "KINESYS")
        }
    }
    /**
     * Builds an image from imageSteps and queues it for rendering in fontSelector. State
     * resolution, merge and templating match createCopyUi. The click listener exists only when
     * props.onClicks is present and calls handleTargetClick. The scaled properties are copied into
     * a HashMap and passed to ImageViewBuilder.
     */
    fun createImageUi(
        imageSteps: JsonObject,
        propArr: JSONArray?,
        stone: JSONObject?,
        fontIndex: Int?,
        imgIndex: Int?,
        vertical: Boolean,
        count: Int,
        exp: String,
        lowerType: String,
        box: String,
        mods: String,
        theme: JSONObject?,
        font: JSONObject?,
        palette: HashMap<String, String>,
        activity: Context,
        fontSelector: ViewGroup,
        actionList: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        gi: Boolean,
        ind: Int
    ) {
        // Failures are logged with the "Image Ui " prefix, and this image is not rendered.
        try {
            // Resolve the state index and the selected index from the state array and stone
            var selectedIndex = fontIndex

            // Same argument order as in createCopyUi: count is the fixed state and vertical the
            // flag that selects it.
            val selectedStates = resolveSelectedState(propArr, stone,fontIndex,imgIndex, imageSteps, count, vertical)
            val stateIndex = selectedStates.first
            // A returned index replaces fontIndex for the templating of props, asset and target.
            selectedStates.second?.run { selectedIndex = this }



            Logger.log("Image","Image added $stateIndex")

            // Starts from the unmerged tree; the branch below swaps in the "pr_<state>" merge for
            // any state other than 1.
            var final = imageSteps
            // Apply the props of the selected state
            if (stateIndex != 1) {
                final = TemplateProcessor.mergeStateProps(imageSteps, "pr_$stateIndex")
            }  else{
                final = imageSteps
            }
             // Templating runs after the merge, with the palette as the last source.
             final=TemplateProcessor.templateProps(exp, final,selectedIndex,propArr,theme,font,palette)
            // Extract asset and alt from the JSON
            val propsObject = final.getAsJsonObject("props")
            val assetElement = propsObject?.get("asset")
            // The asset is templated without the palette. A missing props object or asset gives
            // ("", ""), which later sets the asset to an empty string.
            val collector= if (propsObject != null && assetElement!=null  ) TemplateProcessor.renderTemplateDetailed(exp, assetElement.asString, selectedIndex,propArr,theme,font) else Pair("", "")
            val asset = collector?.first
            val alt = collector?.second

            val gson1 = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()

            val gson = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()
            // The parse uses the templated tree, so the component holds resolved text and the
            // merged state.
            val imageButton = gson.fromJson(final, ImageComponent::class.java)
            // Register the component id
            enqueue(imageButton.id)
            if (imageSteps.getAsJsonObject("props").get("asset").isJsonNull) {
                imageButton.props.asset = ""
            }
            val jsonOriginal = JSONObject(final.toString())
            val propsJson = JsonUtils.getObject("props",jsonOriginal)
            val onClicksJsonObject = propsJson?.let { JsonUtils.getObject("onClicks",it) }
            val modsJson = onClicksJsonObject?.let { JsonUtils.getObject("vars",it)}
            val fn=onClicksJsonObject?.let { JsonUtils.getString("function",it)}
            val interactionViewArray = onClicksJsonObject?.let { JsonUtils.getObject("fwi",it)}

            Logger.log("InteractionViews", interactionViewArray.toString())
            val target: String? = onClicksJsonObject?.let { JsonUtils.getString("target",it)}
            val clickType=onClicksJsonObject?.let{JsonUtils.getInt("type",it)}
            // Same code-to-name table as the other builders. A missing type gives "UNKNOWN".
            val actionType =when(clickType){

                1->"NEXT_NUDGE"
                2-> "EXTERNAL_URL"
                3->"DEEP_LINK"
                4->"ROOT"
                5->"CLAIM"
                6->"CLOSE"
                7->"EVENT"
                8->"CB"
                9->"NOTHING"
                10->"STREAK_REPAIR"
                11->"SUBMIT_FORM"
                else -> {
                    "UNKNOWN"
                }

            }
           // Click handler, only set when onClicks is present
            val rawTarget=target?:""
            // The target is templated once here. The listener below reuses resolvedTarget on every
            // tap.
            val (updatedProps,pum1)=TemplateProcessor.renderTemplateDetailed(exp,rawTarget,selectedIndex,propArr,theme,font,palette)
             val resolvedTarget=updatedProps

            // Without onClicks the listener is null, and the image is rendered without a click
            // handler.
            val onClick: View.OnClickListener? = if (onClicksJsonObject != null) View.OnClickListener { view ->
                handleTargetClick(
                    actionType,
                    resolvedTarget,
                    final,
                    interactionViewArray,
                    exp,
                    selectedIndex,
                    propArr,
                    theme,
                    font,
                    palette,
                    fn,
                    modsJson,
                    lowerType,
                    box,
                    mods,
                    onClicksJsonObject,
                    actionList,
                    imageButton,
                    ind,
                    view
                )
            }

            else null

            // Repeats the onClicks test, so finalOnClick equals onClick.
            val finalOnClick = if (onClicksJsonObject == null) null else onClick

            if (asset != null) {
                imageButton.props.asset = asset
            }

            // The return value is used here: its entries are copied into a new HashMap inside the
            // Ref holder passed to ImageViewBuilder.
            val updatedImageProperties = ExperienceScaler.scaleImageProperties(
                imageButton.props,
                activity,
                gi
            )


            // Call the common rendering function
            CoroutineScope(Dispatchers.Main).launch {
                // ImageViewBuilder receives the scaled property map, the component, the parent and
                // the listener holder.
                ImageViewBuilder(Ref.ObjectRef<HashMap<String, Any?>>().also { it.element = HashMap(updatedImageProperties) }, activity,imageButton,fontSelector, Ref.ObjectRef<View.OnClickListener?>().also { it.element = finalOnClick },this@KinesysUiBuilder).build()
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilder("Image Ui "), "KINESYS")
        }
    }

    /**
     * TextInput builder. The parameters follow resolveSelectedState's order up to useSelection and
     * defaultState. label is the template id; sourceId, sourceName and sourceType become the
     * event's campaign name, display id and display name; state, drawConfig and extras feed the
     * templating. isForProgressBar selects the text scaling mode, and index is the cta_id passed
     * to onEvent.
     */
    fun renderText(
        parent: JsonObject,
        propsJson: JSONArray?,
        selection: JSONObject?,
        containerIndex: Int?,
        buttonCount: Int?,
        useSelection: Boolean,
        defaultState: Int,
        label: String,
        sourceId: String,
        sourceName: String,
        sourceType: String,
        state: JSONObject?,
        drawConfig: JSONObject?,
        extras: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        onEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        isForProgressBar: Boolean,
        index: Int
    ) {
        // Failures are logged with the "Text Ui " prefix built by StringBuilderUtils.
        try {
            // First value is the state number to merge ("pr_<n>"), second an optional replacement index
            val (stateNumber, selectedIndex) = resolveSelectedState(
                propsJson, selection, containerIndex, buttonCount, parent, defaultState, useSelection
            )
            // The index used for templating is containerIndex unless resolveSelectedState returned
            // one. For example, containerIndex 2 with a returned index 5 templates against entry
            // 5.
            var stateIndex = containerIndex
            if (selectedIndex != null) {
                stateIndex = selectedIndex
            }

            // State 1 keeps parent as it is; any other state n merges "pr_n".
            var templateJson = if (stateNumber != 1) {
                TemplateProcessor.mergeStateProps(parent, "pr_$stateNumber")
            } else {
                parent
            }
            templateJson = TemplateProcessor.templateProps(
                label, templateJson, stateIndex, propsJson, state, drawConfig, extras
            )

            // A fresh Gson with the TextProperties deserializer is built for each call.
            val component = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
                .fromJson(templateJson, TextComponent::class.java)
            // The id is recorded before the render is launched, so it is pending by the time the
            // renderer runs.
            enqueue(component.id)

            // The Gson tree is reparsed as org.json for the onClicks lookups.
            val props = JsonUtils.getObject("props", JSONObject(templateJson.toString()))

            val onClicks = props?.let {
                JsonUtils.getObject("onClicks", it)
            }
            val clickVars = onClicks?.let {
                JsonUtils.getObject("vars", it)
            }

            val getFunction = onClicks?.let {
                JsonUtils.getString("function", it)
            }

            val fwi = onClicks?.let {
                JsonUtils.getObject("fwi", it)
            }
            Logger.log("InteractionViews", "${fwi}")

            val typeInt = onClicks?.let {
                JsonUtils.getInt("type", it)
            }

            // Numeric click type to its action name
            val typeString = when (typeInt) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            // A missing onClicks or target yields the empty string before templating.
            var resolvedTarget = (onClicks?.let {
                JsonUtils.getString("target", it)
            } ?: "")
            val (renderedTarget, renderedTargetRef) = TemplateProcessor.renderTemplateDetailed(
                label,
                resolvedTarget,
                stateIndex,
                propsJson,
                state,
                drawConfig,
                extras
            )
            resolvedTarget = renderedTarget

            // The listener is created even without onClicks. handleTextClick then still sends the
            // click event but skips onEvent.
            val listenerRef = View.OnClickListener { view ->
                handleTextClick(
                    typeString,
                    resolvedTarget,
                    fwi,
                    label,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig,
                    extras,
                    this@KinesysUiBuilder,
                    getFunction,
                    clickVars,
                    templateJson,
                    sourceId,
                    sourceName,
                    sourceType,
                    onClicks,
                    onEvent,
                    component,
                    index,
                    view
                )
            }

            // Scale TextProperties
            ExperienceScaler.scaleTextProperties(
                component.props,
                context,
                isForProgressBar
            )

            // TextComponentRenderer gets the raw onClicks object together with the listener.
            CoroutineScope(Dispatchers.Main).launch {
                TextComponentRenderer(
                    context,
                    component,
                    container,
                    this@KinesysUiBuilder,
                    onClicks,
                    listenerRef
                ).render()
            }

        } catch (e: Exception) {
            // If the failure happened after enqueue, the id stays pending.
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Text Ui "),
                "KINESYS"
            )
        }
    }

    /**
     * ProgressBar builder. The state, template and parse steps are the same as in renderText, but
     * the props are read as ContainerProperties and scaled as container properties.
     * ProgressBarRenderer receives the label, the chosen index, the state array and the two
     * template sources instead of a click listener.
     */
    fun renderProgressBar(
        parent: JsonObject,
        propsJson: JSONArray?,
        selection: JSONObject?,
        containerIndex: Int?,
        buttonCount: Int?,
        useSelection: Boolean,
        defaultState: Int,
        label: String,
        sourceId: String,
        sourceName: String,
        sourceType: String,
        state: JSONObject?,
        drawConfig: JSONObject?,
        extras: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        onEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        isForProgressBar: Boolean,
        index: Int
    ) {
        try {
            // Same argument order and tie-breaking as renderText.
            val (stateNumber, selectedIndex) = resolveSelectedState(
                propsJson, selection, containerIndex, buttonCount, parent, defaultState, useSelection
            )
            var stateIndex = containerIndex
            if (selectedIndex != null) {
                stateIndex = selectedIndex
            }
            Logger.log("Progressbar", "Progressbar added")

            var templateJson = if (stateNumber != 1) {
                TemplateProcessor.mergeStateProps(parent, "pr_$stateNumber")
            } else {
                parent
            }
            templateJson = TemplateProcessor.templateProps(
                label, templateJson, stateIndex, propsJson, state, drawConfig, extras
            )

            // The ContainerProperties deserializer reads the bar's colours, counts and sizes into
            // component.props.
            val component = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(templateJson, ContainerComponent::class.java)
            enqueue(component.id)

            val props = JsonUtils.getObject("props", JSONObject(templateJson.toString()))

            val onClicks = props?.let {
                JsonUtils.getObject("onClicks", it)
            }
            val clickVars = onClicks?.let {
                JsonUtils.getObject("vars", it)
            }
            var getFunction = onClicks?.let {
                JsonUtils.getString("function", it)
            }

            val fwi = onClicks?.let {
                JsonUtils.getObject("fwi", it)
            }
            Logger.log("InteractionViews", "${fwi}")

            val type = onClicks?.let {
                JsonUtils.getInt("type", it)
            }
            val typeString = when (type) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            var resolvedTarget = (onClicks?.let {
                JsonUtils.getString("target", it)
            } ?: "")
            val (renderedTarget, renderedTargetRef) = TemplateProcessor.renderTemplateDetailed(
                label,
                resolvedTarget,
                stateIndex,
                propsJson,
                state,
                drawConfig,
                extras
            )
            resolvedTarget = renderedTarget

            val listenerRef = View.OnClickListener { view ->
                handleContainerClick(
                    typeString,
                    resolvedTarget,
                    fwi,
                    label,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig,
                    extras,
                    this@KinesysUiBuilder,
                    getFunction,
                    clickVars,
                    templateJson,
                    sourceId,
                    sourceName,
                    sourceType,
                    onClicks,
                    onEvent,
                    component,
                    index,
                    view
                )
            }

            // isForProgressBar is passed on as the container scaling flag.
            ExperienceScaler.scaleContainerProperties(
                component.props,
                context,
                isForProgressBar
            )

            // The chosen index travels in a Ref holder; the renderer also receives label,
            // propsJson, state and drawConfig.
            CoroutineScope(Dispatchers.Main).launch {
                ProgressBarRenderer(
                    context,
                    component,
                    this@KinesysUiBuilder,
                    container,
                    label,
                    Ref.ObjectRef<Int?>().also { it.element = stateIndex },
                    propsJson,
                    state,
                    drawConfig
                ).render()
            }

        } catch (e: Exception) {
            // Failures are logged with the "Progress Bar " prefix.
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Progress Bar "),
                "KINESYS"
            )
        }
    }

    /**
     * RiveWidget builder. The state, merge and templating steps are the same as in renderText. The
     * asset is templated without extras, the component is parsed as an ImageComponent, and
     * ImageRenderCoroutine draws it with a listener only when onClicks exists.
     */
    fun renderImage(
        parent: JsonObject,
        propsJson: JSONArray?,
        selection: JSONObject?,
        containerIndex: Int?,
        buttonCount: Int?,
        useSelection: Boolean,
        defaultState: Int,
        label: String,
        sourceId: String,
        sourceName: String,
        sourceType: String,
        state: JSONObject?,
        drawConfig: JSONObject?,
        extras: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        onEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        isForProgressBar: Boolean,
        index: Int
    ) {
        try {
            // Same argument order and tie-breaking as renderText.
            val (stateNumber, selectedIndex) = resolveSelectedState(
                propsJson, selection, containerIndex, buttonCount, parent, defaultState, useSelection
            )
            var stateIndex = containerIndex
            if (selectedIndex != null) {
                stateIndex = selectedIndex
            }
            Logger.log("Image", "Image added $stateNumber")

            // State 1 keeps parent; state n merges "pr_n".
            var templateJson = if (stateNumber != 1) {
                TemplateProcessor.mergeStateProps(parent, "pr_$stateNumber")
            } else {
                parent
            }
            templateJson = TemplateProcessor.templateProps(
                label, templateJson, stateIndex, propsJson, state, drawConfig, extras
            )

            // Resolve template placeholders in the image asset, if one is present
            val (resolvedAsset, resolvedAssetRef) = templateJson.getAsJsonObject("props")?.get("asset")?.let {
                // The asset is rendered with the six-argument form, without extras. A missing
                // props object or asset gives ("", "").
                TemplateProcessor.renderTemplateDetailed(
                    label,
                    it.asString,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig
                )
            } ?: Pair("", "")

            val gson = GsonBuilder().registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()
            // The component is parsed from the templated tree, so its asset still holds the
            // unrendered template until it is overwritten below.
            val component = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create().fromJson(templateJson, ImageComponent::class.java)
            enqueue(component.id)

            if (parent.getAsJsonObject("props").get("asset").isJsonNull) {
                component.props.asset = ""
            }

            // Reparsed as org.json for the onClicks lookups.
            val props = JsonUtils.getObject("props", JSONObject(templateJson.toString()))

            val onClicks = props?.let {
                JsonUtils.getObject("onClicks", it)
            }
            val clickVars = onClicks?.let {
                JsonUtils.getObject("vars", it)
            }

            val getFunction = onClicks?.let {
                JsonUtils.getString("function", it)
            }

            val fwi = onClicks?.let {
                JsonUtils.getObject("fwi", it)
            }
            Logger.log("InteractionViews", "${fwi}")

            val typeInt = onClicks?.let {
                JsonUtils.getInt("type", it)
            }

            val typeString = when (typeInt) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            var resolvedTarget = (onClicks?.let {
                JsonUtils.getString("target", it)
            } ?: "")
            val (renderedTarget, renderedTargetRef) = TemplateProcessor.renderTemplateDetailed(
                label,
                resolvedTarget,
                stateIndex,
                propsJson,
                state,
                drawConfig,
                extras
            )
            resolvedTarget = renderedTarget

            // Set up click listener; images without onClicks get none
            var listenerRef: View.OnClickListener? = View.OnClickListener { view ->
                handleImageClick(
                    typeString,
                    resolvedTarget,
                    fwi,
                    label,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig,
                    extras,
                    this@KinesysUiBuilder,
                    getFunction,
                    clickVars,
                    templateJson,
                    sourceId,
                    sourceName,
                    sourceType,
                    onClicks,
                    onEvent,
                    component,
                    index,
                    view
                )
            }
            // Clearing the listener after construction leaves an image without onClicks with no
            // click handler.
            if (onClicks == null) {
                listenerRef = null
            }

            // The fallback pair makes this an empty string when there was no asset.
            if (resolvedAsset != null) {
                component.props.asset = resolvedAsset
            }

            // isForProgressBar is passed on as the image scaling flag.
            ExperienceScaler.scaleImageProperties(
                component.props,
                context,
                isForProgressBar
            )

            CoroutineScope(Dispatchers.Main).launch {
                // The listener is handed over in a nullable Ref holder, because it may be null.
                ImageRenderCoroutine(context, component, container, Ref.ObjectRef<View.OnClickListener?>().also { it.element = listenerRef }, this@KinesysUiBuilder).render()
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Image Ui "),
                "KINESYS"
            )
        }
    }

    /**
     * Share-button builder. It parses the widget as an ImageComponent, templates the asset and
     * shareText, and attaches a listener that reports the tap and opens the system share chooser.
     * The parameters follow resolveSelectedState's order up to ifNewIndex and defaultState;
     * screenWidth is the cta_id handed to handleShareClick.
     */
    fun buildShareUi(
        elementO: JsonObject,
        states: JSONArray?,
        parentJson: JSONObject?,
        defaultIndex: Int?,
        indexInput: Int?,
        ifNewIndex: Boolean,
        defaultState: Int,
        currentViewTag: String,
        previousViewId: String,
        parentViewId: String,
        viewChainPrefix: String,
        templateParentJson: JSONObject?,
        inputs: JSONObject?,
        flattenedMap: HashMap<String, String>,
        context: Context,
        mainLayout: ViewGroup,
        triggerCb: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        isSecondNudge: Boolean,
        screenWidth: Int
    ) {
        try{
            // theIndexToUseFromNow is the state number; newIndex, when present, replaces
            // defaultIndex for templating.
            val (theIndexToUseFromNow, newIndex) = resolveSelectedState(
                states, parentJson, defaultIndex, indexInput, elementO, defaultState, ifNewIndex
            )
            var indexToUse: Int? = defaultIndex
            if (newIndex != null) {
                indexToUse = newIndex
            }
            var element = JsonObject()
            // State 1 keeps elementO; any other state merges "pr_<state>".
            if(theIndexToUseFromNow==1){
                element=elementO
            }else{
                element = mergeStateProps(
                    elementO,
                    "pr_${theIndexToUseFromNow}"
                // Note this is String Property Name
                )
            }
            Log.d("SHB SHARE JSON",element.toString())
            // Templating uses currentViewTag as the template id and flattenedMap as the last
            // source.
            val templatedJson = templateProps(
                currentViewTag,
                element,
                indexToUse,
                states,
                templateParentJson,
                inputs,
                flattenedMap
            )
            element = templatedJson
            val props = element.getAsJsonObject("props")
            val assetField = props?.get("asset")
            val assetTemplate = assetField?.asString
            // Without an asset the pair is ("", ""), so the asset below becomes an empty string.
            val (rendered, dummyRendered) =  if (assetTemplate != null) {
                renderTemplateDetailed(
                    currentViewTag, assetTemplate, indexToUse,
                    states, templateParentJson,
                    inputs
                )
            } else {
                Pair("", "")
            }

            // The ImageProperties deserializer also reads shareText into the props.
            val gson = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()
            val shareComp = gson.fromJson(element, ImageComponent::class.java)

           enqueue(shareComp.id)

            if (elementO.getAsJsonObject("props").get("asset").isJsonNull)
            {
                shareComp.props.asset = ""
            }

            // Render share text
            val shareTextProps = element.getAsJsonObject("props")
            val shareTextField = shareTextProps?.get("shareText")
            val shareTextTemplate = shareTextField?.asString
            // shareText is templated with the six-argument form, without flattenedMap. Without
            // shareText, the share intent carries an empty string.
            val (shareRendered, shareDummy) = if (shareTextTemplate != null) {
                renderTemplateDetailed(
                    currentViewTag, shareTextTemplate, indexToUse,
                    states, templateParentJson,
                    inputs
                )
            } else {
                Pair("", "")
            }

            // Overwrites the parsed, unrendered shareText with the rendered one before the
            // listener can read it.
            shareComp.props.shareText = shareRendered

            // Reparsed as org.json for the onClicks lookups.
            val propsF = getObject("props", JSONObject(element.toString()))
            val onClicks = if (propsF != null) getObject("onClicks", propsF) else null
            // Load static variables from onClicks
            val functionOnClicks = if (onClicks != null) getObject("vars", onClicks) else null
            val funt = if (onClicks != null) getString("function", onClicks) else null
            val fwiJson = if (onClicks != null) getObject("fwi", onClicks) else null
            Logger.log("InteractionViews",fwiJson.toString())
            val type = if (onClicks != null) getInt("type", onClicks) else null
            val typeName = when (type) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            // A missing onClicks or target gives the empty string, which is then templated.
            var target =if (onClicks != null) getString("target", onClicks) ?: "" else ""
            var (targetFlattened, tt) = renderTemplateDetailed(currentViewTag, target, indexToUse, states, templateParentJson, inputs, flattenedMap)
            target = targetFlattened
            Logger.log("Share","Share added")
            // The listener passes fwiJson as the interaction and functionOnClicks as the variables
            // to store.
            val clickAction = View.OnClickListener {
                handleShareClick(typeName, target, element, fwiJson, currentViewTag, indexToUse, states, templateParentJson, inputs, flattenedMap, funt, functionOnClicks, previousViewId, parentViewId, viewChainPrefix,  onClicks, triggerCb, shareComp, screenWidth, context, it)
            }
            if (rendered != null) {
                shareComp.props.asset=rendered
            }
                ExperienceScaler.scaleImageProperties(shareComp.props, context, isSecondNudge)
            CoroutineScope(Dispatchers.Main).launch {
                // ImageRenderJob is invoked directly, with the launched coroutine's scope as its
                // argument.
                ImageRenderJob(context, shareComp, mainLayout, Ref.ObjectRef<View.OnClickListener>().also { it.element = clickAction }, this@KinesysUiBuilder).invoke(this)
            }
        } catch (e: Exception) {
            // Failures are logged with the "Share Ui " prefix.
            ExceptionLogger.logException(e, StringBuilder().append("Share Ui "), "KINESYS")
        }
    }

    /**
     * Swipe builder. It parses the widget as a TextComponent and renders it with SwipeRenderJob.
     * Its listener calls handleSwipeClick, which invokes triggerCb on every tap, with or without
     * an onClicks block. The parameters follow the same order as buildShareUi.
     */
    fun buildSwipeUi(
        elementO: JsonObject,
        states: JSONArray?,
        parentJson: JSONObject?,
        defaultIndex: Int?,
        indexInput: Int?,
        ifNewIndex: Boolean,
        defaultState: Int,
        currentViewTag: String,
        previousViewId: String,
        parentViewId: String,
        viewChainPrefix: String,
        templateParentJson: JSONObject?,
        inputs: JSONObject?,
        flattenedMap: HashMap<String, String>,
        context: Context,
        mainLayout: ViewGroup,
        triggerCb: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        isSecondNudge: Boolean,
        screenWidth: Int
    )
    {
        try {
            // The returned pair is the state number and an optional index that replaces
            // defaultIndex.
            val (theIndexToUseFromNow, newIndex) = resolveSelectedState(
                states,
                parentJson,
                defaultIndex,
                indexInput,
                elementO,
                defaultState,
                ifNewIndex
            )
            var indexToUse: Int? = defaultIndex
            if (newIndex != null) {
                indexToUse = newIndex
            }
            var element = elementO
            // State 1 keeps elementO; any other state merges "pr_<state>".
            if (theIndexToUseFromNow != 1) {
                element = mergeStateProps(
                    elementO,
                    "pr_${theIndexToUseFromNow}"  // Note this is String Property Name
                )
            }
            val templatedJson = templateProps(
                currentViewTag,
                element,
                indexToUse,
                states,
                templateParentJson,
                inputs,
                flattenedMap
            )
            element = templatedJson
            val gson = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
            // The TextProperties deserializer reads the swipe's text props.
            val textComp = gson.fromJson(element, TextComponent::class.java)
            // The id is recorded before the listener and the render job are built.
            enqueue(textComp.id)
            val propsF = getObject("props", JSONObject(element.toString()))
            val onClicks = if (propsF != null) getObject("onClicks", propsF) else null
            val functionOnClicks = if (onClicks != null) getObject("vars", onClicks) else null
            val funt = if (onClicks != null) getString("function", onClicks) else null
            val fwiJson = if (onClicks != null) getObject("fwi", onClicks) else null
            Logger.log("InteractionViews",fwiJson.toString())
            val type = if (onClicks != null) getInt("type", onClicks) else null
            val typeName = when (type) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            // A missing onClicks or target gives the empty string, which is then templated.
            var target = if (onClicks != null) getString("target", onClicks) ?: "" else ""
            var (targetFlattened, tt) = renderTemplateDetailed(
                currentViewTag,
                target,
                indexToUse,
                states,
                templateParentJson,
                inputs,
                flattenedMap
            )
            target = targetFlattened
            // `this` inside the lambda is the builder, which handleSwipeClick uses to read
            // container and both config objects.
            val clickAction = View.OnClickListener {
                handleSwipeClick(
                    fwiJson,
                    currentViewTag,
                    indexToUse,
                    states,
                    templateParentJson,
                    inputs,
                    flattenedMap,
                    typeName,
                    this,
                    funt,
                    functionOnClicks,
                    target,
                    element,
                    previousViewId,
                    parentViewId,
                    viewChainPrefix,
                    triggerCb,
                    textComp,
                    screenWidth,
                    it
                )
            }
            Logger.log("Swipe","Swipe added")
            Logger.log("beforeScaling", textComp.props.toString())
            // The before and after logs around this call record the props as they stand on each
            // side of scaling.
            ExperienceScaler.scaleTextProperties(textComp.props, context,isSecondNudge)
            Logger.log("AfterScaling", textComp.props.toString())
            // Launched on the main dispatcher; the job receives the listener, the parent, this
            // builder and the component.
            CoroutineScope(Dispatchers.Main).launch {
                // The swipe job receives the raw onClicks object as well as the prepared listener.
                SwipeRenderJob(context, clickAction, mainLayout, this@KinesysUiBuilder, textComp, onClicks).invoke(this)
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilder().append("Swipe Ui "), "KINESYS")
        }
    }

    /**
     * Text builder. It resolves the state, merges and templates, parses a TextComponent, and
     * renders it through TextRenderJob with a listener that calls handleTextClick. Parameters
     * follow the order of buildShareUi; screenWidth is the cta_id handed to the click callback.
     */
    fun buildTextUi(
        elementO: JsonObject,
        states: JSONArray?,
        parentJson: JSONObject?,
        defaultIndex: Int?,
        indexInput: Int?,
        ifNewIndex: Boolean,
        defaultState: Int,
        currentViewTag: String,
        previousViewId: String,
        parentViewId: String,
        viewChainPrefix: String,
        templateParentJson: JSONObject?,
        inputs: JSONObject?,
        flattenedMap: HashMap<String, String>,
        context: Context,
        mainLayout: ViewGroup,
        triggerCb: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        isSecondNudge: Boolean,
        screenWidth: Int
    ) {
        try {
            // Same argument order as buildShareUi; a returned index replaces defaultIndex.
            val (theIndexToUseFromNow, newIndex) = resolveSelectedState(
                states, parentJson, defaultIndex, indexInput, elementO, defaultState, ifNewIndex
            )
            var indexToUse: Int? = defaultIndex
            if (newIndex != null) {
                indexToUse = newIndex
            }
            var element = elementO
            if(theIndexToUseFromNow!=1){
                element = mergeStateProps(
                    elementO,
                    "pr_${theIndexToUseFromNow}"
                    // Note this is String Property Name
                )
            }
            val templatedJson = templateProps(
                currentViewTag,
                element,
                indexToUse,
                states,
                templateParentJson,
                inputs,
                flattenedMap
            )
            element = templatedJson
            // Render text
            val gson = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
            // The parse uses the templated tree, so the text holds resolved placeholders.
            val textComp = gson.fromJson(element, TextComponent::class.java)

            enqueue(textComp.id)
            val propsF = getObject("props", JSONObject(element.toString()))
            val onClicks = if (propsF != null) getObject("onClicks", propsF) else null
            val functionOnClicks = if (onClicks != null) getObject("vars", onClicks) else null
            val funt = if (onClicks != null) getString("function", onClicks) else null
            val fwiJson = if (onClicks != null) getObject("fwi", onClicks) else null
            Logger.log("InteractionViews",fwiJson.toString())
            val type = if (onClicks != null) getInt("type", onClicks) else null
            val typeName = when (type) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            // A missing onClicks or target gives the empty string, which is then templated.
            var target =if (onClicks != null) getString("target", onClicks) ?: "" else ""
            var (targetFlattened, tt) =renderTemplateDetailed(currentViewTag, target, indexToUse, states, templateParentJson, inputs, flattenedMap)
            target = targetFlattened

            // handleTextClick receives fwiJson as its globalVars and the vars object as
            // serviceData, so fwi goes to applyInteraction and vars go to storeVariables.
            val clickAction = View.OnClickListener {
                handleTextClick( typeName, target, fwiJson, currentViewTag, indexToUse, states, templateParentJson, inputs, flattenedMap,this, funt, functionOnClicks, element,previousViewId, parentViewId, viewChainPrefix,onClicks, triggerCb,textComp, screenWidth,it)
            }
            // isSecondNudge selects the text scaling mode.
            ExperienceScaler.scaleTextProperties(textComp.props, context, isSecondNudge)
            CoroutineScope(Dispatchers.Main).launch {
                // TextRenderJob receives the raw onClicks object as well as the listener.
                TextRenderJob(
                    context,
                    clickAction,
                    mainLayout,
                    this@KinesysUiBuilder,
                    textComp,
                    onClicks
                ).invoke(this)
            }

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilder().append("Text Ui "), "KINESYS")
        }
    }

    /**
     * Grid-item builder. It resolves the state, merges and templates once, parses a
     * ContainerComponent, and launches ListItemViewBuilder with every handler. A listener exists
     * only when onClicks is present, and it calls dispatchContainerClickWithHandler. itemCount
     * comes from buildWidgets' itemIndex, and maxItems from parentIndex.
     */
    fun addListItem(
        itemJson: JsonObject,
        answers: JSONArray?,
        state: JSONObject?,
        index: Int?,
        selected: Int?,
        interactive: Boolean,
        position: Int,
        templateId: String,
        onClickKey: String,
        onClickValue: String,
        extraKey: String,
        globalVars: JSONObject?,
        customData: JSONObject?,
        variableMap: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        textHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        imageHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        timerHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        containerHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        shareHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        targetHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        copyHandler: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onComplete: (() -> Unit), maxItems: Int?, scaled: Boolean, depthLevel: Int, isLast:Boolean,
        transitionJson: JSONObject?, animJson: JSONObject?, itemCount: Int?) {
        try {

            Logger.log("GridItem", "ListItem added1 $index")
            // answers is the state array, state the subtask map, position the fixed state and
            // interactive the flag that selects it.
            val (stateVal, selectedIndex) = resolveSelectedState(
                answers, state, index, selected, itemJson,position, interactive
            )
            // Example: index 4 with no returned index templates against entry 4, while a returned
            // 7 templates against entry 7.
            val chosenIndex = selectedIndex ?: index
            // The state key, such as "pr_3", is only used when the state is not 1.
            val stateKey = "pr_$stateVal"

            // 1) Choose base props (default or state-specific)
            val baseProps0 = if (stateVal != 1) {
                TemplateProcessor.mergeStateProps(itemJson, stateKey)
            } else itemJson

            // 2) Render all dynamic placeholders ONCE
            val baseProps = TemplateProcessor.templateProps(
                templateId,
                baseProps0, chosenIndex, answers, globalVars, customData, variableMap
            )

            // 3) Deserialize once to ContainerComponent
            val container0 = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson<ContainerComponent>(baseProps, ContainerComponent::class.java)
            // The id is recorded before the listener and the render are prepared.
            enqueue(container0.id)

            val props = JsonUtils.getObject("props", JSONObject(baseProps.toString()))
            val onClicks = props?.let { JsonUtils.getObject("onClicks", it) }
            val vars = onClicks?.let { JsonUtils.getObject("vars", it) }
            val functionName = onClicks?.let { JsonUtils.getString("function", it) }
            val fwi = onClicks?.let { JsonUtils.getObject("fwi", it) }
            Logger.log("InteractionViews", fwi.toString())
            val clickType = onClicks?.let { JsonUtils.getInt("type", it) }
            val actionType = when (clickType) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            // A missing onClicks or target gives the empty string, which is then templated.
            val target0 = onClicks?.let { JsonUtils.getString("target", it) } ?: ""
            val (target, extraKeyValue) = TemplateProcessor.renderTemplateDetailed(
                templateId,
                target0,
                chosenIndex,
                answers,
                globalVars,
                customData,
                variableMap
            )

            // Only items with onClicks get a listener. It hands the target, index, function and
            // props over in Ref holders that the dispatcher reads when the tap happens.
            val clickHandler = if (onClicks != null) View.OnClickListener { view ->
                dispatchContainerClickWithHandler(
                    actionType,
                    ref<String>(target),
                    vars,
                    templateId,
                    ref<Int?>(chosenIndex),
                    answers,
                    globalVars,
                    customData,
                    variableMap,
                    ref<String?>(functionName),
                    fwi,
                    this,
                    ref<JsonObject>(baseProps),
                    onClickKey,
                    onClickValue,
                    extraKey,
                    onClicks,
                    containerHandler,
                    container0,
                    depthLevel,
                    view
                )
            } else null

            // 6) Scale once
            ExperienceScaler.scaleContainerProperties(container0.props, context, scaled)

            // ListItemViewBuilder receives the position, parent, component, item count, maximum,
            // all seven handlers, the listener holder and the chosen index.
            CoroutineScope(Dispatchers.Main).launch {
                ListItemViewBuilder(
                    position,
                    context,
                    container,
                    this@KinesysUiBuilder,
                    container0,
                    itemCount,
                    maxItems,
                    variableMap,
                    onComplete,
                    textHandler,
                    imageHandler,
                    timerHandler,
                    containerHandler,
                    shareHandler,
                    targetHandler,
                    copyHandler,
                    ref(clickHandler),
                    ref(chosenIndex),
                    transitionJson,
                    animJson,
                    customData,
                    globalVars,
                    isLast,
                    scaled,
                    interactive
                ).build()
            }
        } catch (e: Exception) {
            // Failures are logged with the "Listitem Ui " prefix.
            ExceptionLogger.logException(e,  StringBuilderUtils.createBuilder("Listitem Ui "), "KINESYS")

        }
    }

    /**
     * Scroll-container builder. Its steps match addListItem, but onCtaTap handles the tap and
     * ScrollContainerRenderer draws the container.
     */
    fun addScrollContainer(
        itemJson: JsonObject,
        answers: JSONArray?,
        state: JSONObject?,
        index: Int?,
        selected: Int?,
        interactive: Boolean,
        position: Int,
        templateId: String,
        onClickKey: String,
        onClickValue: String,
        extraKey: String,
        globalVars: JSONObject?,
        customData: JSONObject?,
        variableMap: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        textHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        imageHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        timerHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        containerHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        shareHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        targetHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        copyHandler: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onComplete: (() -> Unit),
        maxItems: Int?, scaled: Boolean, depthLevel: Int, isLast:Boolean,
        transitionJson: JSONObject?, animJson: JSONObject?, itemCount: Int?) {
        try {
            // Same argument order as addListItem.
            val (stateVal, selectedIndex) = resolveSelectedState(
                answers, state, index, selected, itemJson,position, interactive
            )
            // A returned index wins; otherwise index is used for templating.
            val chosenIndex = selectedIndex ?: index
            val stateKey = "pr_$stateVal"

            // 1) Choose base props (default or state-specific)
            val baseProps0 = if (stateVal != 1) {
                TemplateProcessor.mergeStateProps(itemJson, stateKey)
            } else itemJson

            // 2) Render all dynamic placeholders ONCE
            val baseProps = TemplateProcessor.templateProps(
                templateId,
                baseProps0, chosenIndex, answers, globalVars, customData, variableMap
            )

            // 3) Deserialize once to ContainerComponent
            val container0 = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson<ContainerComponent>(baseProps, ContainerComponent::class.java)
            enqueue(container0.id)

            val props = JsonUtils.getObject("props", JSONObject(baseProps.toString()))
            val onClicks = props?.let { JsonUtils.getObject("onClicks", it) }
            val vars = onClicks?.let { JsonUtils.getObject("vars", it) }
            val functionName = onClicks?.let { JsonUtils.getString("function", it) }
            val fwi = onClicks?.let { JsonUtils.getObject("fwi", it) }
            Logger.log("InteractionViews", fwi.toString())
            val clickType = onClicks?.let { JsonUtils.getInt("type", it) }
            val actionType = when (clickType) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            val target0 = onClicks?.let { JsonUtils.getString("target", it) } ?: ""
            val (target, extraKeyValue) = TemplateProcessor.renderTemplateDetailed(
                templateId,
                target0,
                chosenIndex,
                answers,
                globalVars,
                customData,
                variableMap
            )

            // Only scroll containers with onClicks get a listener. The Ref holders are read when
            // the tap happens.
            val clickHandler = if (onClicks != null) View.OnClickListener { view ->
                onCtaTap(
                    actionType,
                    ref<String>(target),
                    vars,
                    templateId,
                    ref<Int?>(chosenIndex),
                    answers,
                    globalVars,
                    customData,
                    variableMap,
                    ref(functionName),
                    fwi,
                    this,
                    ref<JsonObject>(baseProps),
                    onClickKey,
                    onClickValue,
                    extraKey,
                    onClicks,
                    containerHandler,
                    container0,
                    depthLevel,
                    view
                )
            } else null

            // 6) Scale once
            Logger.log("Scroll", "Scroll added")
            // scaled selects the container scaling mode.
            ExperienceScaler.scaleContainerProperties(container0.props, context, scaled)

            CoroutineScope(Dispatchers.Main).launch {
                // ScrollContainerRenderer gets the component, parent, listener holder, chosen
                // index, item count, maximum and all seven handlers.
                ScrollContainerRenderer(
                    context,
                    container0,
                    container,
                    ref(clickHandler),
                    isLast,
                    this@KinesysUiBuilder,
                    scaled,
                    variableMap,
                    ref(chosenIndex),
                    itemCount,
                    transitionJson,
                    animJson,
                    customData,
                    onComplete,
                    globalVars,
                    textHandler,
                    imageHandler,
                    timerHandler,
                    containerHandler,
                    shareHandler,
                    targetHandler,
                    copyHandler,
                    maxItems,
                    interactive,
                    position
                ).render()
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e,  StringBuilderUtils.createBuilder("ScrollContainer Ui "), "KINESYS")

        }
    }

    /**
     * Builds a Select component based on the provided JSON object and properties.

     * @param jsonObj JSON object containing component configuration.
     * @param sdata JSON array representing user data.
     * @param subtasks JSON object representing subtask data.
     * @param index Current position index.
     * @param randomIndex Subtask index used to resolve the component state.
     * @param isEditable When true, [defaultState] is used instead of the state resolved from subtask data.
     * @param defaultState State given by the caller.
     * @param id Unique component identifier.
     * @param nudgeId Passed on to the click action.
     * @param experienceId Passed on to the click action.
     * @param type Passed on to the click action.
     * @param style JSON object used when rendering templates.
     * @param ui_args Experience arguments JSON object.
     * @param urlKeyMap Map of URL keys and values.
     * @param context Android application context.
     * @param v Parent view group for UI components.
     * @param onDismiss Function to dismiss the experience.
     * @param isTemplate Flag indicating if the component is a template.
     * @param tagStyle Tag-specific styling JSON object.
     * @param tagTagProps Tag properties JSON object.
     */
    fun buildSelect(
        jsonObj: JsonObject,
        sdata: JSONArray?,
        subtasks: JSONObject?,
        index: Int?,
        randomIndex: Int?,
        isEditable: Boolean,
        defaultState: Int,
        id: String,
        nudgeId: String,
        experienceId: String,
        type: String,
        style: JSONObject?,
        ui_args: JSONObject?,
        urlKeyMap: HashMap<String, String>,
        context: Context,
        v: ViewGroup,
        addEvent: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        addVar: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        linkId: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        setTextFocus: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        populateCheckOut: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        toggleCard: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        submitJson: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onDismiss: () -> Unit,
        containerNudget: Int?,
        isTemplate: Boolean,
        bpIndex: Int,
        Nudge: Boolean,
        tagStyle: JSONObject?,
        tagTagProps: JSONObject?,
        containerCardIndex: Int?
    ) {
        try {

            val startTime = System.currentTimeMillis()

            // state is the resolved state number; cindex, when present, replaces index as the
            // templating index.
            val (state,cindex) = resolveSelectedState(
                sdata,
                subtasks,
                index,
                randomIndex,
                jsonObj,
                defaultState,
                isEditable
            )

            // findex is a Ref holder because SelectClickAction and ContainerRenderer share it
            // below. It holds index unless resolveSelectedState returned one.
            val findex = Ref.ObjectRef<Int?>()
            findex.element = index
            if(cindex != null){
                findex.element = cindex
            }

            // compVars is the unmerged widget JSON; the merge below reads from it.
            val compVars = jsonObj


            val renderedJson = Ref.ObjectRef<JsonObject>()
            // State 1 keeps the JSON as written; state n merges "pr_n".
            if (state != 1) {
                val childIdState = "pr_$state"
                renderedJson.element = TemplateProcessor.mergeStateProps(compVars, childIdState)

            } else {
                renderedJson.element =compVars

            }



            // id serves as the template id here and for each rebuilt item.
            renderedJson.element = TemplateProcessor.templateProps(
                id, renderedJson.element, findex.element, sdata, style, ui_args, urlKeyMap
            )


            Logger.debug("Select", "Select added JSON ${renderedJson.element}")



            // The items rewrite below works on this props object, so the changes land in
            // renderedJson.
            val renderedProps = renderedJson.element.getAsJsonObject("props")

            // The first entry of props.items serves as the row template when items are rebuilt.
            val dataSource = renderedProps?.getAsJsonArray("items")?.get(0)

            // Rebuild the items only when the first item is a JSON object
            if (dataSource != null && dataSource.isJsonObject) {
                // Check dataSource from props
                val dataSourceKey = renderedJson.element.getAsJsonObject("props")?.get("dataSource")?.asString

                // A missing dataSource keeps items as written. "tasks" builds one item per sdata
                // entry, "static" keeps the items, and any other key is rendered as a template
                // whose first result, if a non-empty JSONArray, decides how many items are built.
                if (dataSourceKey != null) {
                when (dataSourceKey) {
                    "tasks" -> {


                        // Extract the templates from the first item's label and value
                        // and render both for every sdata entry
                        val newItems = JsonArray()
                        // An empty or missing sdata leaves newItems empty, so the select is
                        // written back with no items at all.
                        if (sdata != null && sdata.length() > 0) {
                            val firstItem = dataSource.asJsonObject
                            val labelTemplate = firstItem.get("label")?.asString
                            val valueTemplate = firstItem.get("value")?.asString
                            Logger.debug("FirstItem", "Label: $labelTemplate, Value: $valueTemplate")

                            // Example: with three sdata entries, the loop runs for i = 0, 1 and 2,
                            // and the select ends up with three items.
                            for (i in 0 until sdata.length()) {
                                // Rendering with index i binds the label template to the i-th
                                // sdata entry.
                                val labelPair = TemplateProcessor.renderTemplateDetailed(
                                    id,
                                    labelTemplate ?: "",
                                    i,
                                    sdata,
                                    style,
                                    ui_args,
                                    urlKeyMap
                                )


                                val renderedLabel=labelPair.first;




                                val valuePair = TemplateProcessor.renderTemplateDetailed(
                                    id,
                                    valueTemplate ?: "",
                                    i,
                                    sdata,
                                    style,
                                    ui_args,
                                    urlKeyMap
                                )

                                val renderedValue = valuePair.first;

                                // Each new item holds only "label" and "value"; other keys of the
                                // template item are not copied.
                                val newItem = JsonObject().apply {
                                    addProperty("label", renderedLabel)
                                    addProperty("value", renderedValue)
                                }
                                newItems.add(newItem)
                            }
                        }

                        // Update props.items in renderedJson
                        renderedJson.element.getAsJsonObject("props")?.add("items", newItems)
                    }
                    "static" -> {

                        // Keep the original items

                    }
                    else -> {


                        // Resolve the data source and build the items when it yields a JSON array
                        Logger.debug("Select", "API Data Source")

                        val newItems = JsonArray()

                        // renderTemplate takes only the id, the key and urlKeyMap. Its first
                        // result is tested as a JSONArray below.
                        val apiPair = TemplateProcessor.renderTemplate(
                            id,
                            dataSourceKey,
                            urlKeyMap
                        )
                        val apiDataJson = apiPair.first;
                        val apiResponse = apiPair.second




                        // Any other result type, or an empty array, leaves newItems empty, and the
                        // items are cleared.
                        val apiDataJsonArray = apiDataJson as? JSONArray
                        if (apiDataJsonArray != null && apiDataJsonArray.length() > 0) {
                            Logger.debug("Select", "API Data Source " + apiDataJsonArray)
                            val firstItem = dataSource.asJsonObject
                            val labelTemplate = firstItem.get("label")?.asString
                            val valueTemplate = firstItem.get("value")?.asString
                            Logger.debug("FirstItem", "Label: $labelTemplate, Value: $valueTemplate")


                            // One item per element of the returned array.
                            for (i in 0 until apiDataJsonArray.length()) {

                                val labelPair = TemplateProcessor.renderTemplateDetailed(
                                    id,
                                    labelTemplate ?: "",
                                    i,
                                    sdata,
                                    style,
                                    ui_args,
                                    urlKeyMap
                                )

                                val renderedLabel=labelPair.first;


                                val valuePair = TemplateProcessor.renderTemplateDetailed(
                                    id,
                                    valueTemplate ?: "",
                                    i,
                                    sdata,
                                    style,
                                    ui_args,
                                    urlKeyMap
                                )

                                val renderedValue = valuePair.first;


                                val newItem = JsonObject().apply {
                                    addProperty("label", renderedLabel)
                                    addProperty("value", renderedValue)
                                }
                                newItems.add(newItem)
                            }
                            Logger.debug("Select", "API Data Source " + newItems)
                        }
                            // Update props.items in renderedJson
                        renderedJson.element.getAsJsonObject("props")?.add("items", newItems)
                    }
                }
                }
            }




            Logger.debug("Select", "Select Updated JSON ${renderedJson.element}")

            val gson = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()

            // Parsed after the items rewrite, so the component holds the rebuilt list.
            val component = gson.fromJson(renderedJson.element, ContainerComponent::class.java)

            // Enqueued after the items rewrite, so a failure there leaves nothing pending for this
            // select.
            enqueue(component.id)


            Logger.debug("CUSTOM STATE","State $state FOR ID ${component.id}");


            if (component.id == "49") {
                Logger.debug("CUSTOM STATE", "State ${renderedJson.element}")
                Logger.debug("CUSTOM STATE", (component.props.visibility.toString() +"for "+ component.id))
            }

            // Reparsed as org.json for the onClicks lookups.
            val onClicky = JsonUtils.getObject("props", JSONObject(renderedJson.element.toString()))
            val onClickJson: JSONObject? = onClicky?.let { JsonUtils.getObject("onClicks", it) }

            val onClkVars: JSONObject? = onClickJson?.let { JsonUtils.getObject("vars", it) }

            var onClkFunc = onClickJson?.let { JsonUtils.getString("function", it) }


            val onClkfwi: JSONObject? = onClickJson?.let { JsonUtils.getObject("fwi", it) }


            Logger.debug("InteractionViews", "$onClkfwi")



            // Same code-to-name table as elsewhere; a missing onClicks gives "UNKNOWN".
            val actionType = when (onClickJson?.let { JsonUtils.getInt("type", it) }) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }


            var target = onClickJson?.let {
                JsonUtils.getString("target", it)
            } ?: ""
            // The target is templated against findex's current value, before any renderer can
            // change the holder.
            val rendered = TemplateProcessor.renderTemplateDetailed(
                id,
                target,
                findex.element,
                sdata,
                style,
                ui_args,
                urlKeyMap
            )

            // Only the first element becomes the target; the second is kept as formattedTarget.
            target=rendered.first;
            val formattedTarget=rendered.second;


            // Unlike the other builders, the click action is a plain function from
            // SelectClickAction, not a View listener, and it is built whether or not onClicks
            // exists.
            val clickAction: () -> Unit = SelectClickAction(
                actionType,
                ref(target),
                onClkVars,
                id,
                findex,
                sdata,
                style,
                ui_args,
                urlKeyMap,
                ref(onClkFunc),
                onClkfwi,
                this@KinesysUiBuilder,
                renderedJson,
                nudgeId,
                experienceId,
                type,
                onClickJson,
                setTextFocus,
                component,
                bpIndex
            )

            // isTemplate selects the container scaling mode.
            ExperienceScaler.scaleContainerProperties(component.props, context,isTemplate)


            CoroutineScope(Dispatchers.Main).launch {



            // ContainerRenderer receives the same findex holder as the click action, plus all
            // seven handlers and the state flags.
            ContainerRenderer(
                component,
                context,
                v,
                clickAction,
                Nudge,
                id,
                this@KinesysUiBuilder,
                isTemplate,
                urlKeyMap,
                findex,
                containerCardIndex,
                tagStyle,
                tagTagProps,
                ui_args,
                onDismiss,
                style,
                addEvent,
                addVar,
                linkId,
                setTextFocus,
                populateCheckOut,
                toggleCard,
                submitJson,
                containerNudget,
                isEditable,
                defaultState
            ).render()
            }

        } catch (e: Exception) {

            // Failures are logged with the "Container Ui " prefix.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Container Ui "), "KINESYS")

        }

    }

    // One-second slide-in from the edge given by direction: 1 bottom, 2 top, 3 right, 4 left
    fun slideInAnimation(direction: Any?, view: ViewGroup): TranslateAnimation {
        // Offsets use the view's current width and height, so a view not yet laid out has size 0
        // and does not move. Example: width 300 with direction 4 slides from x = -300 to 0. Any
        // other direction, including null, gives a zero-distance animation that still runs for the
        // full duration.
        val animation = when (direction) {
            4 -> TranslateAnimation(-view.width.toFloat(), 0.0f, 0.0f, 0.0f)
            3 -> TranslateAnimation(view.width.toFloat(), 0.0f, 0.0f, 0.0f)
            2 -> TranslateAnimation(0.0f, 0.0f, -view.height.toFloat(), 0.0f)
            1 -> TranslateAnimation(0.0f, 0.0f, view.height.toFloat(), 0.0f)
            else -> TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f)
        }
        // The duration is fixed at one second for every direction.
        animation.duration = 1000L
        // fillAfter keeps the final transform applied after the animation ends.
        animation.fillAfter = true
        return animation
    }

    // Drops a rendered id and fires the completion callback once nothing is pending
    internal fun markRendered(id: String) {
        // ArrayList.remove drops only the first occurrence. An id that was never enqueued leaves
        // the list unchanged.
        pendingIds.remove(id)
        // Example: after enqueue("a") and enqueue("b"), markRendered("a") leaves ["b"], and
        // markRendered("b") empties the list and fires onDismiss. A further call finds dispatching
        // false and does nothing.
        if (pendingIds.isEmpty() && dispatching) {
            // Drops every callback and message still queued on handler before onDismiss runs.
            handler.removeCallbacksAndMessages(null)
            // If the callback throws, dispatching stays true.
            onDismiss.invoke()
            // Fires once: a later batch (pagination) does not call it again.
            onDismiss = {}
            // Reset last, so a new enqueue arms the flag again for the next batch.
            dispatching = false
        }
    }

    /**
     * Resolves the selected state index for a component based on layout or template data.
     *
     * @param sdata JSON array representing user data.
     * @param subtasks JSON object containing subtask data.
     * @param index Current subtask index.
     * @param randomIndex Alternative subtask index whose state takes precedence when present.
     * @param jsonObj Component JSON whose props may hold a dataSource.
     * @param state State returned when [isEditable] is set.
     * @param isEditable Flag selecting the given state over the resolved one.
     * @return Pair of resolved state index and selected subtask index (if any).
     */
    @Throws(JSONException::class)
    fun resolveSelectedState(
        sdata: JSONArray?,
        subtasks: JSONObject?,
        index: Int?,
        randomIndex: Int?,
        jsonObj: JsonObject,
        state: Int,
        isEditable: Boolean
    ): Pair<Int, Int?> {
        // State 1 is the default; it tells the callers to skip the state merge.
        var selectedState: Int = 1
        var selectedIndex: Int? = null



        // First pass: take sdata[index]'s id and read "state" from that id's entry in subtasks; a
        // missing entry or state gives 1. Example: sdata = [{"id":"a"}], subtasks =
        // {"a":{"state":2}}, index 0 gives state 2. An index at or past the end of sdata skips
        // this pass.
        if (sdata != null && subtasks != null && index != null && index < sdata.length()) {
            val currentsubtask=sdata.getJSONObject(index)
            Logger.debug("current subtask details",""+currentsubtask.toString()+"index "+index)
            // getString throws JSONException when the entry has no "id"; the @Throws declaration
            // passes it to the caller's catch.
            val ydata = currentsubtask.getString("id")?.let { JsonUtils.getObject(it, subtasks) }
            // A missing subtask entry gives 1 here, replacing nothing but the default.
            selectedState = (ydata?.let { JsonUtils.getInt("state", it) } ?: 1)
        }


        // Second pass: a non-null randomIndex always becomes selectedIndex, but its subtask's
        // state replaces the first-pass state only when one is found.
        if (randomIndex != null) {
            selectedIndex = randomIndex



            // getJSONObject throws JSONException for an index outside sdata.
            val subtask=sdata?.getJSONObject(randomIndex)

            val subtaskId = subtask?.getString("id")
            // Without a subtask id or without subtasks, no state is found, and the first-pass
            // value stays.
            val ydata = if (subtaskId != null && subtasks != null) JsonUtils.getObject(subtaskId, subtasks) else null
            // Example: first pass gives 2; randomIndex 1 pointing at a subtask with state 3
            // changes it to 3, and a subtask without a state keeps 2.
            val randomState = ydata?.let { JsonUtils.getInt("state", it) }
            if (randomState != null) {
                selectedState = randomState
            }

        }




// Data source selection with array index
        val dataSource = jsonObj.getAsJsonObject("props").get("dataSource")?.asString
        Logger.debug("Data Source","$dataSource")
        // Reading props.dataSource needs a props object; without one the call throws. The first
        // non-null parsed token decides the third pass.
        val dataSourceElementIndexQuery = dataSource?.let { TemplateProcessor.parseTemplateTokens(it) }
        // Tokens that parse to null are passed over; only the first non-null one is checked.
        val firstDataObject:ParsedData?= dataSourceElementIndexQuery?.firstOrNull { it != null }

        // Third pass: a first token whose dataSource is "D" with an integer methodOrIndex pins
        // selectedIndex to that number and reads that sdata entry's state.
        if (firstDataObject != null && firstDataObject.dataSource == "D") {
            // The !! throws when such a token has a null methodOrIndex.
            val methodOrIndex:String = firstDataObject.methodOrIndex!!

            // A methodOrIndex that is not an integer leaves state and index as the earlier passes
            // set them.
            if (methodOrIndex.toIntOrNull() != null) {

            selectedIndex=methodOrIndex.toInt()

                val subtask=sdata?.getJSONObject(methodOrIndex.toInt())
                Logger.debug("current subtask details",""+subtask.toString()+"index "+index)
                val subtaskId = subtask?.getString("id")
                val ydata = if (subtaskId != null && subtasks != null) JsonUtils.getObject(subtaskId, subtasks) else null

                // Unlike the second pass, a missing state here resets the result to 1, overriding
                // earlier passes.
                selectedState = (ydata?.let { JsonUtils.getInt("state", it) } ?: 1)
                }
        }


        val finalValueToReturn=selectedState
        // isEditable throws away the resolved state but keeps selectedIndex. Example: resolved (3,
        // 1) with isEditable true and state 5 returns (5, 1).
        if(isEditable) {
            return Pair(state, selectedIndex)
        } else {
            return Pair(finalValueToReturn, selectedIndex)
        }



    }



    /**
     * Merges each subtask's comp_vars into the sdata entries with the same id, changing sdata in
     * place. Afterwards, when the caller asks for single-item handling and sdata has exactly one
     * entry, it can expand that entry into a countdown list by strk_count.
     */
    fun addCompVarsToSdata(sdata: JSONArray?, subtasks: JSONObject?, isSingleArrayItem: Boolean) {
        // With either argument null nothing changes; the else branch only prints a line.
        if (sdata != null && subtasks != null) {
            // Iterate over each key in the `subtasks` JSONObject
            val keys = subtasks.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys whose value is not a JSONObject are skipped.
                val subtaskItem = subtasks.optJSONObject(key)
                if (subtaskItem != null) {
                    // Get the compVars JSONObject for this subtask
                    val compVars = subtaskItem.optString("comp_vars", "{}").let {
                        // optString turns a nested object into its JSON text, so comp_vars may be
                        // stored either as an object or as a string. Text that does not parse as a
                        // JSON object becomes an empty object after the error is logged.
                        try {
                            JSONObject(it)
                        } catch (e: Exception) {
                            Logger.error("addCompVarsToData", "Failed to parse comp_vars for subtask $key: ${e.message}")
                            JSONObject()
                        }
                    }
                    Logger.debug("addCompVarsToData", "Processing compVars for subtask $key: $compVars")

                    // Find the matching subtask in sdata and merge its compVars into it
                    for (i in 0 until sdata.length()) {
                        // Entries of sdata that are not objects are passed over.
                        val sdataItem = sdata.optJSONObject(i)
                        // Every sdata entry with this id is updated, so entries with duplicate ids
                        // all receive the same values.
                        if (sdataItem != null && sdataItem.optString("id") == key) {
                            Logger.debug("addCompVarsToData", "Found matching sdata item for id $key: $sdataItem")
                            // Add compVars to the sdataItem
                            if (compVars.length() > 0) {
                                // comp_vars keys overwrite keys of the same name in the sdata
                                // entry.
                                compVars.keys().forEach { compVarKey ->
                                    val compVarValue = compVars.opt(compVarKey)
                                    Logger.debug("addCompVarsToData", "Adding compVar $compVarKey: $compVarValue to sdataItem")
                                    sdataItem.put(compVarKey, compVarValue)
                                }
                            }
                            // Writes the same, already-changed object back to its own index.
                            sdata.put(i, sdataItem)
                            Logger.debug("addCompVarsToData", "Updated sdata item: $sdataItem")
                        }
                    }
                }
            }
            Logger.debug("addCompVarsToData", "Final sdata: $sdata")
            Logger.debug("addCompVarsToData", "Final subtasks: $subtasks")
            // Handle isSingleArrayItem case
            if (isSingleArrayItem && sdata.length() == 1) {
                // Single-entry expansion: only when sdata holds exactly one object entry whose
                // subtask has comp_vars with strk_count.
                val sdataItem = sdata.optJSONObject(0)
                if (sdataItem != null) {
                    val key = sdataItem.optString("id")
                    val subtaskItem = subtasks.optJSONObject(key)
                    // A missing subtask entry for that id leaves sdata as merged above.
                    if (subtaskItem != null) {
                        val compVars = subtaskItem.optString("comp_vars", "{}").let {
                            try {
                                JSONObject(it)
                            } catch (e: Exception) {
                                Logger.error("addCompVarsToData", "Failed to parse comp_vars for subtask $key: ${e.message}")
                                JSONObject()
                            }
                        }
                        // The comp_vars are parsed again here from the subtask, with the same
                        // fallback to an empty object.
                        if (compVars.has("strk_count")) {
                            // A non-numeric strk_count reads as 1. A value of 0 or below makes the
                            // loop add nothing, so sdata ends up empty.
                            val strkCount = compVars.optInt("strk_count", 1)
                            // Example: strk_count 3 gives three copies carrying strk_count 3, 2
                            // and 1, in that order.
                            val newSdata = JSONArray()
                            for (i in 0 until strkCount) {
                                // Each copy is parsed from the entry's JSON text, so the copies
                                // share no nested objects.
                                val newItem = JSONObject(sdataItem.toString())
                                newItem.put("strk_count", strkCount - i)
                                newSdata.put(newItem)
                            }
                            // Clear the existing array
                            while (sdata.length() > 0) {
                                // Emptied in place rather than replaced, so any caller holding
                                // this JSONArray sees the new entries.
                                sdata.remove(0)
                            }
                            // The copies are appended in countdown order, from the highest
                            // strk_count down to 1.
                            for (i in 0 until newSdata.length()) {
                                sdata.put(newSdata.getJSONObject(i))
                            }
                            Logger.debug("checkasync", "Updated sdata with streak items: $sdata")
                        }
                    }
                }
            }
        } else {
            // This message goes to standard output, not to Logger.
            println("sdata or subtasks is null")
        }
    }

    /**
     * Step-container and list builder. users is the state array, result the subtask map, id1 and
     * id2 the indexes, startIndex the fixed state and isShowUi its switch. buttonCb is the
     * template id; textCb, imageCb and containerCb become the event's campaign name, display id
     * and display name. SubtaskListBuilder receives the parsed container, every handler and the
     * paging values.
     */
    fun renderStepContainer(
        jsonObject: JsonObject,
        users: JSONArray?,
        result: JSONObject?,
        id1: Int?,
        id2: Int?,
        isShowUi: Boolean,
        startIndex: Int = 0,
        buttonCb: String,
        textCb: String,
        imageCb: String,
        containerCb: String,
        unitObject: JSONObject?,
        userObject: JSONObject?,
        vars: HashMap<String, String>,
        context: Context,
        rootContainer: ViewGroup,
        buttonClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        textClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        imageClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        timerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        swipeClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        notifyTaskDismissed: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onDismiss: () -> Unit = {},
        retryCount: Int? = null,
        isSideLoaded: Boolean,
        totalSteps: Int = 1,
        userActionFlag: Boolean,
        subTaskDismissReturn: JSONObject? = null,
        fields: JSONObject?
    ) {

        try {

            System.currentTimeMillis()
            Logger.log("checking stepContainer", "36 $jsonObject")


            // The returned index, when present, becomes containerCrtStep.
            val (userState, crtStep) = resolveSelectedState(
                users,
                result,
                id1,
                id2,
                jsonObject,
                startIndex,
                isShowUi,
            )

            // Example: id1 2 with no returned index templates against entry 2.
            val containerCrtStep = if (crtStep != null) crtStep else id1

            // State 1 keeps jsonObject; state n merges "pr_n".
            var pr: JsonObject = if (userState != 1) {
                TemplateProcessor.mergeStateProps(jsonObject, "pr_$userState")
            } else {
                jsonObject
            }

            // buttonCb is the template id, and vars is the last template source.
            pr = TemplateProcessor.templateProps(
                buttonCb, pr, containerCrtStep, users, unitObject, userObject, vars
            )
            Logger.log("List", "List added")

            val gson = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
            // The ContainerProperties deserializer reads the container props.
            val component: ContainerComponent = gson.fromJson(pr, ContainerComponent::class.java)
            // Recorded before the listener and the render are prepared.
            enqueue(component.id)


            val props = jsonObjectOrNull("props", JSONObject(pr.toString()))
            val onClicks = props?.let { jsonObjectOrNull("onClicks", it) }
            val varsData = onClicks?.let { jsonObjectOrNull("vars", it) }


            var function: String? = onClicks?.let { stringOrNull("function", it) }
            var type: Int? = null
            val actionName: String
            val interactionViews = onClicks?.let { jsonObjectOrNull("fwi", it) }
            Logger.log("InteractionViews", interactionViews.toString())
            type = onClicks?.let { intOrNull("type", it) }


            // Same code-to-name table as elsewhere; without onClicks the name is "UNKNOWN".
            actionName = when (type) {

                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            var deepLink: String? = null

            // A missing target becomes the empty string just below, before templating.
            deepLink = onClicks?.let { stringOrNull("target", it) }
            if (deepLink == null) {
                deepLink = ""
            }

            // Only the rendered string is used for the tap; the second element is kept as
            // erlSessionKey.
            val res1 = TemplateProcessor.renderTemplateDetailed(
                buttonCb, deepLink, containerCrtStep, users, unitObject, userObject, vars
            )


            deepLink = res1.first
            val erlSessionKey = res1.second


            // Only lists with onClicks get a listener. totalSteps is passed as the cta_id, and
            // varsData is stored while interactionViews is applied.
            val onClickListener = if (onClicks != null) {
                View.OnClickListener { view ->

                    handleContainerClick(
                        actionName,
                        deepLink,
                        varsData,
                        buttonCb,
                        containerCrtStep,
                        users,
                        unitObject,
                        userObject,
                        vars,
                        this@KinesysUiBuilder,
                        function,
                        interactionViews,
                        pr,
                        textCb,
                        imageCb, containerCb,
                        onClicks,
                        containerClickHandler,
                        component,
                        totalSteps,
                        view,
                    )
                }
            } else {
                null
            }

            // Scaling runs before the Main launch, so SubtaskListBuilder receives the component
            // after scaling.
            ExperienceScaler.scaleContainerProperties(component.props, context, isSideLoaded)



            // Launched on the main dispatcher after scaling.
            CoroutineScope(Dispatchers.Main).launch {
                // SubtaskListBuilder receives the listener holder, users, this builder,
                // retryCount, all handlers, onDismiss, notifyTaskDismissed and startIndex.
                SubtaskListBuilder(
                    context,
                    component,
                    rootContainer,
                    ref<View.OnClickListener?>(onClickListener),
                    userActionFlag,
                    users,
                    this@KinesysUiBuilder,
                    buttonCb,
                    vars,
                    subTaskDismissReturn,
                    fields,
                    userObject,
                    retryCount,
                    buttonClickHandler,
                    textClickHandler,
                    imageClickHandler,
                    containerClickHandler,
                    timerClickHandler,
                    swipeClickHandler,
                    isSideLoaded,
                    onDismiss,
                    unitObject,
                    notifyTaskDismissed,
                    isShowUi,
                    startIndex,
                ).build()
            }


        } catch (e: Exception) {
            // Failures are logged with the "List Ui " prefix.
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("List Ui "),
                "KINESYS"
            )

        }
    }

    /**
     * Sets up a paged grid: installs a ScrollPaginationListener on container and renders the first
     * page through renderGridItems. Both receive the same page-size holder and handlers, so later
     * pages use the same size. row is the number of items per group, and col becomes the first
     * page's displayStartNumber.
     */
    fun renderGrid(
        isShowUi: Boolean,
        component: ContainerComponent,
        variables: HashMap<String, String>,
        currentIndexReturn: Int?,
        unitObject: JSONObject?,
        userObject: JSONObject?,
        widgetComponent: ContainerComponent,
        container: ViewGroup,
        linearContainer: ExperienceContainerView,
        nextCb: JSONObject?,
        context: Context,
        configJson: JSONObject?,
        stCount: Int?,

        buttonClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        textClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        imageClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        timerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        swipeClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        forceReRender: Boolean = false,

        row: Int? = null,
        col: Int? = null,
    ) {
        // The builder is passed to the pagination listener so later pages can call back into it.
        val experienceBuilder = this
        Logger.log("override_sIndex", col.toString())
        // Page size: 10 rounded up to the next multiple of the row size
        val countRef = Ref.IntRef().apply { element = 10 }
        // Without row the page size stays 10.
        if (row != null) {
            // Example: row 3 gives 3 - 1 + 10 = 12, row 4 gives 4 - 2 + 10 = 12, row 5 gives 15
            // and row 1 gives 11. A row of 0 throws ArithmeticException from the modulo.
            countRef.element = row - (countRef.element % row) + 10
        }

        // The pagination listener gets the IntRef itself, not its value, and the same widget
        // component and nextCb as the first page.
        container.setOnTouchListener(
            ScrollPaginationListener(
                container,
                linearContainer,
                experienceBuilder,
                isShowUi,
                component,
                variables,
                currentIndexReturn,
                unitObject,
                userObject,
                widgetComponent,
                nextCb,
                context,
                configJson,
                countRef,
                stCount,
                buttonClickHandler,
                textClickHandler,
                imageClickHandler,
                containerClickHandler,
                timerClickHandler,
                swipeClickHandler,
                null,
                forceReRender,
                row,
                col,
            )
        )

        // The first page starts at linearContainer.currentIndex. The widget's props.orientation
        // decides between row and column groups, and col becomes displayStartNumber.
        experienceBuilder.renderGridItems(
            isShowUi,
            variables,
            linearContainer.currentIndex,
            unitObject,
            userObject,
            widgetComponent,
            linearContainer,
            nextCb,
            context,
            configJson,
            countRef.element,
            stCount,
            buttonClickHandler,
            textClickHandler,
            imageClickHandler,
            containerClickHandler,
            timerClickHandler,
            swipeClickHandler,
            null,
            forceReRender,
            row,
            widgetComponent.props.orientation,
            col
        )
    }

/**
 * Renders one page of grid items. Each entry of nextCb's "users" array becomes one item built from
 * containerComponent.widgets, and linearContainer.currentIndex advances past the page. stCount is
 * the page size. When forceReRender is set, items are grouped into rows or columns of unitsPerRow.
 */
fun renderGridItems(
    isShowUi: Boolean,
    variables: HashMap<String, String>,
    startIndex: Int,
    unitObject: JSONObject?,
    userObject: JSONObject?,
    containerComponent: ContainerComponent,
    linearContainer: ExperienceContainerView,
    nextCb: JSONObject?,
    context: Context,
    configJson: JSONObject?,
    stCount: Int,
    stepCount: Int?,

    buttonClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    textClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    imageClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    timerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    swipeClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    notifyTaskDismissed: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)?,
    forceReRender: Boolean,

    unitsPerRow: Int?,

    orientation: String?,
    displayStartNumber: Int? = 0,
) {
    // A missing "users" array, or a start at or past its end, renders nothing and leaves
    // currentIndex unchanged.
    val array: JSONArray? = nextCb?.let { jsonArrayOrNull("users", it) }
    // startIndex is compared before displayStartNumber is applied.
    if (array != null && startIndex < array.length()) {
        // A null unitsPerRow counts as one item per group.
        val span = unitsPerRow ?: 1;
        val countStartNumber = displayStartNumber ?: 0
        // On the first page the start is displayStartNumber; later pages continue from startIndex.
        // Example: 25 users, start 0, displayStartNumber 0 and stCount 12 renders 0 to 11 and sets
        // currentIndex to 12; the next pages render 12 to 23 and then 24.
        val stepActual = if (startIndex == 0) countStartNumber else startIndex
        // The end index is capped at the array length, so the last page may be shorter than
        // stCount.
        val count = Math.min(stepActual + stCount, array.length());
        Logger.log("startIndex", stepActual.toString())
        Logger.log("endIndex", count.toString())
        // Items go straight into the inner container until the first group is created.
        var currentContainer = linearContainer.linearContainer
        // The loop is exclusive of count; with stepActual 12 and count 24 it runs 12 to 23.
        for (i in stepActual until count) {
            // Start a new row (or column) every `span` items
            if (forceReRender && span != 0 && (i - countStartNumber) % span == 0) {
                // Groups form only when forceReRender is set. The span != 0 test avoids a modulo
                // by zero. Example: span 3 from 0 starts groups at 0, 3, 6 and 9; with
                // displayStartNumber 5 the groups start at 5, 8, 11 and so on.
                Logger.log("span", "$i")
                val newRow: LinearLayout;
                val rowParams: LinearLayout.LayoutParams
                // "vertical" stacks horizontal rows that fill the width; any other value lays out
                // vertical columns that fill the height.
                if (orientation == "vertical") {

                    newRow = LinearLayout(context)
                    newRow.orientation = LinearLayout.HORIZONTAL
                    rowParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                } else {
                    newRow = LinearLayout(context)
                    newRow.orientation = LinearLayout.VERTICAL
                    rowParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                }

                newRow.layoutParams = rowParams
                // Groups are added to the inner linear container, and the following items go into
                // the newest group.
                linearContainer.linearContainer.addView(newRow)
                // The group centres its own children; its size comes from rowParams.
                newRow.gravity = Gravity.CENTER

                // Following items go into this group until the next boundary.
                currentContainer = newRow;
            }
            // Render the item
            Logger.log("index16", "$i")
            // A non-object entry gives null and keeps the default state 1.
            val user: JSONObject? = jsonObjectAt(array, i)
            var userState = 1;
            // The user's "status" becomes the state for every widget of this item; a missing
            // status gives 1.
            if (user != null) {
                val crtStep = intOrNull("status", user)
                Logger.log("userState", crtStep.toString())
                userState = crtStep ?: 1
            }
            Logger.log("GridWidgets", containerComponent.widgets.toString())

            // lastView = true with level = userState makes each builder take the user's status as
            // its state, and index i points the templating at this user. itemIndex receives the
            // array length, and parentIndex receives stepCount.
            buildWidgets(
                isShowUi,
                false,
                variables,
                i,
                array.length(),
                unitObject,
                userObject,
                containerComponent.widgets,
                configJson,
                {},
                context,
                currentContainer,
                nextCb,
                buttonClickHandler,
                textClickHandler,
                imageClickHandler,
                containerClickHandler,
                timerClickHandler,
                swipeClickHandler,
                notifyTaskDismissed ?: { _, _, _, _, _, _ -> },
                stepCount,
                true,
                userState,
                false

            );


        }

        // Stored after the loop, so the next page starts at the first item not yet rendered.
        linearContainer.currentIndex = count
    }
}

    /**
     * Button builder. The first seven arguments go to resolveSelectedState; templateId is the
     * template id; value, type and id become the event's campaign name, display id and display
     * name. The parsed TextComponent is scaled, then drawn by ButtonRenderer with a listener that
     * calls handleButtonClick, sending controllerId as cta_id.
     */
    fun buildButton(
        json: JsonObject,
        stateArray: JSONArray?,
        stateJson: JSONObject?,
        nextState: Int?,
        pairedState: Int?,
        allowPaired: Boolean,
        position: Int,
         templateId: String,
         value: String,
        type: String,
        id: String,
        vars: JSONObject?,
        styles: JSONObject?,
        variablesJson: HashMap<String, String>,
        context: Context,
        root: ViewGroup,
        onClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        scalingEnabled: Boolean,
        controllerId: Int
    ) {
        // json is rebound to the merged and templated tree; the listener captures the final tree.
        var json = json
        try {
            Logger.log("Button","Button Called")
            // position is the fixed state and allowPaired the flag that selects it.
            val (state, stateid) =
                resolveSelectedState(stateArray, stateJson, nextState, pairedState, json, position, allowPaired)
            var currentViewState = nextState
            if(stateid != null){
               currentViewState = stateid
            }

            // State 1 skips the merge; state n merges "pr_n".
            val processstate = state;
            if (processstate != 1) {
                json = TemplateProcessor.mergeStateProps(json, "pr_$processstate")

            }
            // Templated after the merge, so placeholders inside state overrides are resolved too.
            json = TemplateProcessor.templateProps(templateId,json, currentViewState,stateArray,vars,styles,variablesJson)
            val finalJson = json.toString()
            Logger.log("SHB BUTTON JSON",finalJson)
            // The TextProperties deserializer reads the button's text props.
            val button = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
                .fromJson(json, TextComponent::class.java)
            // Records the parsed component's id through enqueue before any view is rendered.
            enqueue(button.id)

            // Reparsed as org.json for the onClicks lookups below.
            val json2 = JSONObject(json.toString())

            val props = JsonUtils.getObject("props", json2)
            var onClicks: JSONObject? = null
            var variables: JSONObject? = null
            if(props!= null) {
                onClicks = JsonUtils.getObject("onClicks", props)
            }


            if(onClicks != null){
                variables = JsonUtils.getObject("vars", onClicks)
            }
            var function: String? = null
            if(onClicks != null){
                function = JsonUtils.getString("function", onClicks)
            }
            var fwi: JSONObject? = null
            if (onClicks != null) {
                fwi = JsonUtils.getObject("fwi", onClicks)
            }
            Logger.log("InteractionViews",fwi.toString())
            var ts: Int? = null
            if (onClicks != null) {
                ts = JsonUtils.getInt("type", onClicks)
            }
// Determine click type label based on numeric value
            val clickType = when (ts) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }
            // An empty target stays empty when onClicks is missing; it is still passed through
            // templating.
            var tz = ""
            if(onClicks != null){
                tz = JsonUtils.getString("target", onClicks) ?: ""
            }
            // Only the first element of the result replaces the target.
            val targetDetails = TemplateProcessor.renderTemplateDetailed(
                templateId,
                tz,
                currentViewState,
                stateArray,
                vars,
                styles,
                variablesJson
            )
            tz = targetDetails.first
            // handleButtonClick stores vars, evaluates the globals, applies fwi, sends the event,
            // and calls onClick only when onClicks exists.
            val clicklistener = View.OnClickListener { view: View ->
                handleButtonClick(
                    variables,
                    templateId,
                    currentViewState,
                    stateArray,
                    vars,
                    styles,
                    variablesJson,
                    function,
                    fwi,
                    clickType,
                    this,
                    tz,
                    json,
                    value,
                    type,
                    id,
                    onClicks,
                    onClick,
                    button,
                    controllerId,
                    view
                )
            }

            // scalingEnabled selects the text scaling mode.
            ExperienceScaler.scaleTextProperties(
                button.props, context, scalingEnabled
            )
            CoroutineScope(Dispatchers.Main).launch {
                // ButtonRenderer receives the listener, the parent, this builder, the component
                // and the raw onClicks object.
                ButtonRenderer(
                    context, clicklistener, root, this@KinesysUiBuilder, button, onClicks
                ).render()
            }


        } catch (e:  Exception) {
            // Failures are logged with the "Button Ui " prefix.
            ExceptionLogger.logException(e,
                StringBuilderUtils.createBuilder("Button Ui "),"KINESYS")
        }
    }
    /**
     * Carousel builder. The state, merge and template steps match buildButton, but it parses a
     * ContainerComponent and renders it with ScrollContainerRenderer2. The listener exists only
     * with onClicks and calls handleContainerClick with controllerId as cta_id. The seven
     * callbacks are handed to the renderer.
     */
    fun buildScrollContainer(
        json: JsonObject,
        stateArray: JSONArray?,
        stateJson: JSONObject?,
        nextState: Int?,
        pairedState: Int?,
        allowPaired: Boolean,
        position: Int,
         templateId: String,
         value: String,
        type: String,
        id: String,
        vars: JSONObject?,
        styles: JSONObject?,
        variablesJson: HashMap<String, String>,
        context: Context,
        root: ViewGroup,
          onScroll: (Any?, Any?, Any?, Any?, Any?) -> Unit,
          onRender: (Any?, Any?, Any?, Any?, Any?) -> Unit,
          onScrollCta: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
          onCarouselCta: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onCarouselClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onFullscreenMediaOpen: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        scalingEnabled: Boolean,
        controllerId: Int,
        estrue: Boolean
    ) {
        try {
            // position is the fixed state and allowPaired the switch.
            val (state, stateid) = resolveSelectedState(
                stateArray,
                stateJson,
                nextState,
                pairedState,
                json,
                position,
                allowPaired
            )

            var currentViewState = nextState
            if(stateid != null){
                currentViewState = stateid
            }


            // The local json shadows the parameter, so the merged tree replaces it for everything
            // below.
            var json = json
            val processstate = state;
            if (processstate != 1) {
                json = TemplateProcessor.mergeStateProps(json, "pr_$processstate")
            }



            // Templating runs after the merge with variablesJson as the last source.
            json = TemplateProcessor.templateProps(templateId,json, currentViewState,stateArray,vars,styles,variablesJson)

            val finalJson = json.toString()
            Logger.log("CarouselJson",finalJson)

            // The ContainerProperties deserializer reads the carousel's container props.
            val containerProperties = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(json, ContainerComponent::class.java)
            // Recorded before the listener and the render are built.
            enqueue(containerProperties.id)
            val json2 = JSONObject(json.toString())
            var onClicks: JSONObject? = null
            var variables: JSONObject? = null
            val props = JsonUtils.getObject("props", json2)
            if(props!= null) {
                onClicks = JsonUtils.getObject("onClicks", props)
            }

            if(onClicks != null){
                variables = JsonUtils.getObject("vars", onClicks)
            }

            var function: String? = null
            if(onClicks != null){
                function = JsonUtils.getString("function", onClicks)
            }
            var fwi: JSONObject? = null
            if (onClicks != null) {
                fwi = JsonUtils.getObject("fwi", onClicks)
            }
            Logger.log("InteractionViews",fwi.toString())
            var ts: Int? = null
            if (onClicks != null) {
                ts = JsonUtils.getInt("type", onClicks)
            }
// Determine click type label based on numeric value
            val clickType = when (ts) {
                1 -> "NEXT_NUDGE"
                2 -> "EXTERNAL_URL"
                3 -> "DEEP_LINK"
                4 -> "ROOT"
                5 -> "CLAIM"
                6 -> "CLOSE"
                7 -> "EVENT"
                8 -> "CB"
                9 -> "NOTHING"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            var tz = ""
            if(onClicks != null){
                tz = JsonUtils.getString("target", onClicks) ?: ""
            }
            val targetDetails = TemplateProcessor.renderTemplateDetailed(
                templateId,
                tz,
                currentViewState,
                stateArray,
                vars,
                styles,
                variablesJson
            )
            tz = targetDetails.first
            // Only carousels with onClicks get a listener. vars are stored, then fwi is applied on
            // tap.
            val clickListener = if (onClicks != null) {
                View.OnClickListener { view: View ->
                    handleContainerClick(
                        clickType,
                        tz,
                        variables,
                        templateId,
                        currentViewState,
                        stateArray,
                        vars,
                        styles,
                        variablesJson,
                        this@KinesysUiBuilder,
                        function,
                        fwi,
                        json,
                        value,
                        type,
                        id,
                        onClicks,
                        onClick,
                        containerProperties,
                        controllerId,
                        view
                    )
                }
            } else {
                null
            }
            Logger.log("Scroll","Scroll added")
            // scalingEnabled selects the container scaling mode.
            ExperienceScaler.scaleContainerProperties(
                containerProperties.props, context, scalingEnabled
            )

            CoroutineScope(Dispatchers.Main).launch {
                // ScrollContainerRenderer2 receives estrue, the chosen index in a holder,
                // allowPaired, the position and all seven callbacks.
                ScrollContainerRenderer2(
                    context,
                    containerProperties,
                    root,
                    ref(clickListener),
                    estrue,
                    ref(currentViewState),
                    allowPaired,
                    this@KinesysUiBuilder,
                    position,
                    onScroll,
                    onRender,
                    onScrollCta,
                    onClick,
                    onCarouselCta,
                    onCarouselClick,
                    onFullscreenMediaOpen
                ).render()
            }

        } catch (e: Exception) {
            // Failures are logged with the "ScrollContainer Ui " prefix.
            ExceptionLogger.logException(e,
                StringBuilderUtils.createBuilder("ScrollContainer Ui "),"KINESYS")
        }
    }
    /**
     * Builder for Container, EmptyState, CarouselSlide, StepItem and ListItem widgets. Its steps
     * match buildButton, but it parses a ContainerComponent and draws it with ContainerRenderer2.
     * That renderer receives all seven callbacks, onFirstIntercept, the img and video objects, and
     * the active and nes values. The listener calls handleContainerClick with controllerId as
     * cta_id.
     */
    fun buildContainer(
        json: JsonObject,
        stateArray: JSONArray?,
        stateJson: JSONObject?,
        nextState: Int?,
        pairedState: Int?,
        allowPaired: Boolean,
        position: Int,
        templateId: String,
        value: String,
        type: String,
        id: String,
        vars: JSONObject?,
        styles: JSONObject?,
        variablesJson: HashMap<String, String>,
        context: Context,
        root: ViewGroup,
        timer: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        emitCompExitview: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        emitCompEntryview: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        customState: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        assetVisibility: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        emitMediaEvent: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onFirstIntercept: () -> Unit,
        nes: Int?,
        scalingEnabled: Boolean,
        controllerId : Int,
        estrue: Boolean,
        img: JSONObject?,
        video: JSONObject?,
        active: Int?
    ) {
        try {
            // startTime is taken but not read in the lines shown.
            val startTime = System.currentTimeMillis()
            var json = json

            // position is the fixed state and allowPaired the switch.
            val (state, stateid) = resolveSelectedState(
                stateArray,
                stateJson,
                nextState,
                pairedState,
                json,
                position,
                allowPaired
            )


            var currentViewState = nextState
            if(stateid != null){
                currentViewState = stateid
            }


            val processstate = state
            // State 1 keeps json; state n merges "pr_n".
            if (processstate != 1) {
                json = TemplateProcessor.mergeStateProps(json, "pr_$processstate")
            }



            // Templated after the merge with variablesJson as the last source.
            json = TemplateProcessor.templateProps(templateId,json, currentViewState,stateArray,vars,styles,variablesJson)


            // The ContainerProperties deserializer reads sizes, visibility and closeRoot among the
            // props.
            val containerProperties = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(json, ContainerComponent::class.java)
            enqueue(containerProperties.id)
            Logger.log("CUSTOM STATE", "State $processstate FOR ID ${containerProperties.id}")

            if(containerProperties.id == "49"){
                Logger.log("CUSTOM STATE","State $json")
            Logger.log("CUSTOM STATE", "${containerProperties.props?.visibility}for ${containerProperties.id}")
            }
                // Reparsed as org.json for the onClicks lookups.
                val json2 = JSONObject(json.toString())
                var onClicks: JSONObject? = null
                var variables: JSONObject? = null
                val props = JsonUtils.getObject("props", json2)
                if (props != null) {
                    onClicks = JsonUtils.getObject("onClicks", props)
                }

                if (onClicks != null) {
                    variables = JsonUtils.getObject("vars", onClicks)
                }

                var function: String? = null
                if (onClicks != null) {
                    function = JsonUtils.getString("function", onClicks)
                }
                var fwi: JSONObject? = null
                if (onClicks != null) {
                    fwi = JsonUtils.getObject("fwi", onClicks)
                }
                Logger.log("InteractionViews", fwi.toString())
                var ts: Int? = null
                if (onClicks != null) {
                    ts = JsonUtils.getInt("type", onClicks)
                }
// Determine click type label based on numeric value
                val clickType = when (ts) {
                    1 -> "NEXT_NUDGE"
                    2 -> "EXTERNAL_URL"
                    3 -> "DEEP_LINK"
                    4 -> "ROOT"
                    5 -> "CLAIM"
                    6 -> "CLOSE"
                    7 -> "EVENT"
                    8 -> "CB"
                    9 -> "NOTHING"
                    10 -> "STREAK_REPAIR"
                    11 -> "SUBMIT_FORM"
                    else -> "UNKNOWN"
                }

                var tz = ""
                if (onClicks != null) {
                    tz = JsonUtils.getString("target", onClicks) ?: ""
                }
                val targetDetails = TemplateProcessor.renderTemplateDetailed(
                    templateId,
                    tz,
                    currentViewState,
                    stateArray,
                    vars,
                    styles,
                    variablesJson
                )
                tz = targetDetails.first
                // fwi can be non-null only when onClicks is, so the listener in effect exists
                // exactly when onClicks does.
                val clickListener = if (fwi !== null || onClicks != null) {
                    View.OnClickListener { view: View ->
                        handleContainerClick(
                            clickType,
                            tz,
                            variables,
                            templateId,
                            currentViewState,
                            stateArray,
                            vars,
                            styles,
                            variablesJson,
                            this@KinesysUiBuilder,
                            function,
                            fwi,
                            json,
                            value,
                            type,
                            id,
                            onClicks,
                            onClick,
                            containerProperties,
                            controllerId,
                            view
                        )

                    }

                } else {
                    null
                }

                // scalingEnabled selects the container scaling mode.
                ExperienceScaler.scaleContainerProperties(
                    containerProperties.props, context, scalingEnabled
                )

                CoroutineScope(Dispatchers.Main).launch {
                    // ContainerRenderer2 receives the position, the parent, the component, active,
                    // nes, the listener holder, the chosen index and the styling sources.
                    ContainerRenderer2(
                        position,
                        context,
                        root,
                        this@KinesysUiBuilder,
                        containerProperties,
                        active,
                        nes,
                        variablesJson,
                        onFirstIntercept,
                        timer,
                        emitCompExitview,
                        emitCompEntryview,
                        onClick,
                        customState,
                        assetVisibility,
                        emitMediaEvent,
                        ref(clickListener),
                        ref(currentViewState),
                        img,
                        video,
                        styles,
                        vars,
                        estrue,
                        scalingEnabled,
                        allowPaired
                    ).render()
                }

        } catch (e: Exception) {
            // Failures are logged with the "Container Ui " prefix.
            ExceptionLogger.logException(e,
                StringBuilderUtils.createBuilder("Container Ui "),"KINESYS")
        }
    }

    /**
     * Countdown-timer builder. The first seven arguments go to resolveSelectedState; dataKey is
     * the template id; experienceId, topicId and experienceName become the event's campaign name,
     * display id and display name. The tree is parsed into a CountdownTimer with its own
     * TimerProps deserializer and built by CountdownViewBuilder. timerIndex is the cta_id handed
     * to closeActions.
     */
    fun addCountdownTimer(
        jsonObject: JsonObject,
        stateArray: JSONArray?,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String,
        experienceId: String,
        topicId: String,
        experienceName: String,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, String>,
        context: Context,
        render: ViewGroup,
        closeActions:      (Any?, Any?, Any?, Any?, Any?) -> Unit,
        timerIndex: Int
    ) {
        try {
            // defaultState is the fixed state and disabled its switch.
            val (stateKey, actualStateIndex) = resolveSelectedState(stateArray, actualStateData, selectedStateIndex, valueIndex, jsonObject, defaultState, disabled)
            // Example: selectedStateIndex 3 with no returned index templates against entry 3.
            val customIndex = if (actualStateIndex != null) actualStateIndex else selectedStateIndex

            // State 1 keeps jsonObject; state n merges "pr_n".
            val propsToRender = if (stateKey != 1) {
                TemplateProcessor.mergeStateProps(jsonObject, "pr_${stateKey}")
            } else {
                jsonObject
            }

            // actualNudgeJsonData, inAppDatum and wiUrl are the template sources.
            val renderedProps = TemplateProcessor.templateProps(
                dataKey,
                propsToRender,
                customIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )

            Logger.log("timer","Timer added")

            // The templated tree is reparsed as org.json for the onClicks lookups before the timer
            // itself is parsed.
            val props = JSONObject(renderedProps.toString())
            val propstwo = JsonUtils.getObject("props", props)

            val onClicks = propstwo?.let{ JsonUtils.getObject("onClicks", it)}
            val vars = onClicks?.let{ JsonUtils.getObject("vars", it)}
            val featureFromInteraction = onClicks?.let{
                JsonUtils.getString("function", it)
            }
            val fwi = onClicks?.let{ JsonUtils.getObject("fwi", it)}
            Logger.log("InteractionViews",fwi.toString())
            val type = onClicks?.let{ JsonUtils.getInt("type", it)}
            // The same code-to-name table as the other builders, listed in a different order.
            val typeString = when(type){
                7 -> "EVENT"
                6 -> "CLOSE"
                5 -> "CLAIM"
                4 -> "ROOT"
                3 -> "DEEP_LINK"
                2 -> "EXTERNAL_URL"
                1 -> "NEXT_NUDGE"
                9 -> "NOTHING"
                8 -> "CB"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            // A missing target becomes the empty string, which is templated next.
            var actionString = onClicks?.let{ JsonUtils.getString("target", it)}  ?: ""
            val (processedTarget,modifiedTarget)=TemplateProcessor.renderTemplateDetailed(
                dataKey,
                actionString,
                customIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )
            actionString = processedTarget
            Logger.log("CTIMMER", "1 u${renderedProps}")

            // TimerProps gets its own deserializer; the rest of CountdownTimer uses Gson's default
            // mapping.
            val timerPropsDeserializer = GsonBuilder()
                .registerTypeAdapter(TimerProps::class.java, TimerPropsDeserializer())
                .create()

            // Parsed after the target is templated, so a template failure stops the timer before
            // its id is enqueued.
            val timer = timerPropsDeserializer.fromJson(renderedProps, CountdownTimer::class.java)
            Logger.log("CTIMMER", "2")

            // Recorded just before the listener and the render are built.
            enqueue(timer.id)

            // The listener is created even without onClicks; handleTimerClick then skips
            // closeActions.
            val timerClickListener = View.OnClickListener { view ->
                handleTimerClick(
                    typeString,
                    actionString,
                    fwi,
                    dataKey,
                    customIndex,
                    stateArray,
                    actualNudgeJsonData,
                    inAppDatum,
                    wiUrl,
                    this@KinesysUiBuilder,
                    featureFromInteraction,
                    vars,
                    renderedProps,
                    experienceId,
                    topicId,
                    experienceName,
                    onClicks,
                    closeActions,
                    timer,
                    timerIndex,
                    view
                )
            }

            // CountdownViewBuilder receives the timer, this builder, the parent, onClicks and the
            // listener.
            CoroutineScope(Dispatchers.Main).launch {
                CountdownViewBuilder(
                    context = context,
                    timer,
                    this@KinesysUiBuilder,
                    render,
                    onClicks,
                    timerClickListener
                ).build()
            }

        } catch (e: Exception) {
            // Failures are logged with the "CountdownTimer Ui " prefix.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("CountdownTimer Ui "), "KINESYS")
        }
    }

    /**
     * Builds a custom container. Unlike the other builders, scaling uses isCustomActive.
     */
    fun addCustomContainer(
        jsonObject: JsonObject,
        stateArray: JSONArray?,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, String>,
        context: Context,
        render: ViewGroup,
        isCustomActive: Boolean,
        isLastCta: Boolean
    ) {
        val t1 = System.currentTimeMillis()
        // Failures are logged with the "CHTML Ui " prefix, and this container is not rendered.
        try {
            var selectedRequiredState: Int
            var actualStateIndex: Int?
            val resolved = resolveSelectedState(
                stateArray, actualStateData,
                selectedStateIndex, valueIndex, jsonObject, defaultState, disabled
            )
            // The first element is the state number used for the merge below.
            selectedRequiredState = resolved.first
            // A returned index wins; otherwise selectedStateIndex drives the templating.
            actualStateIndex = resolved.second ?: selectedStateIndex

            // The merge happens inline as the argument: state 1 passes jsonObject unchanged, and
            // state n merges "pr_n" first.
            var propsJson = TemplateProcessor.templateProps(
                dataKey,
                if (selectedRequiredState != 1) {
                    TemplateProcessor.mergeStateProps(jsonObject, "pr_${selectedRequiredState}")
                } else {
                    jsonObject
                },
                actualStateIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )


            // The ContainerProperties deserializer reads the container props of the custom view.
            val containerPropertiesDeserializer = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
            val container = containerPropertiesDeserializer.fromJson(
                propsJson,
                ContainerComponent::class.java
            )

            // Recorded before the render is launched.
            enqueue(container.id)

            Logger.log("CUSTOM STATE", "State $selectedRequiredState FOR ID ${container.id}")
            if(container.id == "49"){
                Logger.log("CUSTOM STATE", "State $propsJson")
                Logger.log("CUSTOM STATE", "${container.props.visibility}for ${container.id}")
            }

            // The listener has an empty body, so a tap on this container triggers nothing from
            // here.
            val clickListener = View.OnClickListener{

            }
            // isCustomActive selects the container scaling mode.
            ExperienceScaler.scaleContainerProperties(
                container.props,
                context,
                isCustomActive
            )
            CoroutineScope(Dispatchers.Main).launch {
                // HtmlViewBuilder receives the component, the parent, the empty listener,
                // isLastCta and this builder.
                HtmlViewBuilder(
                    component = container,
                    context = context,
                    render,
                    clickListener,
                    isLastCta,
                    this@KinesysUiBuilder
                ).build()
            }



        } catch (e: Exception) {
            // If the failure happened after enqueue, the id stays pending.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("CHTML Ui "), "KINESYS")
        }
    }

    /**
     * Grid-container builder. The first seven arguments go to resolveSelectedState; dataKey is the
     * template id; experienceId, topicId and experienceName become the event's campaign name,
     * display id and display name. ListContainerBuilder receives the full handler set, the two
     * stats objects and the state flags. onCtaClick handles a tap, sending _dismissClick as the
     * cta_id to triggerDeeplink.
     */
    fun addList(
        jsonObject: JsonObject,
        stateArray: JSONArray?,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String,
        experienceId: String,
        topicId: String,
        experienceName: String,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, String>,
        context: Context,
        render: ViewGroup,
        closeActions:      (Any?, Any?, Any?, Any?, Any?) -> Unit,
        renderDynamicTooltips:      (Any?, Any?, Any?, Any?, Any?) -> Unit,
        sendTooltipData:      (Any?, Any?, Any?, Any?, Any?) -> Unit,
        triggerDeeplink: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        handleCta:               (Any?, Any?, Any?, Any?, Any?) -> Unit,
        handleDeeplink:               (Any?, Any?, Any?, Any?, Any?) -> Unit,
        handleAction:               (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        getDataForDomRef: () -> Unit = {},
        topisStateIndex: Int? = null,
        isFreshCache: Boolean = false,
        _dismissClick: Int,
        isDismissable: Boolean = false,
        actualStats: JSONObject?,
        inAppStats: JSONObject?,
    ) {
        val t1 = System.currentTimeMillis()
        try {
            Logger.log("checking grid", "grid $jsonObject")
            // defaultState is the fixed state and disabled its switch.
            val (stateKey, actualStateIndex) = resolveSelectedState(stateArray, actualStateData, selectedStateIndex, valueIndex, jsonObject, defaultState, disabled)
            // A returned index wins; otherwise selectedStateIndex is used.
            val customIndex = actualStateIndex ?: selectedStateIndex

            val propsToRender = if (stateKey != 1) {
                TemplateProcessor.mergeStateProps(jsonObject, "pr_${stateKey}")
            } else {
                jsonObject
            }
            // Templated after the merge, with the same three sources as the countdown timer.
            val renderedProps = TemplateProcessor.templateProps(
                dataKey,
                propsToRender,
                customIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )
            Logger.log("List", "List added")

            val containerPropertiesDeserializer = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
            // The container is parsed from the templated tree.
            val container = containerPropertiesDeserializer.fromJson(
                renderedProps,
                ContainerComponent::class.java
            )

            // Recorded before the listener and the render are prepared.
            enqueue(container.id)

            val propsLastLevel = JsonUtils.getObject("props", JSONObject(renderedProps.toString()))

            val onClicks = propsLastLevel?.let { JsonUtils.getObject("onClicks", it) }
            val vars = onClicks?.let{ JsonUtils.getObject("vars", it)}
            val featureFromInteraction = onClicks?.let{
                JsonUtils.getString("function", it)
            }

            val fwiObject = onClicks?.let{ JsonUtils.getObject("fwi", it) }
            Logger.log("InteractionViews", fwiObject.toString())
            val type = onClicks?.let{ JsonUtils.getInt("type", it)}
            // Same code-to-name table as elsewhere; a missing onClicks gives "UNKNOWN".
            val typeString = when (type) {
                7 -> "EVENT"
                6 -> "CLOSE"
                5 -> "CLAIM"
                4 -> "ROOT"
                3 -> "DEEP_LINK"
                2 -> "EXTERNAL_URL"
                1 -> "NEXT_NUDGE"
                9 -> "NOTHING"
                8 -> "CB"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            var actionString = onClicks?.let{ JsonUtils.getString("target", it)}  ?: ""
            val (processedTarget,modifiedTarget)=TemplateProcessor.renderTemplateDetailed(
                dataKey,
                actionString,
                customIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )

            actionString = processedTarget

            // Without an onClicks block the list gets no click listener
            var clickListener: View.OnClickListener? = View.OnClickListener{ view ->
                onCtaClick(
                    typeString,
                    ref<String>(actionString),
                    vars,
                    dataKey,
                    ref<Int?>(customIndex),
                    stateArray,
                    actualNudgeJsonData,
                    inAppDatum,
                    wiUrl,
                    ref(featureFromInteraction),
                    fwiObject,
                    this@KinesysUiBuilder,
                    ref<JsonObject>(renderedProps),
                    experienceId,
                    topicId,
                    experienceName,
                    onClicks,
                    triggerDeeplink,
                    container,
                    _dismissClick,
                    view
                )
            }
            // Set to null after construction, so a grid without onClicks gets no listener.
            if (onClicks == null) {
                clickListener = null
            }
            // isFreshCache selects the container scaling mode and is also passed to the builder.
            ExperienceScaler.scaleContainerProperties(
                container.props,
                context,
                isFreshCache
            )
            CoroutineScope(Dispatchers.Main).launch {
                // ListContainerBuilder receives the listener holder, isDismissable, stateArray,
                // this builder, the stats objects, all callbacks and the state flags.
                ListContainerBuilder(
                    context = context,
                    component = container,
                    render,
                    ref<View.OnClickListener?>(clickListener),
                    isDismissable,
                    stateArray,
                    this@KinesysUiBuilder,
                    dataKey,
                    wiUrl,
                    actualStats,
                    inAppStats,
                    inAppDatum,
                    topisStateIndex,
                    closeActions,
                    renderDynamicTooltips,
                    sendTooltipData,
                    triggerDeeplink,
                    handleCta,
                    handleDeeplink,
                    isFreshCache,
                    getDataForDomRef,
                    actualNudgeJsonData,
                    handleAction,
                    disabled,
                    defaultState
                ).build()
            }

        } catch (e: Exception) {
            // Failures are logged with the "List Ui " prefix.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("List Ui "), "KINESYS")
        }
    }

    /**
     * Scratch-card builder. Its steps match addList, and it also builds a copy of the templated
     * tree with props.modal set to false for the renderer. The listener exists only with onClicks
     * and calls dispatchInteractionContainerClick. ScratchCardRenderer receives the state number,
     * the chosen index, deliveryIndex, isLastCta and the full handler set.
     */
    fun addScratchcard(
        jsonObject: JsonObject,
        stateArray: JSONArray?,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String,
        experienceId: String,
        topicId: String,
        experienceName: String,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, String>,
        context: Context,
        render: ViewGroup,
        closeActions:      (Any?, Any?, Any?, Any?, Any?) -> Unit,
        renderDynamicTooltips:      (Any?, Any?, Any?, Any?, Any?) -> Unit,
        sendTooltipData:      (Any?, Any?, Any?, Any?, Any?) -> Unit,

        triggerDeeplink: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        handleCta:               (Any?, Any?, Any?, Any?, Any?) -> Unit,
        handleDeeplink:               (Any?, Any?, Any?, Any?, Any?) -> Unit,
        handleAction:               (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        getDataForDomRef: () -> Unit = {},
        topisStateIndex: Int? = null,
        isFreshCache: Boolean = false,
        _dismissClick: Int,
        isDismissable: Boolean = false,
        actualStats: JSONObject?,
        inAppStats: JSONObject?,
        deliveryIndex: Int?,
        isLastCta: Boolean,
    ) {
        val t1 = System.currentTimeMillis()
        try {
            // defaultState is the fixed state and disabled its switch.
            var (stateKey, actualStateIndex) = resolveSelectedState(stateArray, actualStateData, selectedStateIndex, valueIndex, jsonObject, defaultState, disabled)
            var customIndex = actualStateIndex ?: selectedStateIndex

            val propsToRender = if (stateKey != 1) {
                TemplateProcessor.mergeStateProps(jsonObject, "pr_${stateKey}")
            } else {
                jsonObject
            }
            val renderedProps = TemplateProcessor.templateProps(
                dataKey,
                propsToRender,
                customIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )


            // props is a copy of the templated tree with props.modal forced to false. scratchJson
            // comes from this copy, while the container below is parsed from renderedProps, which
            // keeps its original modal value.
            val props = JSONObject(renderedProps.toString())
            val propstwo = JsonUtils.getObject("props", props)
            // When the tree has no props, propstwo is null and nothing is set here.
            propstwo?.put("modal", false)
            // org.json's put with a null value removes the key, so a tree without props stays
            // without it.
            props.put("props", propstwo)

            // Converted to Gson for the renderer, which takes scratchJson as a JsonObject holder.
            var scratchJson = JsonKeyMapper.toGsonObject(props)

            val updatedJsonString = scratchJson.toString()
            Logger.log("Updated JSON", updatedJsonString)


            val containerPropertiesDeserializer = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
            // Parsed from renderedProps, not from the copy with modal turned off.
            val container = containerPropertiesDeserializer.fromJson(
                renderedProps,
                ContainerComponent::class.java
            )

            // Recorded before the listener and the render are prepared.
            enqueue(container.id)

            val propstwoObject = JSONObject(renderedProps.toString())
            val propsLastLevel = JsonUtils.getObject("props", propstwoObject)

            val onClicks = propsLastLevel?.let { JsonUtils.getObject("onClicks", it) }
            val vars = onClicks?.let{ JsonUtils.getObject("vars", it)}
            val featureFromInteraction = onClicks?.let{
                JsonUtils.getString("function", it)
            }

            val fwiObject = onClicks?.let{ JsonUtils.getObject("fwi", it) }
            Logger.log("InteractionViews", fwiObject.toString())
            val type = onClicks?.let{ JsonUtils.getInt("type", it)}
            val typeString = when (type) {
                7 -> "EVENT"
                6 -> "CLOSE"
                5 -> "CLAIM"
                4 -> "ROOT"
                3 -> "DEEP_LINK"
                2 -> "EXTERNAL_URL"
                1 -> "NEXT_NUDGE"
                9 -> "NOTHING"
                8 -> "CB"
                10 -> "STREAK_REPAIR"
                11 -> "SUBMIT_FORM"
                else -> "UNKNOWN"
            }

            // A missing target becomes the empty string, which is then templated.
            var actionString = onClicks?.let{ JsonUtils.getString("target", it)}  ?: ""
            val (processedTarget,modifiedTarget)=TemplateProcessor.renderTemplateDetailed(
                dataKey,
                actionString,
                customIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )

            actionString = processedTarget

            // Without an onClicks block the scratchcard gets no click listener
            var clickListener: View.OnClickListener? = View.OnClickListener{ view ->
                dispatchInteractionContainerClick(
                    typeString,
                    ref<String>(actionString),
                    vars,
                    dataKey,
                    ref<Int?>(customIndex),
                    stateArray,
                    actualNudgeJsonData,
                    inAppDatum,
                    wiUrl,
                    ref<String?>(featureFromInteraction),
                    fwiObject,
                    this@KinesysUiBuilder,
                    ref<JsonObject>(renderedProps),
                    experienceId,
                    topicId,
                    experienceName,
                    onClicks,
                    triggerDeeplink,
                    container,
                    _dismissClick,
                    view
                )

            }
            // Set to null after construction, so a scratch card without onClicks gets no listener.
            if (onClicks == null) {
                clickListener = null
            }
            // isFreshCache selects the container scaling mode.
            ExperienceScaler.scaleContainerProperties(
                container.props,
                context,
                isFreshCache
            )
            CoroutineScope(Dispatchers.Main).launch {
                // The state number goes in an IntRef and the index in an ObjectRef; scratchJson,
                // with modal off, is passed by name.
                ScratchCardRenderer(
                    context = context,
                    component = container,
                    render,
                    ref<View.OnClickListener?>(clickListener),
                    Ref.IntRef().also { it.element = stateKey },
                    this@KinesysUiBuilder,
                    isDismissable,
                    isFreshCache,
                    wiUrl,
                    ref<Int?>(customIndex),
                    deliveryIndex,
                    actualStats,
                    inAppStats,
                    inAppDatum,
                    getDataForDomRef,
                    actualNudgeJsonData,
                    closeActions,
                    renderDynamicTooltips,
                    sendTooltipData,
                    triggerDeeplink,
                    handleCta,
                    handleDeeplink,
                    handleAction,
                    topisStateIndex,
                    disabled,
                    defaultState,
                    scratchJson = ref<JsonObject>(scratchJson),
                    isLastCta
                ).render()
            }

        } catch (e: Exception) {
            // Failures are logged with the "Scratchcard Ui " prefix.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Scratchcard Ui "), "KINESYS")
        }
    }

    /**
     * Stepper builder. interactions is the state array, store the subtask map, index1 and index2
     * the indexes, rawJsonArr the fixed state and autoIncrementFlag its switch. targetId is the
     * template id. The templated tree is parsed twice, and ContainerRenderJob receives both copies
     * and the raw json together with every callback.
     */
    fun renderStepper(
        json: JsonObject,
        interactions: JSONArray?,
        store: JSONObject?,
        index1: Int?,
        index2: Int?,
        autoIncrementFlag: Boolean,
        rawJsonArr: Int,
        targetId: String,
        globalData: JSONObject?,
        data: JSONObject?,
        storeVars: HashMap<String, String>,
        context: Context,
        parentContainer: ViewGroup,
        onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onMarkDone: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onNavigate: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onSwipeStart: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onSwipeEnd: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onRepeatEach: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onQuizSubmit: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onDismiss: () -> Unit,
        dataIndex: Int?,
        useRawIndex: Boolean,
        disableTemplates: Boolean,
        textJson: JSONObject?,
        textChange: JSONObject?,
        stepperIndex: Int?
    ) {


        try {



            // The arguments follow resolveSelectedState's order, so rawJsonArr is returned as the
            // state when autoIncrementFlag is true.
            val unstableState = resolveSelectedState(interactions, store, index1, index2, json, rawJsonArr, autoIncrementFlag)
            var size = unstableState.first
            val storeIndex = unstableState.second
            // rawIndex starts at index1 and is replaced by a returned index.
            var rawIndex = index1

            // Example: index1 2 with a returned 4 templates against entry 4.
            if (storeIndex != null) {

                rawIndex = storeIndex


            }


            Logger.log("Step", "Step added")
            val tempJsonString = json.toString();
            Logger.log("Stepper in Actual", tempJsonString);
            var tempJson = json;
            // The state merge works as elsewhere; both branches log the chosen tree with the state
            // number appended.
            if(size != 1) {
                tempJson = TemplateProcessor.mergeStateProps(json, "pr_" + size);
                Logger.log("Stepper in if", tempJson.toString() + size);
            } else {
                tempJson = json;
                Logger.log("Stepper in else", tempJson.toString() + size);
            }

            // globalData, data and storeVars are the template sources.
            val beta = TemplateProcessor.templateProps(
                targetId,
                tempJson,
                rawIndex,
                interactions,
                globalData,
                data,
                storeVars
            )

            // The templated tree is parsed into two separate ContainerComponent objects. Only the
            // second is enqueued and scaled, and ContainerRenderJob receives both along with the
            // raw json.
            val stepperComponent = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
                .fromJson(
                    beta,
                    ContainerComponent::class.java
                )

            // A second, independent parse of the same tree; changes made to one object do not
            // affect the other.
            val preRenderFixComponent = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(
                    beta,
                    ContainerComponent::class.java
                )

            // Only the second copy's id is recorded.
            enqueue(preRenderFixComponent.id);

            Logger.log("stepperComponent",stepperComponent.toString())

            Logger.log("stepperComponent",preRenderFixComponent.toString())


            // useRawIndex selects the container scaling mode.
            com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler.scaleContainerProperties(preRenderFixComponent.props, context, useRawIndex)
            val localData = data
            val localStoreVars = storeVars
                // ContainerRenderJob is invoked directly with the launched coroutine's scope.
                CoroutineScope(Dispatchers.Main).launch {

                        ContainerRenderJob(
                        context,
                        stepperComponent,
                        json,
                        preRenderFixComponent,
                        parentContainer,
                        Ref.IntRef().also { it.element = size },
                        ref<Int?>(rawIndex),
                        stepperIndex,
                        onSwipeStart,
                        disableTemplates,
                        this@KinesysUiBuilder,
                        useRawIndex,
                        localStoreVars,
                        textJson,
                        textChange,
                        localData,
                        onDismiss,
                        globalData,
                        onItemTap,
                        onMarkDone,
                        onNavigate,
                        onSwipeEnd,
                        onRepeatEach,
                        onQuizSubmit,
                        dataIndex,
                        autoIncrementFlag,
                        rawJsonArr
                    ).invoke(this)

                }
        } catch (e: Exception) {
            // Failures are logged with the "Step Ui " prefix.
            ExceptionLogger.logException(e, StringBuilder("Step Ui "), "KINESYS");
        }


    }


    /**
     * Runs when a share button is tapped. In order: applies textFormat (the fwi object) through
     * applyInteraction, evaluates the globals with eventKey, stores textFormatProperties, sends
     * NUDGE_COMPONENT_CTA_CLICK, calls onItemTap when globalData (the onClicks object) is present,
     * and then opens the share chooser. currentIndex is the cta_id.
     */
    fun handleShareClick(ctype: String, target: String, src: JsonObject, textFormat: JSONObject?, campaignId: String, c_Index: Int?, interactions: JSONArray?, store: JSONObject?, data: JSONObject?, storeVars: HashMap<String, String>, eventKey: String?, textFormatProperties: JSONObject?, campaignName: String, displayId: String, displayName: String, globalData: JSONObject?, onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit, Shareprops: ImageComponent, currentIndex: Int, context: Context, v: View) {
        var Variables = HashMap<String, Any?>();
        Variables["CLICK_TYPE"] = ctype;
        Variables["TARGET"] = target.toString();

        // A missing name keeps "NOT AVAILABLE" in WIDGET_NAME.
        var componentName = "NOT AVAILABLE";
        val props = src.getAsJsonObject("props");
        if (props != null) {
            componentName = props.get("name")?.asString ?: componentName;
        }
        // applyInteraction receives this builder's configJson, configJson2 and container as they
        // stand at tap time.
        if (textFormat != null) {
            InteractionHelper.applyInteraction(textFormat, campaignId, c_Index, interactions, store, data, storeVars, ctype, configJson, configJson2, container);
        }
        // Runs even without an interaction object, so the globals are evaluated on every tap.
        InteractionHelper.evaluateGlobalVars(campaignId, storeVars, eventKey);
        if (textFormatProperties != null) {
            InteractionHelper.storeVariables(campaignId, textFormatProperties);
        }
        // A missing id leaves WIDGET_ID empty.
        var componentId = "";
        if (src.get("id") != null) {
            componentId = src.get("id")?.asString ?: componentId;
        }
        Variables["CAMPAIGN_ID"] = campaignId;
        Variables["CAMPAIGN_NAME"] = campaignName;
        Variables["DISPLAY_ID"] = displayId;
        Variables["DISPLAY_NAME"] = displayName;
        Variables["WIDGET_NAME"] = componentName;
        Variables["WIDGET_ID"] = componentId;
        // The event is sent before onItemTap and before the chooser opens.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, Variables));
        // onItemTap gets "SHARE_INTENT" in the target slot, together with closeRoot.
        if (globalData != null) {
            onItemTap(Shareprops.id, ctype, "SHARE_INTENT", currentIndex, Shareprops.props.closeRoot);
        }
        Log.d("Share", "Share Intent Triggered "+ Shareprops.props.shareText)
        // An ACTION_SEND chooser carrying plain text; the shareText was templated when the button
        // was built.
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, Shareprops.props.shareText)
        shareIntent.type = "text/plain"
        // The chooser is started from the context handed to the builder.
        context.startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    /**
     * Runs when a copy button is tapped. It templates copyText at tap time, runs the interaction
     * steps in the same order as a share, sends the event, calls onItemTap with "COPY_INTENT"
     * whether or not onClicks exists, puts the text on the clipboard, and shows a toast when
     * showToast is true.
     */
    private fun handleCopyClick(ctype: String, target: String, context: Context, src: JsonObject, props: ImageComponent, textFormat: JSONObject?, campaignId: String, c_Index: Int?, interactions: JSONArray?, store: JSONObject?, data: JSONObject?, storeVars: HashMap<String, String>, eventKey: String?, textFormatProperties: JSONObject?, campaignName: String, displayId: String, displayName: String, onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit, currentIndex: Int, v: View) {
        var Variables = HashMap<String, Any?>();
        Variables["CLICK_TYPE"] = ctype;
        Variables["TARGET"] = target.toString();

        // The clipboard service comes from the tap's context.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
        val propsJson = src.getAsJsonObject("props");
        val copyText = propsJson?.get("copyText")?.asString;
        // copyText is templated at tap time with the six-argument form; a missing copyText copies
        // an empty string.
        val (templatedCopyText, eventData) = if(copyText != null) {
            TemplateProcessor.renderTemplateDetailed(
                campaignId,
                copyText,
                c_Index,
                interactions,
                store,
                data
            )
        } else {
            Pair("", "");
        }
        // Written back onto the component, so onItemTap and the clip read the templated text.
        props.props.copyText = templatedCopyText;
        // The clip is created before the interaction steps run but is only set on the clipboard
        // after onItemTap.
        val clip = ClipData.newPlainText("Copied To Clipboard", props.props.copyText);
        var componentName = "NOT AVAILABLE";
        val props1 = src.getAsJsonObject("props");
        if (props1 != null) {
            componentName = props1.get("name")?.asString ?: componentName;
        }
        // The interaction uses this builder's own container and config objects.
        if (textFormat != null) {
            InteractionHelper.applyInteraction(textFormat, campaignId, c_Index, interactions, store, data, storeVars, ctype, configJson, configJson2, this.container);
        }
        InteractionHelper.evaluateGlobalVars(campaignId, storeVars, eventKey);
        if (textFormatProperties != null) {
            InteractionHelper.storeVariables(campaignId, textFormatProperties);
        }
        var componentId = "";
        if (src.get("id") != null) {
            componentId = src.get("id")?.asString ?: componentId;
        }
        Variables["CAMPAIGN_ID"] = campaignId;
        Variables["CAMPAIGN_NAME"] = campaignName;
        Variables["DISPLAY_ID"] = displayId;
        Variables["DISPLAY_NAME"] = displayName;
        Variables["WIDGET_NAME"] = componentName;
        Variables["WIDGET_ID"] = componentId;
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, Variables));
        // onItemTap runs before the clipboard is set, with "COPY_INTENT" as the type and the
        // copied text in the target slot.
        onItemTap(props.id, "COPY_INTENT", props.props.copyText!!, currentIndex, props.props.closeRoot);
        // Replaces whatever the clipboard held.
        clipboard.setPrimaryClip(clip)
        val props3 = src.getAsJsonObject("props");
        val toastText = props3?.get("toastMessage")?.asString;
        // toastMessage is templated at tap time, just like copyText.
        val (templatedToastText, eventData2) = if(toastText != null) {
            TemplateProcessor.renderTemplateDetailed(
                campaignId,
                toastText,
                c_Index,
                interactions,
                store,
                data
            )
        } else {
            Pair("", "");
        }
        props.props.toastMessage = templatedToastText;
        Logger.log("Copy Button Clicked", "Here")
        // The toast shows only when showToast is exactly true; null counts as false.
        if(props.props.showToast == true) {
            Toast.makeText(context, props.props.toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs when an image with onClicks is tapped. It applies textFormat, evaluates the globals,
     * stores textFormatProperties, sends NUDGE_COMPONENT_CTA_CLICK, and calls onItemTap with the
     * image id, type, target, currentIndex and closeRoot when globalData is present.
     */
    fun handleTargetClick(ctype: String, target: String, src: JsonObject, textFormat: JSONObject?, campaignId: String, c_Index: Int?, interactions: JSONArray?, store: JSONObject?, data: JSONObject?, storeVars: HashMap<String, String>, eventKey: String?, textFormatProperties: JSONObject?, campaignName: String, displayId: String, displayName: String, globalData: JSONObject?, onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit, props: ImageComponent, currentIndex: Int, v: View) {
        var Variables = HashMap<String, Any?>();
        Variables["CLICK_TYPE"] = ctype;
        Variables["TARGET"] = target.toString();

        var componentName = "NOT AVAILABLE";
        val props1 = src.getAsJsonObject("props");
        if (props1 != null) {
            componentName = props1.get("name")?.asString ?: componentName;
        }
        // Uses this builder's configJson, configJson2 and container at tap time.
        if (textFormat != null) {
            InteractionHelper.applyInteraction(textFormat, campaignId, c_Index, interactions, store, data, storeVars, ctype, configJson, configJson2, this.container);
        }
        InteractionHelper.evaluateGlobalVars(campaignId, storeVars, eventKey);
        if (textFormatProperties != null) {
            InteractionHelper.storeVariables(campaignId, textFormatProperties);
        }
        var componentId = "";
        if (src.get("id") != null) {
            componentId = src.get("id")?.asString ?: componentId;
        }
        Variables["CAMPAIGN_ID"] = campaignId;
        Variables["CAMPAIGN_NAME"] = campaignName;
        Variables["DISPLAY_ID"] = displayId;
        Variables["DISPLAY_NAME"] = displayName;
        Variables["WIDGET_NAME"] = componentName;
        Variables["WIDGET_ID"] = componentId;
        // The event carries the campaign and display fields from exp, lowerType, box and mods.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, Variables));
        // globalData is the onClicks object; images without it have no listener at all.
        if(globalData != null) {
            onItemTap(props.id, ctype, target, currentIndex, props.props.closeRoot);
        }
    }

    /**
     * Click handlers the builders' listeners call. Each receives the builder and reads container,
     * configJson and configJson2 from it at tap time, then sends one NUDGE_COMPONENT_CTA_CLICK
     * event.
     */
    companion object {

        /**
         * Runs when a text is tapped. globalVars (the fwi object) is applied first, then the
         * globals are evaluated with funcs, then serviceData (the vars) is stored. The event
         * carries the campaign and display fields, and onTextClick runs only when onClick is
         * present.
         */
        fun handleTextClick(
            eventType: String,
            eventTarget: String,
            globalVars: JSONObject?,
            taskId: String,
            taskInstanceID: Int?,
            actionArr: JSONArray?,
            localVar: JSONObject?,
            styles: JSONObject?,
            variables: HashMap<String, String>,
            class_object: KinesysUiBuilder,
            funcs: String?,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onTextClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            textComp: TextComponent,
            cta_id: Int,
            view: View
        ) {
            val data: HashMap<String, Any?> = HashMap()
            data["CLICK_TYPE"] = eventType
            data["TARGET"] = eventTarget.toString()

            // The id and closeRoot are read from the parsed component, not from the JSON.
            val compId = textComp.id
            val close = textComp.props.closeRoot

            // The interaction runs before the globals are evaluated, which is the reverse of the
            // container and button handlers.
            globalVars?.let { gVars ->
                InteractionHelper.applyInteraction(
                    gVars,
                    taskId,
                    taskInstanceID,
                    actionArr,
                    localVar,
                    styles,
                    variables,
                    eventType,
                    class_object.configJson,
                    class_object.configJson2,
                    class_object.container
                )
            }

            // Runs on every tap, even with a null funcs.
            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            // vars are stored after the evaluation.
            serviceData?.let { InteractionHelper.storeVariables(taskId, it) }

            // analytics/extra
            val props = updatedJson.getAsJsonObject("props")
            // WIDGET_NAME falls back to "NOT AVAILABLE" and WIDGET_ID to an empty string.
            val pName: String = props?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId: String = updatedJson.get("id")?.asString ?: ""

            data["CAMPAIGN_ID"] = taskId
            data["CAMPAIGN_NAME"] = taskName
            data["DISPLAY_ID"] = displayId
            data["DISPLAY_NAME"] = displayName
            data["WIDGET_NAME"] = pName
            data["WIDGET_ID"] = widgetId

            // single emit path
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    event = NCM.NUDGE_COMPONENT_CTA_CLICK.name,
                    data = data
                )
            )

            // Without an onClicks block the event is still sent, but the callback is skipped.
            onClick?.let { onTextClick.invoke(compId, eventType, eventTarget, cta_id, close) }
        }


        /**
         * Runs when a container is tapped. globalVars (the vars) is stored first, the globals are
         * evaluated, then serviceData (the fwi object) is applied. After the event,
         * onContainerClick runs only when onClick is present, with the component id, type, target,
         * cta_id and closeRoot.
         */
        fun handleContainerClick(
            eventType: String,
            eventTarget: String,
            globalVars: JSONObject?,
            taskId: String,
            taskInstanceID: Int?,
            actionArr: JSONArray?,
            localVar: JSONObject?,
            styles: JSONObject?,
            variables: HashMap<String, String>,
            class_object: KinesysUiBuilder,
            funcs: String?,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onContainerClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            boxComp: ContainerComponent,
            cta_id: Int,
            view: View
        ) {
            val data: HashMap<String, Any?> = HashMap()
            data["CLICK_TYPE"] = eventType
            data["TARGET"] = eventTarget.toString()

            val compId = boxComp.id
            val close = boxComp.props.closeRoot

            // Storing comes first here, so the evaluation and the interaction see the new values.
            globalVars?.let { gVars ->
                InteractionHelper.storeVariables(taskId, gVars)
            }

            // Runs on every tap, even with a null funcs.
            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            Logger.d("InteractionViews", serviceData.toString())
            // The interaction receives this builder's container and config objects.
            serviceData?.let { InteractionHelper.applyInteraction(
                it,
                taskId,
                taskInstanceID,
                actionArr,
                localVar,
                styles,
                variables,
                eventType,
                class_object.configJson,
                class_object.configJson2,
                class_object.container
            ) }

            // analytics/extra
            val props = updatedJson.getAsJsonObject("props")
            val pName: String = props?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId: String = updatedJson.get("id")?.asString ?: ""

            data["CAMPAIGN_ID"] = taskId
            data["CAMPAIGN_NAME"] = taskName
            data["DISPLAY_ID"] = displayId
            data["DISPLAY_NAME"] = displayName
            data["WIDGET_NAME"] = pName
            data["WIDGET_ID"] = widgetId

            // single emit path
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    event = NCM.NUDGE_COMPONENT_CTA_CLICK.name,
                    data = data
                )
            )

            // Skipped without an onClicks block; the event above is still sent.
            onClick?.let { onContainerClick.invoke(compId, eventType, eventTarget, cta_id, close) }
        }

        /**
         * Runs when a swipe is tapped. localVar (the fwi object) is applied, the globals are
         * evaluated, serviceData (the vars) is stored, and the event is sent. onSwipe then runs on
         * every tap with the id, type, target, cta_id and closeRoot.
         */
        fun handleSwipeClick(
            localVar: JSONObject?,
            taskId: String,
            taskInstanceID: Int?,
            actionArr: JSONArray?,
            localVar2: JSONObject?,
            styles: JSONObject?,
            variables: HashMap<String, String>,
            eventType: String,
            class_object: KinesysUiBuilder,
            funcs: String?,
            serviceData: JSONObject?,
            eventTarget: String,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onSwipe: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            textComp: TextComponent,
            cta_id: Int,
            view: View
        ) {
            // run interaction first if any
            localVar?.let {
                InteractionHelper.applyInteraction(
                    it,
                    taskId,
                    taskInstanceID,
                    actionArr,
                    localVar2,
                    styles,
                    variables,
                    eventType,
                    class_object.configJson,
                    class_object.configJson2,
                    class_object.container
                )
            }
            // Runs on every tap, even with a null funcs.
            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            serviceData?.let { InteractionHelper.storeVariables(taskId, it) }

            // UI callback
            val swipeData = HashMap<String, Any?>()
            // The event map is built after the interaction steps.
            swipeData["CLICK_TYPE"] = eventType
            swipeData["TARGET"] = eventTarget.toString()


            val compId = textComp.id
            val close = textComp.props.closeRoot
            // analytics/extra
            val props = updatedJson.getAsJsonObject("props")
            val pName: String = props?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId: String = updatedJson.get("id")?.asString ?: ""


            swipeData["CAMPAIGN_ID"] = taskId
            swipeData["CAMPAIGN_NAME"] = taskName
            swipeData["DISPLAY_ID"] = displayId
            swipeData["DISPLAY_NAME"] = displayName
            swipeData["WIDGET_NAME"] = pName
            swipeData["WIDGET_ID"] = widgetId

            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    event = NCM.NUDGE_COMPONENT_CTA_CLICK.name,
                    data = swipeData
                )
            )
            // Not guarded by onClicks, unlike the text, button and container handlers.
            onSwipe.invoke(compId, eventType, eventTarget.toString(), cta_id, close)

        }

        /**
         * Runs when a button is tapped. The order matches handleContainerClick: store globalVars
         * (the vars), evaluate the globals, apply serviceData (the fwi object), send the event,
         * then call onButtonClick when onClick is present.
         */
        fun handleButtonClick(
            globalVars: JSONObject?,
            taskId: String,
            taskInstanceID: Int?,
            actionArr: JSONArray?,
            localVar: JSONObject?,
            styles: JSONObject?,
            variables: HashMap<String, String>,
            funcs: String?,
            serviceData: JSONObject?,
            eventType: String,
            class_object: KinesysUiBuilder,
            eventTarget: String,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onButtonClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            textComp: TextComponent,
            cta_id: Int,
            view: View
        ) {
            // Storing comes first, so the evaluation sees the new values.
            globalVars?.let { gVars ->
                InteractionHelper.storeVariables(taskId, gVars)
            }

            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            Logger.d("InteractionViews", serviceData.toString())
            // The interaction receives this builder's container and config objects.
            serviceData?.let {
                InteractionHelper.applyInteraction(
                    it,
                    taskId,
                    taskInstanceID,
                    actionArr,
                    localVar,
                    styles,
                    variables,
                    eventType,
                    class_object.configJson,
                    class_object.configJson2,
                    class_object.container
                )
            }

            val data: HashMap<String, Any?> = HashMap()
            data["CLICK_TYPE"] = eventType
            data["TARGET"] = eventTarget.toString()

            // analytics/extra
            val props = updatedJson.getAsJsonObject("props")
            val pName: String = props?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId: String = updatedJson.get("id")?.asString ?: ""

            data["CAMPAIGN_ID"] = taskId
            data["CAMPAIGN_NAME"] = taskName
            data["DISPLAY_ID"] = displayId
            data["DISPLAY_NAME"] = displayName
            data["WIDGET_NAME"] = pName
            data["WIDGET_ID"] = widgetId

            // single emit path
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    event = NCM.NUDGE_COMPONENT_CTA_CLICK.name,
                    data = data
                )
            )

            // Reads the id and closeRoot from the parsed button when the tap happens.
            onClick?.let {
                onButtonClick.invoke(textComp.id, eventType, eventTarget, cta_id, textComp.props.closeRoot)
            }
        }

        /**
         * Runs when a countdown timer is tapped. The order matches handleTextClick: apply
         * globalVars (the fwi object), evaluate the globals, store serviceData (the vars), send
         * the event, then call onTimerClick when onClick is present.
         */
        fun handleTimerClick(
            eventType: String,
            eventTarget: String,
            globalVars: JSONObject?,
            taskId: String,
            taskInstanceID: Int?,
            actionArr: JSONArray?,
            localVar: JSONObject?,
            styles: JSONObject?,
            variables: HashMap<String, String>,
            class_object: KinesysUiBuilder,
            funcs: String?,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onTimerClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            timerComp: CountdownTimer,
            cta_id: Int,
            view: View
        )
        {
            val data: HashMap<String, Any?> = HashMap()
            data["CLICK_TYPE"] = eventType
            data["TARGET"] = eventTarget.toString()

            val compId = timerComp.id
            val close = timerComp.props.closeRoot
            // analytics/extra
            val props = updatedJson.getAsJsonObject("props")
            val pName: String = props?.get("name")?.asString ?: "NOT AVAILABLE"

            // The interaction runs before the globals are evaluated.
            globalVars?.let { gVars ->
                InteractionHelper.applyInteraction(
                    gVars,
                    taskId,
                    taskInstanceID,
                    actionArr,
                    localVar,
                    styles,
                    variables,
                    eventType,
                    class_object.configJson,
                    class_object.configJson2,
                    class_object.container
                )
            }

            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            serviceData?.let { InteractionHelper.storeVariables(taskId, it) }

            val widgetId: String = updatedJson.get("id")?.asString ?: ""

            data["CAMPAIGN_ID"] = taskId
            data["CAMPAIGN_NAME"] = taskName
            data["DISPLAY_ID"] = displayId
            data["DISPLAY_NAME"] = displayName
            data["WIDGET_NAME"] = pName
            data["WIDGET_ID"] = widgetId

            // single emit path
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    event = NCM.NUDGE_COMPONENT_CTA_CLICK.name,
                    data = data
                )
            )

            // Skipped without an onClicks block.
            onClick?.let { onTimerClick.invoke(compId, eventType, eventTarget, cta_id, close) }

        }

        /**
         * Runs when a RiveWidget image is tapped. The order matches handleTextClick: apply the fwi
         * object, evaluate the globals, store the vars, send the event, then call onImageClick
         * when onClick is present.
         */
        fun handleImageClick(
            eventType: String,
            eventTarget: String,
            globalVars: JSONObject?,
            taskId: String,
            taskInstanceID: Int?,
            actionArr: JSONArray?,
            localVar: JSONObject?,
            styles: JSONObject?,
            variables: HashMap<String, String>,
            class_object: KinesysUiBuilder,
            funcs: String?,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onImageClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            component: ImageComponent,

            cta_id: Int,
            view: View
        ) {
            val data: HashMap<String, Any?> = HashMap()
            data["CLICK_TYPE"] = eventType
            data["TARGET"] = eventTarget.toString()

            val compId = component.id
            val close = component.props.closeRoot
            // analytics/extra
            val props = updatedJson.getAsJsonObject("props")
            val pName: String = props?.get("name")?.asString ?: "NOT AVAILABLE"

            globalVars?.let { gVars ->
                InteractionHelper.applyInteraction(
                    gVars,
                    taskId,
                    taskInstanceID,
                    actionArr,
                    localVar,
                    styles,
                    variables,
                    eventType,
                    class_object.configJson,
                    class_object.configJson2,
                    class_object.container
                )
            }

            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            serviceData?.let { InteractionHelper.storeVariables(taskId, it) }

            val widgetId: String = updatedJson.get("id")?.asString ?: ""

            data["CAMPAIGN_ID"] = taskId
            data["CAMPAIGN_NAME"] = taskName
            data["DISPLAY_ID"] = displayId
            data["DISPLAY_NAME"] = displayName
            data["WIDGET_NAME"] = pName
            data["WIDGET_ID"] = widgetId

            // single emit path
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    event = NCM.NUDGE_COMPONENT_CTA_CLICK.name,
                    data = data
                )
            )

            // Skipped without an onClicks block; images without onClicks have no listener anyway.
            onClick?.let { onImageClick.invoke(compId, eventType, eventTarget, cta_id, close) }
        }

        /**
         * Runs addCompVarsToSdata with isSingleArrayItem always set to false.
         */
        private fun runArrayAction(
            classObject: KinesysUiBuilder,
            invoke: JSONArray,
            js: JSONObject
        ) {
            // Changes invoke in place.
            classObject.addCompVarsToSdata(invoke, js, false)
        }

    // Click handlers that run the configured interactions, send the CTA click event
    // and call the component's click handler.
        @JvmStatic
        fun dispatchContainerCtaClick(
            type: String,
            target: Ref.ObjectRef<String>,
            actionJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            actionArray: JSONArray?,
            extraConfig: JSONObject?,
            extraConfig2: JSONObject?,
            customData: HashMap<String, String>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            // The target is read from its holder when the tap happens.
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            // toString on the held String adds nothing, but it keeps the map's value type
            // non-null.
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.storeVariables(taskId, actionJson)
            }
            // Storing actionJson comes first, so the evaluation and the interaction see the new
            // values.
            InteractionHelper.evaluateGlobalVars(taskId, customData, funcs.element)
            Logger.log("InteractionViews", interactionJson.toString())
            // The interaction receives this builder's container and config objects.
            if (interactionJson != null) {
                InteractionHelper.applyInteraction(interactionJson, taskId, index.element, actionArray, extraConfig, extraConfig2, customData, type, builder.configJson, builder.configJson2, builder.container)
            }
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            event["CAMPAIGN_ID"] = taskId
            event["CAMPAIGN_NAME"] = taskName
            event["DISPLAY_ID"] = rootId
            event["DISPLAY_NAME"] = rootName
            event["WIDGET_NAME"] = widgetName
            event["WIDGET_ID"] = widgetId
            val callback = NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, event)
            NudgeGlobalCallbackManager.dispatchEvent(callback)
            // clickJson is the onClicks object; without it only the event is sent.
            if (clickJson != null) {
                containerClickHandler(
                    component.id,
                    type,
                    target.element,
                    position,
                    component.props.closeRoot,
                )
            }
        }

        /**
         * Same steps as dispatchContainerCtaClick: store actionJson, evaluate the globals, apply
         * interactionJson, send the event, and call containerClickHandler when clickJson is
         * present. addScratchcard's listener calls this one.
         */
        @JvmStatic
        fun dispatchInteractionContainerClick(
            type: String,
            target: Ref.ObjectRef<String>,
            actionJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            actionArray: JSONArray?,
            extraConfig: JSONObject?,
            extraConfig2: JSONObject?,
            customData: HashMap<String, String>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.storeVariables(taskId, actionJson)
            }
            InteractionHelper.evaluateGlobalVars(taskId, customData, funcs.element)
            Logger.log("InteractionViews", interactionJson.toString())
            if (interactionJson != null) {
                InteractionHelper.applyInteraction(interactionJson, taskId, index.element, actionArray, extraConfig, extraConfig2, customData, type, builder.configJson, builder.configJson2, builder.container)
            }
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            event["CAMPAIGN_ID"] = taskId
            event["CAMPAIGN_NAME"] = taskName
            event["DISPLAY_ID"] = rootId
            event["DISPLAY_NAME"] = rootName
            event["WIDGET_NAME"] = widgetName
            event["WIDGET_ID"] = widgetId
            val callback = NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, event)
            NudgeGlobalCallbackManager.dispatchEvent(callback)
            if (clickJson != null) {
                containerClickHandler(
                    component.id,
                    type,
                    target.element,
                    position,
                    component.props.closeRoot,
                )
            }
        }

        /**
         * Same steps as dispatchContainerCtaClick; addListItem's listener calls this one, with
         * depthLevel as the position.
         */
        @JvmStatic
        fun dispatchContainerClickWithHandler(
            type: String,
            target: Ref.ObjectRef<String>,
            actionJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            actionArray: JSONArray?,
            extraConfig: JSONObject?,
            extraConfig2: JSONObject?,
            customData: HashMap<String, String>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.storeVariables(taskId, actionJson)
            }
            InteractionHelper.evaluateGlobalVars(taskId, customData, funcs.element)
            Logger.log("InteractionViews", interactionJson.toString())
            if (interactionJson != null) {
                InteractionHelper.applyInteraction(interactionJson, taskId, index.element, actionArray, extraConfig, extraConfig2, customData, type, builder.configJson, builder.configJson2, builder.container)
            }
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            event["CAMPAIGN_ID"] = taskId
            event["CAMPAIGN_NAME"] = taskName
            event["DISPLAY_ID"] = rootId
            event["DISPLAY_NAME"] = rootName
            event["WIDGET_NAME"] = widgetName
            event["WIDGET_ID"] = widgetId
            val callback = NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, event)
            NudgeGlobalCallbackManager.dispatchEvent(callback)
            if (clickJson != null) {
                containerClickHandler(
                    component.id,
                    type,
                    target.element,
                    position,
                    component.props.closeRoot,
                )
            }
        }

        /**
         * addList's listener calls this. Its steps match the dispatchers above: store actions,
         * evaluate the globals, apply interactionJson, send the event, and call
         * containerClickHandler when hoverInteractionJson (the onClicks object) is present.
         */
        private fun onCtaClick(
            type: String,
            target: Ref.ObjectRef<String>,
            actions: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            array: JSONArray?,
            tag: JSONObject?,
            jsonMap: JSONObject?,
            customData: HashMap<String, String>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            hoverInteractionJson: JSONObject?,
            containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            container: ContainerComponent,
            position: Int,
            view: View,
        ) {
            val map = hashMapOf<String, Any?>(
                "CLICK_TYPE" to type,
                "TARGET" to target.element.toString()
            )
            if (actions != null) {
                InteractionHelper.storeVariables(taskId, actions)
            }
            // currentIndex holds the index read from its holder when the tap happens;
            // applyInteraction reads the holder again.
            val currentIndex = index.element
            InteractionHelper.evaluateGlobalVars(
                taskId,
                customData,
                funcs.element
            )

            Logger.log("InteractionViews", interactionJson.toString())
            interactionJson?.let {
                InteractionHelper.applyInteraction(interactionJson,
                    taskId,
                    index.element, array, tag, jsonMap, customData, type,  builder.configJson, builder.configJson2, builder.container)
            }

            

            val props = updatedjsonObject.element.getAsJsonObject("props")
            val name = props?.get("name")?.asString ?: "NOT AVAILABLE"
            val id = updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = name
            map["WIDGET_ID"] = id

            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // The position passed here is _dismissClick from addList.
            if (hoverInteractionJson != null) {
                containerClickHandler.invoke(container.id, type, target.element, position, container.props.closeRoot)
            }
        }
        /**
         * addScrollContainer's listener calls this. Its steps are the same as onCtaClick's;
         * depthLevel from addScrollContainer is the position.
         */
        private fun onCtaTap(
            type: String,
            target: Ref.ObjectRef<String>,
            actions: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            array: JSONArray?,
            tag: JSONObject?,
            jsonMap: JSONObject?,
            customData: HashMap<String, String>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            hoverInteractionJson: JSONObject?,
            containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
            container: ContainerComponent,
            position: Int,
            view:View
        ) {

            val map = hashMapOf<String, Any?>(
                "CLICK_TYPE" to type,
                "TARGET" to target.element.toString()
            )
            if (actions != null) {
                InteractionHelper.storeVariables(taskId, actions)
            }
            // The index holder is read when the tap happens.
            val currentIndex = index.element
            InteractionHelper.evaluateGlobalVars(
                taskId,
                customData,
                funcs.element
            )

            Logger.log("InteractionViews", interactionJson.toString())
            interactionJson?.let {
                InteractionHelper.applyInteraction(interactionJson,
                    taskId,
                    index.element, array, tag, jsonMap, customData, type,  builder.configJson, builder.configJson2, builder.container)
            }
            val props =
                updatedjsonObject.element.getAsJsonObject("props")
            val name = props?.get("name")?.asString ?: "NOT AVAILABLE"
            val id =
                updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = name
            map["WIDGET_ID"] = id
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // Without the onClicks object only the event is sent.
            if (hoverInteractionJson != null) {
                containerClickHandler.invoke(container.id, type, target.element, position, container.props.closeRoot)
            }
        }
    }
}

/** A shared holder for a value, as the click dispatchers and renderers take it. */
internal fun <T> ref(value: T): Ref.ObjectRef<T> = Ref.ObjectRef<T>().also { it.element = value }
