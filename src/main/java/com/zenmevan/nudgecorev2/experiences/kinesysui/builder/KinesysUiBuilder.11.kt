package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the state that click dispatch reads back through the builder argument when a click fires.
 */
class KinesysUiBuilder {

    @JvmField
    var variables: HashMap<String, String> = HashMap()

    /**
     * Passed to every interaction when the click fires. A null here reaches applyInteraction
     * unchanged.
     */
    @JvmField
    var container: ViewGroup? = null

    /**
     * Read at click time rather than captured, so replacing it changes the behaviour of handlers
     * that were created earlier.
     */
    @JvmField
    var configJson: JSONObject? = null

    /**
     * Passed next to configJson on every interaction and read at the same moment.
     */
    @JvmField
    var configJson2: JSONObject? = null

    @JvmField
    var actionArray: JSONArray? = null

    @JvmField
    var currentId: String? = null

    @JvmField
    var currentTag: String? = null

    // Click handlers that run the configured interactions, send the CTA click event
    // and call the component's click handler.
    companion object {

        /**
         * Runs the interaction first, then the global-variable functions, then the task action.
         * The container variants use the reverse order, so anything the task action changes is
         * visible to the interaction only in those variants.
         */
        @JvmStatic
        fun dispatchTextCtaClick(
            type: String,
            target: Ref.ObjectRef<String>,
            interactionJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            actionArray: JSONArray?,
            extraConfig: JSONObject?,
            extraConfig2: JSONObject?,
            customData: HashMap<String, Any>,
            builder: KinesysUiBuilder,
            funcs: String?,
            actionJson: JSONObject?,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            textClickHandler: Function5<String?, String, String?, Int, Boolean?, Unit>,
            component: TextComponent,
            position: Int,
            view: View?,
        ) {
            // A new map is built for each click, so a listener that keeps it never sees data from
            // a later click.
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (interactionJson != null) {
                // target, index and updatedjsonObject are refs, so their values are read when the
                // click fires, not when the handler was built. container and both config objects
                // are also read from the builder at that moment.
                InteractionHelper.applyInteraction(interactionJson, taskId, index.element, actionArray, extraConfig, extraConfig2, customData, type, builder.configJson, builder.configJson2, builder.container)
            }
            // The global-variable functions run even when funcs is null. customData is passed by
            // reference, so anything they write into it is visible to the later steps.
            InteractionHelper.evaluateGlobalVars(taskId, customData, funcs)
            if (actionJson != null) {
                InteractionHelper.handleTaskAction(taskId, actionJson)
            }
            // For {"id":"w1","props":{}} the event gets WIDGET_NAME "NOT AVAILABLE" and WIDGET_ID
            // "w1". A "props" that is not a JSON object, or a name or id that is not a primitive,
            // makes Gson throw here. Because this happens after the actions have run, the event is
            // then not sent.
            val widgetName = updatedjsonObject.element.getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
            val widgetId = updatedjsonObject.element.get("id")?.asString ?: ""
            // Listeners read the task as the campaign and the root as the display, so these key
            // names must stay stable for them.
            event["CAMPAIGN_ID"] = taskId
            event["CAMPAIGN_NAME"] = taskName
            event["DISPLAY_ID"] = rootId
            event["DISPLAY_NAME"] = rootName
            event["WIDGET_NAME"] = widgetName
            event["WIDGET_ID"] = widgetId
            // The event is always sent, whether or not any of the optional JSON blocks were
            // present.
            val callback = NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, event)
            NudgeGlobalCallbackManager.dispatchEvent(callback)
            // The handler runs only after the event has been dispatched, so listeners get the
            // event even if closeRoot then dismisses the root. A null clickJson skips the handler
            // but still sends the event.
            if (clickJson != null) {
                // closeRoot is passed through as a nullable value, so the handler must accept null
                // as well as true and false.
                textClickHandler(
                    component.id,
                    type,
                    target.element,
                    position,
                    component.props.closeRoot,
                )
            }
        }

        /**
         * Runs the task action first, then the global-variable functions, then the interaction.
         * The CTA click event is sent after all three, and the click handler runs last.
         */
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
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: Function5<String?, String, String?, Int, Boolean?, Unit>,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.handleTaskAction(taskId, actionJson)
            }
            // funcs is a ref here, so the function string is the one current at click time.
            InteractionHelper.evaluateGlobalVars(taskId, customData, funcs.element)
            // A null interaction is logged as the text "null".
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
         * Has the same steps in the same order as dispatchContainerCtaClick. Only the entry-point
         * name differs.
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
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: Function5<String?, String, String?, Int, Boolean?, Unit>,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.handleTaskAction(taskId, actionJson)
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
         * Has the same steps in the same order as dispatchContainerCtaClick. Only the entry-point
         * name differs.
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
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: Function5<String?, String, String?, Int, Boolean?, Unit>,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.handleTaskAction(taskId, actionJson)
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
         * Has the same steps in the same order as dispatchContainerCtaClick. Only the entry-point
         * name differs.
         */
        @JvmStatic
        fun dispatchContainerClickWithTask(
            type: String,
            target: Ref.ObjectRef<String>,
            actionJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            actionArray: JSONArray?,
            extraConfig: JSONObject?,
            extraConfig2: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: Function5<String?, String, String?, Int, Boolean?, Unit>,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.handleTaskAction(taskId, actionJson)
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
         * Has the same steps in the same order as dispatchContainerCtaClick. Only the entry-point
         * name differs.
         */
        @JvmStatic
        fun dispatchContainerClickWithRoot(
            type: String,
            target: Ref.ObjectRef<String>,
            actionJson: JSONObject?,
            taskId: String,
            index: Ref.ObjectRef<Int?>,
            actionArray: JSONArray?,
            extraConfig: JSONObject?,
            extraConfig2: JSONObject?,
            customData: HashMap<String, Any>,
            funcs: Ref.ObjectRef<String?>,
            interactionJson: JSONObject?,
            builder: KinesysUiBuilder,
            updatedjsonObject: Ref.ObjectRef<JsonObject>,
            taskName: String,
            rootId: String,
            rootName: String,
            clickJson: JSONObject?,
            containerClickHandler: Function5<String?, String, String?, Int, Boolean?, Unit>,
            component: ContainerComponent,
            position: Int,
            view: View?,
        ) {
            val event: HashMap<String, Any> = hashMapOf()
            event["CLICK_TYPE"] = type
            event["TARGET"] = target.element.toString()
            if (actionJson != null) {
                InteractionHelper.handleTaskAction(taskId, actionJson)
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
    }
}
