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
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Builds list items and scroll containers: resolves their selected state and template
// properties, wires their click handlers, and launches the renderer that draws each of them.
class KinesysUiBuilder {

    /**
     * Holds the current values of all dynamic template variables for this Experience.
     */
    var variables: HashMap<String, String> = HashMap()

    var currentTag: String? = null
    var currentId: String? = null
    var onDismiss : (() -> Unit)? = null


    /**
     * Builds one list item from its JSON. Everything up to the click listener runs on the calling
     * thread; the view itself is created later on the main thread by ListItemViewBuilder. The
     * variableMap parameter is used for templating throughout, not the variables field.
     */
    fun addListItem(
        itemJson: JsonObject,
        answers: JSONArray,
        state: JSONObject,
        index: Int?,
        selected: Int?,
        interactive: Boolean,
        position: Int,
        templateId: String,
        onClickKey: String,
        onClickValue: String,
        extraKey: String,
        globalVars: JSONObject,
        customData: JSONObject,
        variableMap: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        textHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        imageHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        timerHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        containerHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        shareHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        targetHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        copyHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?,
            String?) -> View)?,
        onComplete: (() -> Unit), maxItems: Int?, scaled: Boolean, depthLevel: Int, isLast:Boolean,
        transitionJson: JSONObject, animJson: JSONObject, itemCount: Int?) {
        // Any failure while resolving state, templating or parsing is logged and the item is
        // skipped. On that path onComplete is never invoked, because only the renderer receives
        // it.
        try {

            Logger.log("GridItem", "ListItem added1 $index")
            val (stateVal, selectedIndex) = resolveSelectedState(
                answers, state, index, selected, itemJson,position, interactive
            )
            // Falls back to the caller's index when no selection is resolved, so templating and
            // the renderer both use the same row.
            val chosenIndex = selectedIndex ?: index
            val stateKey = "pr_$stateVal"

            // 1) Choose base props (default or state-specific)
            val baseProps0 = if (stateVal != 1) {
                // State 1 uses the item JSON unchanged. Any other state merges the overrides
                // stored under "pr_<state>", for example "pr_2" for state 2.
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
            // Called with the parsed id before the click data is read and before rendering is
            // scheduled. A later exception in this method still leaves the id enqueued.
            enqueue(container0.id)

            // JsonUtils works on org.json objects, so the templated Gson tree is re-parsed from
            // its text. A missing "props" makes every click field below null.
            val props = JsonUtils.getObject("props", JSONObject(baseProps.toString()))
            val onClicks = props?.let { JsonUtils.getObject("onClicks", it) }
            val vars = onClicks?.let { JsonUtils.getObject("vars", it) }
            val functionName = onClicks?.let { JsonUtils.getString("function", it) }
            val fwi = onClicks?.let { JsonUtils.getObject("fwi", it) }
            Logger.log("InteractionViews", fwi.toString())
            val clickType = onClicks?.let { JsonUtils.getInt("type", it) }
            // A missing "type", a missing "onClicks", or any value outside 1..11 maps to
            // "UNKNOWN".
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

            // A missing target becomes an empty template, so rendering always gets a string. The
            // target is rendered once, here, and the listener uses that fixed value.
            val target0 = onClicks?.let { JsonUtils.getString("target", it) } ?: ""
            val (target, extraKeyValue) = TemplateProcessor.renderTemplateDetailed(
                templateId = templateId,
                template = target0,
                itemIndex = chosenIndex,
                answers = answers,
                custom = customData,
                global = globalVars,
                variables = variableMap
            )

            // No "onClicks" object means no listener at all, not a listener that does nothing.
            // Inside this SAM lambda, `this` is still the KinesysUiBuilder.
            val clickHandler = if (onClicks != null) View.OnClickListener { view ->
                dispatchContainerClickWithHandler(
                    actionType = actionType,
                    target = target,
                    vars = vars,
                    templateId = templateId,
                    selectedIndex = chosenIndex,
                    answers = answers,
                    globalVars = globalVars,
                    customData = customData,
                    variableMap = variableMap,
                    functionName = functionName,
                    fwi = fwi,
                    builder = this,
                    props = baseProps,
                    onClickKey = onClickKey,
                    onClickValue = onClickValue,
                    extraKey = extraKey,
                    onClicks = onClicks,
                    containerHandler = containerHandler,
                    container = container0,
                    depthLevel = depthLevel,
                    view = view
                )
            } else null

            // 6) Scale once
            ExperienceScaler.scaleContainerProperties(container0.props, context, scale = scaled)

            // A fresh scope is used for each call, so this method returns before the view exists.
            // Exceptions thrown inside the launched block are not caught by the catch below.
            CoroutineScope(Dispatchers.Main).launch {
                ListItemViewBuilder(
                    id = position,
                    context = context,
                    parent = container,
                    builder = this@KinesysUiBuilder,
                    component = container0,
                    variableMap = variableMap, selectId = null,
                    onComplete = onComplete,
                    textHandler = textHandler,
                    imageHandler = imageHandler,
                    timerHandler = timerHandler,
                    containerHandler = containerHandler,
                    shareHandler = shareHandler,
                    targetHandler = targetHandler,
                    copyHandler = copyHandler,
                    clickHandler = clickHandler,
                    selectedPosition = chosenIndex,
                    transitionJson = transitionJson,
                    animJson = animJson,
                    customData = customData,
                    globalVars = globalVars,
                    isLast = isLast,
                    maxItems = maxItems,
                    itemCount = itemCount,
                    scaled = scaled,
                    interactive = interactive
                )
            }
        } catch (e: Exception) {
            // Only the label distinguishes these logs from the scroll-container path.
            ExceptionLogger.logException(e,  StringBuilderUtils.createBuilder("Listitem Ui "), "KINESYS")

        }
    }

    /**
     * Same pipeline as addListItem, with two differences: the click goes through onCtaTap, and the
     * view is built by ScrollContainerRenderer. The state, templating and click-mapping steps must
     * stay in step with addListItem.
     */
    fun addScrollContainer(
        itemJson: JsonObject,
        answers: JSONArray,
        state: JSONObject,
        index: Int?,
        selected: Int?,
        interactive: Boolean,
        position: Int,
        templateId: String,
        onClickKey: String,
        onClickValue: String,
        extraKey: String,
        globalVars: JSONObject,
        customData: JSONObject,
        variableMap: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        textHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        imageHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        timerHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        containerHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        shareHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        targetHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?) -> View)?,
        copyHandler: ((
            JSONObject,
            JSONArray,
            (View.(View?, String?) -> Unit)?,
            (View.(JSONObject?, String?, Boolean) -> Unit)?,
            JsonObject?,
            String?) -> View)?,
        onComplete: (() -> Unit),
        maxItems: Int?, scaled: Boolean, depthLevel: Int, isLast:Boolean,
        transitionJson: JSONObject, animJson: JSONObject, itemCount: Int?) {
        // As in addListItem, a failure before the launch is logged and onComplete is not called.
        try {
            val (stateVal, selectedIndex) = resolveSelectedState(
                answers, state, index, selected, itemJson,position, interactive
            )
            // Selection falls back to the caller's index, exactly as for list items.
            val chosenIndex = selectedIndex ?: index
            val stateKey = "pr_$stateVal"

            // 1) Choose base props (default or state-specific)
            val baseProps0 = if (stateVal != 1) {
                // Only states other than 1 merge the "pr_<state>" overrides.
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
            // Enqueued before the click data is read, so a later failure here still leaves the id
            // queued.
            enqueue(container0.id)

            // The Gson tree is re-parsed into org.json for JsonUtils. Without "props", no click
            // handler is created.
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
                templateId = templateId,
                template = target0,
                itemIndex = chosenIndex,
                answers = answers,
                custom = customData,
                global = globalVars,
                variables = variableMap
            )

            // Inside this lambda, `this` resolves to the KinesysUiBuilder, which is passed on as
            // the builder.
            val clickHandler = if (onClicks != null) View.OnClickListener { view ->
                onCtaTap(
                    actionType = actionType,
                    target = target,
                    vars = vars,
                    templateId = templateId,
                    selectedIndex = chosenIndex,
                    answers = answers,
                    globalVars = globalVars,
                    customData = customData,
                    variableMap = variableMap,
                    functionName = functionName,
                    fwi = fwi,
                    builder = this,
                    props = baseProps,
                    onClickKey = onClickKey,
                    onClickValue = onClickValue,
                    extraKey = extraKey,
                    onClicks = onClicks,
                    containerHandler = containerHandler,
                    container = container0,
                    depthLevel = depthLevel,
                    view = view
                )
            } else null

            // 6) Scale once
            Logger.log("Scroll", "Scroll added")
            // Scaling runs after the click data has been read from baseProps, so the target and
            // vars come from unscaled JSON.
            ExperienceScaler.scaleContainerProperties(container0.props, context, scale = scaled)

            // Rendering is deferred to the main thread in its own scope. Errors raised inside it
            // bypass the catch below.
            CoroutineScope(Dispatchers.Main).launch {
                ScrollContainerRenderer(
                    id = position,
                    context = context,
                    parent = container,
                    builder = this@KinesysUiBuilder,
                    component = container0,
                    variableMap = variableMap, selectId = null,
                    onComplete = onComplete,
                    textHandler = textHandler,
                    imageHandler = imageHandler,
                    timerHandler = timerHandler,
                    containerHandler = containerHandler,
                    shareHandler = shareHandler,
                    targetHandler = targetHandler,
                    copyHandler = copyHandler,
                    clickHandler = clickHandler,
                    selectedPosition = chosenIndex,
                    transitionJson = transitionJson,
                    animJson = animJson,
                    customData = customData,
                    globalVars = globalVars,
                    isLast = isLast,
                    maxItems = maxItems,
                    itemCount = itemCount,
                    scaled = scaled,
                    interactive = interactive
                )
            }
        } catch (e: Exception) {
            // Only the label distinguishes these logs from the list-item path.
            ExceptionLogger.logException(e,  StringBuilderUtils.createBuilder("ScrollContainer Ui "), "KINESYS")

        }
    }


}
