package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger.logException
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImagePropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor.mergeStateProps
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor.renderTemplateDetailed
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor.templateProps
import com.zenmevan.nudgecorev2.utility.JsonUtils.getInt
import com.zenmevan.nudgecorev2.utility.JsonUtils.getObject
import com.zenmevan.nudgecorev2.utility.JsonUtils.getString
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds share, swipe and text components from layout JSON. Each builder resolves the active
 * state, merges that state's props, fills in templates, parses the result with Gson, wires a click
 * listener, scales the props and then hands the component to a render job.
 */
class KinesysUiBuilder {

    var currentId: String? = null
    var rootJson: JSONObject? = null

    var variables = HashMap<String, String>()
    var onDismiss: (() -> Unit)? = null
    val pendingIds = ArrayList<Any?>()

    fun buildShareUi(
        elementO: JsonObject,
        states: JSONArray,
        parentJson: JSONObject,
        defaultIndex: Int?,
        indexInput: Int?,
        ifNewIndex: Boolean,
        defaultState: Int,
        currentViewTag: String,
        previousViewId: String,
        parentViewId: String,
        viewChainPrefix: String,
        templateParentJson: JSONObject,
        inputs: JSONObject,
        flattenedMap: HashMap<String, String>,
        context: Context,
        mainLayout: ViewGroup,
        triggerCb: TriggerCallback,
        isSecondNudge: Boolean,
        screenWidth: Int
    ) {
        try{
            // The first value picks which state's props to merge. The second, when not null,
            // replaces defaultIndex as the index used for templating.
            val (theIndexToUseFromNow, newIndex) = resolveSelectedState(
                states, parentJson, defaultIndex, indexInput, elementO, defaultState, ifNewIndex
            )
            var indexToUse: Int? = defaultIndex
            if (newIndex != null) {
                indexToUse = newIndex
            }
            var element = JsonObject()
            // State 1 is the base element as given. Any other state merges the props stored under
            // "pr_<n>", so state 3 reads "pr_3".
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
            // With no asset string, the pair is ("", ""), so `rendered` becomes an empty string
            // rather than null.
            val (rendered, dummyRendered) =  if (assetTemplate != null) {
                renderTemplateDetailed(
                    tag = currentViewTag, rawTemplate = assetTemplate, index = indexToUse,
                    states = states, parentJson = templateParentJson,
                    inputJson = inputs
                )
            } else {
                // This empty fallback also reaches the asset assignment further down, so a missing
                // asset template leaves the asset as "".
                Pair("", "")
            }

            val gson = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()
            val shareComp = gson.fromJson(element, ImageComponent::class.java)

           enqueue(shareComp.id)

            // This checks the raw element before the state merge and templating, not the templated
            // one. A JSON null asset there is stored as "".
            if (elementO.getAsJsonObject("props").get("asset").isJsonNull)
            {
                shareComp.props.asset = ""
            }

            // Render share text
            val shareTextProps = element.getAsJsonObject("props")
            val shareTextField = shareTextProps?.get("shareText")
            val shareTextTemplate = shareTextField?.asString
            // A missing shareText also ends up as "", not null.
            val (shareRendered, shareDummy) = if (shareTextTemplate != null) {
                renderTemplateDetailed(
                    tag = currentViewTag, rawTemplate = shareTextTemplate, index = indexToUse,
                    states = states, parentJson = templateParentJson,
                    inputJson = inputs
                )
            } else {
                Pair("", "")
            }

            shareComp.props.shareText = shareRendered

            // The JsonUtils helpers take org.json objects, so the Gson tree is re-parsed from its
            // string form.
            val propsF = getObject("props", JSONObject(element.toString()))
            val onClicks = if (propsF != null) getObject("onClicks", propsF) else null
            // Load static variables from onClicks
            val functionOnClicks = if (onClicks != null) getObject("vars", onClicks) else null
            val funt = if (onClicks != null) getString("function", onClicks) else null
            val fwiJson = if (onClicks != null) getObject("fwi", onClicks) else null
            Logger.log("InteractionViews",fwiJson.toString())
            val type = if (onClicks != null) getInt("type", onClicks) else null
            // Maps the numeric click type to the action name passed to the click handler. With no
            // onClicks, or a code outside 1 to 11, the name is "UNKNOWN".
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
            // A missing target becomes "" before templating. Unlike the asset and shareText
            // renders, this render also receives flattenedMap.
            var target =if (onClicks != null) getString("target", onClicks) ?: "" else ""
            var (targetFlattened, tt) = renderTemplateDetailed(currentViewTag, target, indexToUse, states, templateParentJson, inputs, flattenedMap)
            target = targetFlattened
            Logger.log("Share","Share added")
            // The listener captures the templated element, target and component as they are now.
            // Later changes to the JSON do not reach an already built view.
            val clickAction = View.OnClickListener {
                handleShareClick(typeName, target, element, fwiJson, currentViewTag, indexToUse, states, templateParentJson, inputs, flattenedMap, this, funt, functionOnClicks, previousViewId, parentViewId, viewChainPrefix,  onClicks, triggerCb, shareComp, screenWidth, context, it)
            }
            // The rendered template replaces whatever asset Gson parsed from the element.
            if (rendered != null) {
                shareComp.props.asset=rendered
            }
                // Scaling must stay before the launch, because the render job reads shareComp once
                // it runs.
                ExperienceScaler.scaleImageProperties(shareComp.props, context, isSecondNudge=isSecondNudge)
            // View creation and insertion into mainLayout run on the main thread. An exception
            // thrown inside this coroutine is not caught by the surrounding try.
            CoroutineScope(Dispatchers.Main).launch {
                ShareRenderJob().let { job -> job.render(context, shareComp, mainLayout, clickAction, this@KinesysUiBuilder) }
            }
        } catch (e: Exception) {
            // Any failure while resolving, templating, parsing or wiring is logged under
            // "KINESYS", and the component is skipped without rethrowing.
            e.logException(
                StringBuilder().append("Share Ui ").toString(), "KINESYS")
        }
    }

    fun buildSwipeUi(
        elementO: JsonObject,
        states: JSONArray,
        parentJson: JSONObject,
        defaultIndex: Int?,
        indexInput: Int?,
        ifNewIndex: Boolean,
        defaultState: Int,
        currentViewTag: String,
        previousViewId: String,
        parentViewId: String,
        viewChainPrefix: String,
        templateParentJson: JSONObject,
        inputs: JSONObject,
        flattenedMap: HashMap<String, String>,
        context: Context,
        mainLayout: ViewGroup,
        triggerCb: TriggerCallback,
        isSecondNudge: Boolean,
        screenWidth: Int
    )
    {
        try {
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
            // Unlike the share builder, this starts from the given element and replaces it only
            // for states other than 1.
            var element = elementO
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
            // Text properties go through TextPropertiesDeserializer, so TextComponent.props is
            // built by that adapter rather than by default reflection.
            val textComp = gson.fromJson(element, TextComponent::class.java)
            enqueue(textComp.id)
            val propsF = getObject("props", JSONObject(element.toString()))
            val onClicks = if (propsF != null) getObject("onClicks", propsF) else null
            val functionOnClicks = if (onClicks != null) getObject("vars", onClicks) else null
            val funt = if (onClicks != null) getString("function", onClicks) else null
            val fwiJson = if (onClicks != null) getObject("fwi", onClicks) else null
            Logger.log("InteractionViews",fwiJson.toString())
            val type = if (onClicks != null) getInt("type", onClicks) else null
            // This uses the same code-to-name table as the share and text builders. A new action
            // code has to be added to all three.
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
            var target = if (onClicks != null) getString("target", onClicks) ?: "" else ""
            // The target is rendered with flattenedMap, just as in the share builder.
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
            // The before and after logs show the props on each side of scaling. The swipe render
            // job receives them only after this call.
            ExperienceScaler.scaleTextProperties(textComp.props, context,isSecondNudge=isSecondNudge)
            Logger.log("AfterScaling", textComp.props.toString())
            CoroutineScope(Dispatchers.Main).launch {
                // The swipe job receives the raw onClicks object as well as the prepared listener.
                // The null argument takes the same position as in the text builder.
                SwipeTextRenderJob().let { job -> job.render(context, clickAction, mainLayout, this@KinesysUiBuilder, textComp, null, onClicks) }
            }
        } catch (e: Exception) {
            e.logException(
                StringBuilder().append("Swipe Ui ").toString(), "KINESYS")
        }
    }

    fun buildTextUi(
        elementO: JsonObject,
        states: JSONArray,
        parentJson: JSONObject,
        defaultIndex: Int?,
        indexInput: Int?,
        ifNewIndex: Boolean,
        defaultState: Int,
        currentViewTag: String,
        previousViewId: String,
        parentViewId: String,
        viewChainPrefix: String,
        templateParentJson: JSONObject,
        inputs: JSONObject,
        flattenedMap: HashMap<String, String>,
        context: Context,
        mainLayout: ViewGroup,
        triggerCb: TriggerCallback,
        isSecondNudge: Boolean,
        screenWidth: Int
    ) {
        try {
            val (theIndexToUseFromNow, newIndex) = resolveSelectedState(
                states, parentJson, defaultIndex, indexInput, elementO, defaultState, ifNewIndex
            )
            var indexToUse: Int? = defaultIndex
            if (newIndex != null) {
                indexToUse = newIndex
            }
            var element = elementO
            // State selection follows the same rule as in the other builders: state 1 keeps the
            // base props, and others merge "pr_<n>".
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
            val textComp = gson.fromJson(element, TextComponent::class.java)

            enqueue(textComp.id)
            // The element is re-parsed into org.json here because the onClicks helpers read
            // JSONObject, not Gson trees.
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
            var target =if (onClicks != null) getString("target", onClicks) ?: "" else ""
            var (targetFlattened, tt) =renderTemplateDetailed(currentViewTag, target, indexToUse, states, templateParentJson, inputs, flattenedMap)
            target = targetFlattened

            val clickAction = View.OnClickListener {
                handleTextClick( typeName, target, fwiJson, currentViewTag, indexToUse, states, templateParentJson, inputs, flattenedMap,this, funt, functionOnClicks, element,previousViewId, parentViewId, viewChainPrefix,onClicks, triggerCb,textComp, screenWidth,it)
            }
            // Scaling runs before the render is scheduled, so TextRenderJob sees the scaled
            // properties.
            ExperienceScaler.scaleTextProperties(textComp.props, context, isSecondNudge = isSecondNudge)
            CoroutineScope(Dispatchers.Main).launch {
                TextRenderJob().let { job ->

                    job.render(
                        context,
                        clickAction,
                        mainLayout,
                        this@KinesysUiBuilder,
                        textComp,
                        null,
                        onClicks
                    )


                }
            }

        } catch (e: Exception) {
            // Failures are logged and swallowed, so one broken text element does not stop the rest
            // of the layout from building.
            e.logException(
                StringBuilder().append("Text Ui ").toString(), "KINESYS")
        }
    }


}
