package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds Kinesys UI views into container. The companion click handlers receive this instance as
 * class_object and read its container and config objects from it.
 */
class KinesysUiBuilder(
    internal var container: ViewGroup,
    private val moduleInteractionHandler: ModuleInteractionHandler
) {
    /**
     * This map is given to InteractionHelper.evaluateGlobalVars when "fn" entries from an action
     * array run.
     */
    internal var variables: HashMap<String, String> = HashMap()

    /**
     * Walks an action array in order. Entries of type "var" are stored into js, entries of type
     * "fn" are evaluated against variables with the bool flag, and any other type is skipped. An
     * empty array returns at once.
     */
    private fun addCompVarsToSdata(
        invoke: JSONArray,
        js: JSONObject,
        bool: Boolean
    ) {
        if (invoke == null || invoke.length() == 0) return
        // If one entry fails, for example because an element is not an object, the loop ends
        // there. Earlier entries have already taken effect and later ones are skipped.
        try {
            for (j in 0 until invoke.length()) {
                val type = invoke.getJSONObject(j)
                val varType = type.optString("type")
                if (varType == "var") {
                    InteractionHelper.storeVariables(js, interactionJson = type)
                } else if (varType == "fn") {
                    InteractionHelper.evaluateGlobalVars(bool, variables, type.optString("fn"))

                }
            }
        } catch (e: Exception) {
            // Failures are only logged, so the caller cannot tell that some actions did not run.
            Logger.e("NudgeViews", "Not executed actions: ${e.toString()}")
        }
    }

    /**
     * Ids waiting for a single dismiss. Only the flush helpers reset this list and the dispatching
     * flag.
     */
    private val pendingIds = ArrayList<String>()
    private var dispatching = false

    /**
     * This must be assigned before any flush runs with pending ids. Reading an unassigned lateinit
     * throws UninitializedPropertyAccessException, and the safe call in flushPending does not
     * prevent that.
     */
    lateinit var onDismiss: () -> Unit

    /**
     * onDismiss is invoked once for the whole pending batch, not once per id, and then the list is
     * emptied. dispatching is reset whether or not anything was pending.
     */
    private fun flushPending() {
        if (pendingIds.isNotEmpty()) {
            onDismiss?.invoke()
            pendingIds.clear()
        }
        dispatching = false
    }

    private var configJson: JSONObject? = null
    var configJson2: JSONObject? = null

    companion object {


        /**
         * Text clicks run in this order: apply globalVars as an interaction, evaluate funcs, store
         * serviceData, emit the CTA event, then call onTextClick. Timer and image clicks use the
         * same order.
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
            funcs: String,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onTextClick: (
                id: String,
                clickType: String,
                target: String,
                ctaId: Int,
                close: Boolean?
            ) -> Unit,
            textComp: TextComponent,
            cta_id: Int,
            view: View
        ) {
            val data: HashMap<String, Any?> = HashMap()
            // These keys and the ones below make up the NUDGE_COMPONENT_CTA_CLICK payload. Every
            // handler fills the same eight keys.
            data["CLICK_TYPE"] = eventType
            data["TARGET"] = eventTarget.toString()

            val compId = textComp.id
            // closeRoot is nullable and is passed through unchanged, so the callback decides what
            // null means.
            val close = textComp.props.closeRoot

            // When globalVars is null this block is skipped entirely, but funcs are still
            // evaluated below.
            globalVars?.let { gVars ->
                InteractionHelper.applyInteraction(
                    interactionJson = gVars,
                    taskId = taskId,
                    taskInstanceID = taskInstanceID,
                    actionArr = actionArr,
                    localVar = localVar,
                    styles = styles,
                    variables = variables,
                    eventType = eventType,
                    configJson = class_object.configJson,
                    configJson2 = class_object.configJson2,
                    container = class_object.container
                )
            }

            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            serviceData?.let { InteractionHelper.storeVariables(taskId, it) }

            // analytics/extra
            val props = updatedJson.getAsJsonObject("props")
            // If props or its name is missing, the widget name falls back to "NOT AVAILABLE". A
            // missing id falls back to an empty string, so WIDGET_ID can be empty.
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

            // The content of onClick is never read; it only gates the callback. A component
            // without onClick still emits the CTA event but never reaches onTextClick.
            onClick?.let { onTextClick.invoke(compId, eventType, eventTarget, cta_id, close) }
        }


        /**
         * Container clicks reverse the roles used by text clicks. globalVars is only stored, and
         * serviceData is the JSON applied as an interaction, after funcs are evaluated. Button
         * clicks follow this same order, so passing the two arguments the other way round changes
         * which JSON gets executed.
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
            funcs: String,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onContainerClick: (
                id: String,
                clickType: String,
                target: String,
                ctaId: Int,
                close: Boolean?
            ) -> Unit,
            boxComp: ContainerComponent,
            cta_id: Int,
            view: View
        ) {
            val data: HashMap<String, Any?> = HashMap()
            data["CLICK_TYPE"] = eventType
            data["TARGET"] = eventTarget.toString()

            val compId = boxComp.id
            val close = boxComp.props.closeRoot

            // globalVars is stored here but never applied as an interaction in this handler.
            globalVars?.let { gVars ->
                InteractionHelper.storeVariables(taskId, gVars)
            }

            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            // serviceData may be null here; in that case the log shows "null" and no interaction
            // runs.
            Logger.d("InteractionViews", serviceData.toString())
            serviceData?.let { InteractionHelper.applyInteraction(
                interactionJson = it,
                taskId = taskId,
                taskInstanceID = taskInstanceID,
                actionArr = actionArr,
                localVar = localVar,
                styles = styles,
                variables = variables,
                eventType = eventType,
                configJson = class_object.configJson,
                configJson2 = class_object.configJson2,
                container = class_object.container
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

            // The event is dispatched before the callback runs, so listeners always see the click
            // before the component callback acts on close.
            onClick?.let { onContainerClick.invoke(compId, eventType, eventTarget, cta_id, close) }
        }

        /**
         * Here localVar is the interaction JSON itself, and localVar2 is what applyInteraction
         * receives as its localVar.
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
            funcs: String,
            serviceData: JSONObject?,
            eventTarget: String,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onSwipe: (
                id: String,
                clickType: String,
                target: String,
                ctaId: Int,
                close: Boolean?
            ) -> Unit,
            textComp: TextComponent,
            cta_id: Int,
            view: View
        ) {
            // run interaction first if any
            localVar?.let {
                InteractionHelper.applyInteraction(
                    interactionJson = it,
                    taskId = taskId,
                    taskInstanceID = taskInstanceID,
                    actionArr = actionArr,
                    localVar = localVar2,
                    styles = styles,
                    variables = variables,
                    eventType = eventType,
                    configJson = class_object.configJson,
                    configJson2 = class_object.configJson2,
                    container = class_object.container
                )
            }
            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            serviceData?.let { InteractionHelper.storeVariables(taskId, it) }

            // UI callback
            val swipeData = HashMap<String, Any?>()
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
            // This callback has no onClick gate, so it always runs right after the event is
            // dispatched.
            onSwipe.invoke(compId, eventType, eventTarget.toString(), cta_id, close)

        }

        fun handleButtonClick(
            globalVars: JSONObject?,
            taskId: String,
            taskInstanceID: Int?,
            actionArr: JSONArray?,
            localVar: JSONObject?,
            styles: JSONObject?,
            variables: HashMap<String, String>,
            funcs: String,
            serviceData: JSONObject?,
            eventType: String,
            class_object: KinesysUiBuilder,
            eventTarget: String,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onButtonClick: (
                id: String,
                clickType: String,
                target: String,
                ctaId: Int,
                close: Boolean?
            ) -> Unit,
            textComp: TextComponent,
            cta_id: Int,
            view: View
        ) {
            globalVars?.let { gVars ->
                InteractionHelper.storeVariables(taskId, gVars)
            }

            InteractionHelper.evaluateGlobalVars(taskId, variables, funcs)
            Logger.d("InteractionViews", serviceData.toString())
            // The interaction runs only when serviceData is present. The CTA event below is
            // emitted either way.
            serviceData?.let {
                InteractionHelper.applyInteraction(
                    interactionJson = it,
                    taskId = taskId,
                    taskInstanceID = taskInstanceID,
                    actionArr = actionArr,
                    localVar = localVar,
                    styles = styles,
                    variables = variables,
                    eventType = eventType,
                    configJson = class_object.configJson,
                    configJson2 = class_object.configJson2,
                    container = class_object.container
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

            onClick?.let {
                // Here the id and closeRoot are read directly from textComp at call time.
                onButtonClick.invoke(textComp.id, eventType, eventTarget, cta_id, textComp.props.closeRoot)
            }
        }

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
            funcs: String,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onTimerClick: (
                id: String,
                clickType: String,
                target: String,
                ctaId: Int,
                close: Boolean?
            ) -> Unit,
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
            // pName is read before the interaction runs and widgetId after it; both come from
            // updatedJson.
            val pName: String = props?.get("name")?.asString ?: "NOT AVAILABLE"

            globalVars?.let { gVars ->
                InteractionHelper.applyInteraction(
                    interactionJson = gVars,
                    taskId = taskId,
                    taskInstanceID = taskInstanceID,
                    actionArr = actionArr,
                    localVar = localVar,
                    styles = styles,
                    variables = variables,
                    eventType = eventType,
                    configJson = class_object.configJson,
                    configJson2 = class_object.configJson2,
                    container = class_object.container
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

            // As with text clicks, onClick only decides whether onTimerClick is called.
            onClick?.let { onTimerClick.invoke(compId, eventType, eventTarget, cta_id, close) }

        }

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
            funcs: String,
            serviceData: JSONObject?,
            updatedJson: JsonObject,
            taskName: String,
            displayId: String,
            displayName: String,
            onClick: JSONObject?,
            onImageClick: (
                id: String,
                actionType: String,
                target: String,
                ctaId: Int,
                close: Boolean?
            ) -> Unit,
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
                    interactionJson = gVars,
                    taskId = taskId,
                    taskInstanceID = taskInstanceID,
                    actionArr = actionArr,
                    localVar = localVar,
                    styles = styles,
                    variables = variables,
                    eventType = eventType,
                    configJson = class_object.configJson,
                    configJson2 = class_object.configJson2,
                    container = class_object.container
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

            // onImageClick gets the click type in its actionType slot, in the same position as the
            // other callbacks.
            onClick?.let { onImageClick.invoke(compId, eventType, eventTarget, cta_id, close) }
        }

        /**
         * Works like flushPending, but pendingIds is left as it is. If the list is still
         * non-empty, a later call invokes onDismiss again.
         */
        private fun flushPendingStatic(classObject: KinesysUiBuilder) {
            if (classObject.pendingIds.isNotEmpty()) {
                classObject.onDismiss.invoke()
            }
            classObject.dispatching = false
        }

        /**
         * Runs an action array with the bool flag always set to false.
         */
        private fun runArrayAction(
            classObject: KinesysUiBuilder,
            invoke: JSONArray,
            js: JSONObject
        ) {
            classObject.addCompVarsToSdata(invoke, js, false)
        }


    }
}
