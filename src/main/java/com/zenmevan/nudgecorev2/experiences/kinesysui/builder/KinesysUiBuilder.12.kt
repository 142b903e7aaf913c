package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.NudgeWidget
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.functions.Function5
import kotlin.jvm.functions.Function6
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Turns widget JSON into views and reports widget clicks.
class KinesysUiBuilder(
    val actions: JSONArray?,
    private val injectionJson: JSONObject?,
    private val dismissHandler: (() -> Unit)?,
) {
    /**
     * Widget definitions looked up by id. buildWidgets dereferences this with !!, so while it is
     * null every widget throws and is skipped.
     */
    var jsonMap: JSONObject? = null
    var variables: HashMap<String, String> = HashMap()
    /**
     * buildWidgets reads rootId, currentTag, experienceId and currentId for most widget types, so
     * they must be assigned first. Reading one that is unset throws, and the catch in buildWidgets
     * silently drops that widget.
     */
    lateinit var rootId: String
    lateinit var currentTag: String
    lateinit var experienceId: String
    lateinit var currentId: String
    var configJson: JSONObject? = null
    var configJson2: JSONObject? = null
    var container: ViewGroup? = null
    /**
     * Ids waiting for applyJson, oldest first.
     */
    val pendingIds = ArrayList<String>()
    /**
     * Bound to the main looper, so every flushPending call runs on the main thread, whatever
     * thread called enqueue.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set from the first post in enqueue until flushPending finds the queue empty. It is the only
     * thing stopping two flush chains from running at once.
     */
    var dispatching = false

    /**
     * Gives the constructor's injection JSON under another name.
     */
    val campaignJson: JSONObject?
        get() = injectionJson

    /**
     * Adds an id to the first-in, first-out queue that flushPending drains one item every 100 ms
     * on the main looper. Only a call that finds the queue empty may start a run, and dispatching
     * blocks a second run while one is already scheduled.
     */
    internal fun enqueue(item: String) {
        // This must be read before the add below. Read afterwards it would always be false, and no
        // run would ever start.
        val shouldStartDispatching = pendingIds.isEmpty() // ✅ Check if this is the first item
        pendingIds.add(item) // ✅ Add item to list

        // If the queue is empty but dispatching is still true, a flush is already posted and will
        // take this item, so no second post is made. Example: A and B enqueued together give
        // flushes at 100 ms (takes A), 200 ms (takes B) and 300 ms (finds it empty and clears
        // dispatching).
        if (shouldStartDispatching && !dispatching) {
            dispatching = true // ✅ Mark as dispatching
            handler.postDelayed({ flushPending() }, 100) // ✅ Start processing with a small delay
        }
    }

    /**
     * Renders each entry of widgets into currentLayout according to its type. Each entry runs in
     * its own try, so a failure skips only that entry and the rest still render. Nothing is
     * reported when an entry fails.
     */
    fun buildWidgets(
        autoCloseEnabled: Boolean,
        isContainerClick: Boolean,
        updatedVariables: HashMap<String, Any?>,
        index: Int?,
        itemIndex: Int?,
        listProps: JSONObject?,
        animationProps: JSONObject?,
        widgets: JsonArray,
        interactionJson: JSONObject?,
        closeCallback: () -> Unit,
        context: Context,
        currentLayout: ViewGroup?,
        tagJson: JSONObject?,
        onTextClickHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
        onButtonClickHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
        onImageClickHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
        onStateClickHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
        onTextFieldHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
        onIntervalHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
        runTimeUpdatedHandler: Function6<Any?, Any?, Any?, Any?, Any?, Any?, Unit>,
        parentIndex: Int?,
        lastView: Boolean,
        level: Int,
        reset: Boolean,
    ) {
        widgets.forEach { element ->
            try {
                // Each entry must be a JSON object with a string "id". Anything else throws here,
                // and the entry is skipped.
                val json = element.asJsonObject
                val id = json["id"].asString
                // The entry is merged with the definition stored under its id in jsonMap. If no
                // definition is found, convertedObject is null and the entry draws nothing. The
                // Gson entry is first re-parsed from its text into a new org.json object, and that
                // object is what gets merged.
                val convertedObject =
                    JsonUtils.getObject(id, jsonMap!!)?.let {
                        JsonKeyMapper.mergeVariant(JSONObject(json.toString()), it)
                    }
                // Every merged object is given a "widgets" array, left empty when the key was
                // absent, so builders that read children never meet a missing key. A null object
                // is left alone.
                if (convertedObject?.has("widgets") != true) {
                    convertedObject?.put("widgets", JSONArray())
                }
                convertedObject?.let { widgetMap ->
                    if(id=="3")
                    {
                        Logger.log("json data 1", json.toString())
                        Logger.log("json data 2", JsonUtils.getObject(id, jsonMap!!)!!.toString())
                        Logger.log("json data 3", widgetMap.toString())
                    }

                    // Converted back to Gson because every builder below takes a Gson JsonObject.
                    val element = JsonKeyMapper.toGsonObject(widgetMap)
                    // A missing or non-numeric "type" throws and skips the entry. A number that
                    // matches no branch below renders nothing.
                    val type = element["type"].asInt
                    val gson = Gson()

                    when (type) {
                        NudgeWidget.Text.value -> {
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
                            createCopyUi(
                                element, actions, injectionJson, index, parentIndex, lastView, level, experienceId, currentId, rootId,
                                currentTag, tagJson, interactionJson, updatedVariables, context, currentLayout,
                                onImageClickHandler, isContainerClick, type,
                            )
                        }
                        NudgeWidget.RiveWidget.value -> {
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
                        // Five widget types share one container builder and receive the same
                        // handlers. The type is forwarded as its own argument.
                        NudgeWidget.Container.value,
                        NudgeWidget.EmptyState.value,
                        NudgeWidget.CarouselSlide.value,
                        NudgeWidget.StepItem.value,
                        NudgeWidget.ListItem.value,
                        -> {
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
                        // Unlike the container branches, addStep is given no currentId, rootId,
                        // currentTag or widget type.
                        NudgeWidget.Step.value -> {
                            addStep(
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
                        // Step containers and lists share one renderer, which receives no
                        // itemIndex.
                        NudgeWidget.StepContainer.value, NudgeWidget.List.value -> {
                            Logger.log("UI Generator", "StepConatiner")

                            renderStepContainer(element, actions, injectionJson, index, parentIndex, lastView,
                                level, experienceId, currentId, rootId, currentTag, tagJson, interactionJson,
                                updatedVariables, context, currentLayout, onTextClickHandler,
                                onButtonClickHandler, onImageClickHandler, onStateClickHandler, onTextFieldHandler,
                                onIntervalHandler, runTimeUpdatedHandler, closeCallback, parentIndex, isContainerClick, type,
                                autoCloseEnabled, listProps, animationProps)

                        }
                        NudgeWidget.GridContainer.value -> {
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
                        // This is the only branch that forwards reset.
                        NudgeWidget.ScratchCard.value -> {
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
                        // buildScrollContainer receives no closeCallback, listProps,
                        // animationProps or itemIndex.
                        NudgeWidget.Carousel.value -> {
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
                        // Receives no click handlers and no closeCallback.
                        NudgeWidget.CustomHTML.value -> {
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

    companion object {
        /**
         * Handles a CTA click in this order: store variables from actions, evaluate global vars,
         * apply interactionJson, then dispatch NUDGE_COMPONENT_CTA_CLICK with campaign, display
         * and widget details. onCtaTap below runs the same steps.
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
            customData: HashMap<String, Any?>,
            funcs: Ref.ObjectRef<String>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            hoverInteractionJson: JSONObject?,
            containerClickHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
            container: ContainerComponent,
            position: Int,
            view: View,
        ) {
            // CLICK_TYPE and TARGET are set first. The campaign, display and widget keys are added
            // further down, once the interaction has been applied.
            val map = hashMapOf<String, Any?>(
                "CLICK_TYPE" to type,
                "TARGET" to target.element.toString()
            )
            // Variables are stored only when actions is present. The global vars below are
            // evaluated either way.
            if (actions != null) {
                InteractionHelper.storeVariables(taskId, actions)
            }
            val currentIndex = index.element
            InteractionHelper.evaluateGlobalVars(
                taskId,
                customData,
                funcs.element
            )

            // Logs the text "null" when interactionJson is absent, and the interaction itself is
            // then skipped.
            Logger.log("InteractionViews", interactionJson.toString())
            interactionJson?.let {
                // Reads configJson, configJson2 and container from the builder at click time, so
                // it sees their current values rather than those present when the view was built.
                InteractionHelper.applyInteraction(interactionJson,
                    taskId,
                    index.element, array, tag, jsonMap, customData, type,  builder.configJson, builder.configJson2, builder.container)
            }

            

            // A widget without "props" yields null here, and the name falls back to "NOT
            // AVAILABLE". A missing id becomes an empty string.
            val props = updatedjsonObject.element.getAsJsonObject("props")
            val name = props?.get("name")?.asString ?: "NOT AVAILABLE"
            val id = updatedjsonObject.element.get("id")?.asString ?: ""
            map["CAMPAIGN_ID"] = taskId
            map["CAMPAIGN_NAME"] = taskName
            map["DISPLAY_ID"] = rootId
            map["DISPLAY_NAME"] = rootName
            map["WIDGET_NAME"] = name
            map["WIDGET_ID"] = id

            // Listeners get this event only after the interaction step above has returned.
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, map))
            // The container click handler runs only when hover interaction JSON is present. It
            // receives the container id, click type, target, position and the close-root flag.
            if (hoverInteractionJson != null) {
                containerClickHandler.invoke(container.id, type, target.element, position, container.props.getCloseRoot())
            }
        }
        /**
         * Runs the same steps and sends the same event as onCtaClick, so a change to one applies
         * to both.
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
            customData: HashMap<String, Any?>,
            funcs: Ref.ObjectRef<String>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            hoverInteractionJson: JSONObject?,
            containerClickHandler: Function5<Any?, Any?, Any?, Any?, Any?, Unit>,
            container: ContainerComponent,
            position: Int,
            view:View
        ) {

            // CLICK_TYPE and TARGET are set first. The remaining keys are added after the
            // interaction has been applied.
            val map = hashMapOf<String, Any?>(
                "CLICK_TYPE" to type,
                "TARGET" to target.element.toString()
            )
            // Variables are stored only when actions is present. The global vars below are
            // evaluated either way.
            if (actions != null) {
                InteractionHelper.storeVariables(taskId, actions)
            }
            val currentIndex = index.element
            InteractionHelper.evaluateGlobalVars(
                taskId,
                customData,
                funcs.element
            )

            Logger.log("InteractionViews", interactionJson.toString())
            // Skipped when interactionJson is null. The builder's configJson, configJson2 and
            // container are read at tap time.
            interactionJson?.let {
                InteractionHelper.applyInteraction(interactionJson,
                    taskId,
                    index.element, array, tag, jsonMap, customData, type,  builder.configJson, builder.configJson2, builder.container)
            }
            // A widget without "props" gives null, and the name falls back to "NOT AVAILABLE". A
            // missing id becomes an empty string.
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
            // Runs only when hover interaction JSON is present. It gets the same five arguments as
            // in onCtaClick.
            if (hoverInteractionJson != null) {
                containerClickHandler.invoke(container.id, type, target.element, position, container.props.getCloseRoot())
            }
        }
    }
}

/**
 * Takes one id per call and reposts itself 100 ms later until the queue is empty.
 */
private fun KinesysUiBuilder.flushPending() {
    // This is the only place a flush chain ends. Clearing dispatching lets the next enqueue into
    // an empty queue start a new chain.
    if (pendingIds.isEmpty()) {
        dispatching = false // ✅ Stop processing when all items are done
        return
    }

    // Taking the oldest entry applies ids in the order they were enqueued.
    val currentItem = pendingIds.removeAt(0) // ✅ Take first item from queue

    // The next flush is posted once execute returns. It never reads any result of applyJson.
    builderScope.execute {
        applyJson(currentItem) // ✅ Process the item
    }

    // Each flush posts the next one even after taking the last item. The chain stops only on a
    // call that finds the queue empty, and an id added in that gap is picked up by this post.
    handler.postDelayed({ flushPending() }, 100) // ✅ Continue processing after a small delay
}
