package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * KinesysUiBuilder builds native Android views from JSON component definitions.
 *
 * Each builder method resolves the component's state, applies templating, parses the component,
 * wires up click handling and renders the view on the main thread.
 */
internal class KinesysUiBuilder {
    @JvmField
    var variables: HashMap<String, String> = HashMap()
    @JvmField
    var currentId: String? = null
    /**
     * Resolves the button's state, merges and templates its props, and parses it as a
     * TextComponent. It then builds a click listener from props.onClicks and renders the button
     * into root on the main thread.
     */
    fun buildButton(
        json: JsonObject,
        stateArray: JSONArray,
        stateJson: JSONObject,
        nextState: Int?,
        pairedState: Int?,
        allowPaired: Boolean,
        position: Int,
         templateId: String,
         value: String,
        type: String,
        id: String,
        vars: JSONObject,
        styles: JSONObject,
        variablesJson: HashMap<String, String>,
        context: Context,
        root: ViewGroup,
        onClick: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
        ) -> Unit,
        scalingEnabled: Boolean,
        controllerId: Int
    ) {
        // The parameter is shadowed so the state merge and templating can replace the tree step by
        // step.
        var json = json
        try {
            Logger.log("Button","Button Called")
            // Returns the state whose props apply and, when resolution picks one, a state id. That
            // id replaces nextState as the state passed to templating and the renderers.
            val (state, stateid) =
                resolveSelectedState(stateArray, stateJson, nextState, pairedState, json, position, allowPaired)
            var currentViewState = nextState
            if(stateid != null){
               currentViewState = stateid
            }

            val processstate = state;
            // State 1 uses the base props as they are. Any other state overlays the props stored
            // under "pr_<state>", so state 3 reads "pr_3". This merge must run before
            // templateProps, so the merged values get templated too.
            if (processstate != 1) {
                json = TemplateProcessor.mergeStateProps(json, "pr_$processstate")

            }
            // Templating runs after the state merge and before Gson parsing, so the parsed
            // component already holds rendered values.
            json = TemplateProcessor.templateProps(templateId,json, currentViewState,stateArray,vars,styles,variablesJson)
            val finalJson = json.toString()
            Logger.log("SHB BUTTON JSON",finalJson)
            // TextProperties needs its own deserializer, so a Gson instance with that adapter is
            // created for each call.
            val button = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
                .fromJson(json, TextComponent::class.java)
            // Records the parsed component's id through addScreenId before any view is rendered.
            addScreenId(button.id)

            // The templated Gson tree is reparsed into org.json so the click settings can be read
            // through JsonUtils.
            val json2 = JSONObject(json.toString())

            val props = JsonUtils.getObject("props", json2)
            var onClicks: JSONObject? = null
            // These are the onClicks vars for this component. This is a local variable, not the
            // class field of the same name.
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
            // toString on a nullable receiver does not throw, so this logs "null" when fwi is
            // absent.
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
                // A missing target becomes "". It is then rendered as a template against the same
                // state, and only the rendered text is kept.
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
            // The button always gets a listener, even with no onClicks. The lambda captures the
            // target, json and state resolved here, so a click acts on build-time values.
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

            // Scaling runs before the render is launched, so the renderer receives props that are
            // already scaled.
            ExperienceScaler.scaleContainerProperties(
                button.props, context, scalingEnabled
            )
            // The view is built in a coroutine on the main thread, so this method returns before
            // the button exists. An exception thrown inside the launched block is not caught by
            // the surrounding try.
            CoroutineScope(Dispatchers.Main).launch {
                ButtonRenderer(
                    context, clicklistener, root, this@KinesysUiBuilder, button, null,onClicks
                )
            }


        } catch (e:  Exception) {
            // Any failure while resolving, templating or parsing is logged under "KINESYS" and
            // swallowed. In that case no button is rendered.
            ExceptionLogger.logException(e,
                StringBuilderUtils.createBuilder("Button Ui "),"KINESYS")
        }
    }
    /**
     * Builds a scrollable container the same way as buildButton. It forwards the scroll, render,
     * carousel and fullscreen-media callbacks to ScrollContainerRenderer2, and passes allowPaired
     * through as the multi-state flag.
     */
    fun buildScrollContainer(
        json: JsonObject,
        stateArray: JSONArray,
        stateJson: JSONObject,
        nextState: Int?,
        pairedState: Int?,
        allowPaired: Boolean,
        position: Int,
         templateId: String,
         value: String,
        type: String,
        id: String,
        vars: JSONObject,
        styles: JSONObject,
        variablesJson: HashMap<String, String>,
        context: Context,
        root: ViewGroup,
          onScroll: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
        ) -> Unit,
          onRender: (
            type: String,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View,
        ) -> Unit,
          onScrollCta: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
            ) -> Unit,
        onClick: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
        ) -> Unit,
          onCarouselCta: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
            ) -> Unit,
        onCarouselClick: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
        ) -> Unit,
        onFullscreenMediaOpen: (
            type: String,
            url: String,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
        ) -> Unit,
        scalingEnabled: Boolean,
        controllerId: Int,
        estrue: Boolean
    ) {
        try {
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


            // The parameter is shadowed so the merge and templating can replace it.
            var json = json
            val processstate = state;
            // State 1 keeps the base props. Other states overlay "pr_<state>" before templating,
            // as in buildButton.
            if (processstate != 1) {
                json = TemplateProcessor.mergeStateProps(json, "pr_$processstate")
            }



            json = TemplateProcessor.templateProps(templateId,json, currentViewState,stateArray,vars,styles,variablesJson)

            val finalJson = json.toString()
            Logger.log("CarouselJson",finalJson)

            // ContainerProperties is read by its own deserializer, so a Gson instance with that
            // adapter is built for each call.
            val containerProperties = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(json, ContainerComponent::class.java)
            addScreenId(containerProperties.id)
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
            // The listener is null when the component has no onClicks, so the renderer gets
            // nothing to attach.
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
                        function,
                        fwi,
                        this,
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
            // Props are scaled before the render is launched, so the renderer sees scaled values.
            ExperienceScaler.scaleContainerProperties(
                containerProperties.props, context, scalingEnabled
            )

            // Rendering runs later on the main thread. Failures in the renderer do not reach the
            // catch below.
            CoroutineScope(Dispatchers.Main).launch {
                ScrollContainerRenderer2(
                    ctx = context,
                    root = root,
                    containerProperties = containerProperties,
                    parentView = root,
                    onClick = clickListener,
                    animationModel = null,
                    estrue = estrue,
                    displayState = currentViewState,
                    useMultiState = allowPaired,
                    ktb = this@KinesysUiBuilder,
                    position = position,
                    timer = onRender,
                    visibility = onCarouselClick,
                    onCarouselImage = onCarouselCta,
                    assetVisibility = onCarouselClick,
                    onDeepLinkVisiblity = onClick,
                    swipeUp = onScrollCta,
                    swipeDown = onScroll,
                    onFullscreenMediaOpen = onFullscreenMediaOpen,

                )
            }

        } catch (e: Exception) {
            // Errors up to the launch are logged and swallowed. In that case no scroll container
            // is rendered.
            ExceptionLogger.logException(e,
                StringBuilderUtils.createBuilder("ScrollContainer Ui "),"KINESYS")
        }
    }
    /**
     * Builds a container through the same state, template and parse steps. It hands visibility,
     * timer, media and custom-state callbacks to ContainerRenderer2, and passes variablesJson as
     * its template map.
     */
    fun buildContainer(
        json: JsonObject,
        stateArray: JSONArray,
        stateJson: JSONObject,
        nextState: Int?,
        pairedState: Int?,
        allowPaired: Boolean,
        position: Int,
        templateId: String,
        value: String,
        type: String,
        id: String,
        vars: JSONObject,
        styles: JSONObject,
        variablesJson: HashMap<String, String>,
        context: Context,
        root: ViewGroup,
        timer: (String, Int, String, JSONObject?, View?) -> Unit,
        emitCompExitview: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject?,
            targetView: View?
        ) -> Unit,
        emitCompEntryview: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject?,
            targetView: View?
        ) -> Unit,
        onClick: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
        ) -> Unit,
        customState: (
            view: String,
            state: String,
            id: String,
            vars: JSONObject?,
            targetView: View?
        ) -> Unit,
        assetVisibility: (
            type: NudgeUiisEnums,
            value: String,
            id: String,
            vars: JSONObject,
            targetView: View
        ) -> Unit,
        emitMediaEvent: (
            type: NudgeUiisEnums,
            containerId: String,
            mediaId: String?,
            mediaName: String?,
            mediaType: String?,
            trigger: String?,
        ) -> Unit,
        onFirstIntercept: () -> Unit,
        nes: Int?,
        scalingEnabled: Boolean,
        controllerId : Int,
        estrue: Boolean,
        img: JSONObject,
        video: JSONObject,
        active: Int?
    ) {
        try {
            val startTime = System.currentTimeMillis()
            // The parameter is shadowed so the merge and templating can replace it.
            var json = json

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
            // State 1 keeps the base props. Other states overlay "pr_<state>" before templating,
            // so the template sees the state's own props.
            if (processstate != 1) {
                json = TemplateProcessor.mergeStateProps(json, "pr_$processstate")
            }



            json = TemplateProcessor.templateProps(templateId,json, currentViewState,stateArray,vars,styles,variablesJson)


            val containerProperties = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(json, ContainerComponent::class.java)
            addScreenId(containerProperties.id)
            Logger.log("CUSTOM STATE", "State $processstate FOR ID ${containerProperties.id}")

            if(containerProperties.id == "49"){
                Logger.log("CUSTOM STATE","State $json")
            Logger.log("CUSTOM STATE",containerProperties.props?.visibility+"for ${containerProperties.id}")
            }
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
                // fwi is only read when onClicks exists, so this test is true exactly when
                // onClicks is non-null. With no onClicks, no listener is set.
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
                            function,
                            fwi,
                            this,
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

                // Props are scaled before the render is launched, so the renderer sees scaled
                // values.
                ExperienceScaler.scaleContainerProperties(
                    containerProperties.props, context, scalingEnabled
                )

                // Rendering runs later on the main thread. Failures in the renderer do not reach
                // the catch below.
                CoroutineScope(Dispatchers.Main).launch {
                    ContainerRenderer2(
                        ctx = context,
                        root = root,
                        containerProperties = containerProperties,
                        nes = nes,
                        parentView = root,
                        animationModel = null,
                        estrue = estrue,
                        displayState = currentViewState,
                        ktb = this@KinesysUiBuilder,
                        useMultiState = allowPaired,
                        templateMap = variablesJson,
                        multiStateRoot = null,
                        onFirstIntercept = onFirstIntercept,
                        timer = timer,
                        emitSVI = emitMediaEvent,
                        onClick = clickListener,
                        emitCompExitview = emitCompExitview,
                        emitCompEntryview = emitCompEntryview,
                        customState = customState,
                        assetVisibility = assetVisibility,
                        onDeepLinkItem = onClick,
                        position = position,
                        video = video,
                        img = img,
                        svi = { id ->
                    }, active = active
                    )
                }

        } catch (e: Exception) {
            // Errors up to the launch are logged and swallowed. In that case no container is
            // rendered.
            ExceptionLogger.logException(e,
                StringBuilderUtils.createBuilder("Container Ui "),"KINESYS")
        }
    }
}
