/*
 * Implements a click handler as a plain () -> Unit, so it can be passed wherever a no-argument
 * callback is expected. Each call stores the event variables, evaluates the campaign's global
 * variables, applies the interaction in extraJson, dispatches a NUDGE_COMPONENT_CTA_CLICK event
 * and finally calls onSelect when closeJson is present. The Ref holders for target, index, id and
 * props are read at click time, so values placed in them after construction are the ones used.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class SelectClickAction(
    private val action: String,
    private val targetRef: Ref.ObjectRef<String>,
    private val eventJson: JSONObject?,
    private val campaignId: String,
    private val indexRef: Ref.ObjectRef<Int?>,
    private val children: JSONArray?,
    private val styleJson: JSONObject?,
    private val dataJson: JSONObject?,
    private val styleMap: HashMap<String, String>,
    private val idRef: Ref.ObjectRef<String?>,
    private val extraJson: JSONObject?,
    private val builder: KinesysUiBuilder,
    private val propsRef: Ref.ObjectRef<JsonObject>,
    private val campaignName: String,
    private val displayId: String,
    private val displayName: String,
    private val closeJson: JSONObject?,
    private val onSelect: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val component: ContainerComponent,
    private val depth: Int
) : () -> Unit {
    override fun invoke() {

        Logger.info("Select", "Select Clicked")

        val nBundle: HashMap<String, Any?> = HashMap()
        // The bundle gets the click type and target first; campaign, display and widget fields are
        // added after the interaction steps and sent with the event.
        nBundle["CLICK_TYPE"] = action
        nBundle["TARGET"] = targetRef.element.toString()

        eventJson?.also { InteractionHelper.storeVariables(campaignId, it) }

        // Follows storeVariables, so that step's effects are in place before the globals are
        // evaluated.
        InteractionHelper.evaluateGlobalVars(campaignId, styleMap, idRef.element)


        extraJson?.also {
            InteractionHelper.applyInteraction(
                it,
                campaignId,
                indexRef.element,
                children,
                styleJson,
                dataJson,
                styleMap,
                action,
                builder.configJson,
                builder.configJson2,
                builder.container
            )
        }



        // For props {"id":"w1","props":{"name":"Buy"}} this gives WIDGET_NAME Buy and WIDGET_ID
        // w1; a missing name gives NOT AVAILABLE and a missing id an empty string.
        val widgetName = propsRef.element.getAsJsonObject("props")?.get("name")?.asString ?: "NOT AVAILABLE"
        val widgetId = propsRef.element.get("id")?.asString ?: ""

        nBundle["CAMPAIGN_ID"] = campaignId
        nBundle["CAMPAIGN_NAME"] = campaignName
        nBundle["DISPLAY_ID"] = displayId
        nBundle["DISPLAY_NAME"] = displayName
        nBundle["WIDGET_NAME"] = widgetName
        nBundle["WIDGET_ID"] = widgetId
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_COMPONENT_CTA_CLICK.name,
                nBundle
            )
        )


        // closeJson is only tested for null here; onSelect gets the component id, action, current
        // target, depth and the component's closeRoot.
        if (closeJson != null){
            onSelect(
                component.id,
                action,
                targetRef.element,
                depth,
                component.props.closeRoot ?: null
            )
        }
    }

}
