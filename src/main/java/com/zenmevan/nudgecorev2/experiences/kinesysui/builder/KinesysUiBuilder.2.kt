package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImagePropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

/**
 * Builds Kinesys text, progress bar and image elements from JSON. Each one resolves its state,
 * merges that state's props, applies templating, parses with Gson, scales, and then renders on the
 * main thread.
 */
class KinesysUiBuilder {

    @JvmField
    var valueMap: HashMap<String, String> = HashMap()

    @JvmField
    var stringValue: String? = null

    @JvmField
    var jsonArray: JSONArray? = null

    /**
     * Renders one text element into container. Parsing and templating run on the calling thread;
     * the view itself is created later on the main thread.
     */
    fun renderText(
        parent: JsonObject,
        propsJson: JSONArray,
        selection: JSONObject,
        containerIndex: Int?,
        buttonCount: Int?,
        useSelection: Boolean,
        defaultState: Int,
        label: String,
        sourceId: String,
        sourceName: String,
        sourceType: String,
        state: JSONObject,
        drawConfig: JSONObject,
        extras: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        onEvent: (
            type: String,
            target: String,
            id: String?,
            index: Int?,
            identifier: String?
        ) -> Unit,
        isForProgressBar: Boolean,
        index: Int
    ) {
        // Any failure here is logged under "KINESYS" and the element is skipped; the caller gets
        // no error.
        try {
            // First value is the state number to merge ("pr_<n>"), second an optional replacement index
            val (stateNumber, selectedIndex) = resolveSelectedState(
                propsJson, selection, containerIndex, buttonCount, parent, defaultState, useSelection
            )
            // The replacement index from the resolver wins; otherwise containerIndex is kept, and
            // that may be null.
            var stateIndex = containerIndex
            if (selectedIndex != null) {
                stateIndex = selectedIndex
            }

            // State 1 uses the base JSON unchanged; any other number merges its own override
            // block, e.g. stateNumber 3 merges "pr_3". Templating runs after the merge, so
            // placeholders inside the override are resolved too.
            var templateJson = if (stateNumber != 1) {
                TemplateProcessor.mergeStateProps(parent, "pr_$stateNumber")
            } else {
                parent
            }
            templateJson = TemplateProcessor.templateProps(
                label, templateJson, stateIndex, propsJson, state, drawConfig, extras
            )

            // Only TextProperties gets the custom deserializer; the other fields of TextComponent
            // use Gson's default mapping.
            val component = GsonBuilder()
                .registerTypeAdapter(TextProperties::class.java, TextPropertiesDeserializer())
                .create()
                .fromJson(templateJson, TextComponent::class.java)
            // The id is enqueued as soon as parsing succeeds, so it stays enqueued even if a later
            // step throws and nothing is rendered.
            enqueue(component.id)

            // JsonUtils reads org.json objects, so the Gson tree is reparsed from its string form.
            // The click settings below come from the templated JSON, not from component.
            val props = JsonUtils.getObject("props", JSONObject(templateJson.toString()))

            val onClicks = props?.let {
                JsonUtils.getObject("onClicks", it)
            }
            val daalda = onClicks?.let {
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
                // With no onClicks, typeInt is null and maps to UNKNOWN, like any number outside 1
                // to 11.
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

            // A missing target becomes "" so templating always gets a string. The target is
            // templated with the same stateIndex as the props.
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

            // resolvedTarget is a captured var, so a click reads its value at click time. It is
            // reassigned only before this point, so a click always sees the templated target.
            val listenerRef = View.OnClickListener { view ->
                onInteractionEvent(
                    typeString,
                    resolvedTarget,
                    getFunction,
                    daalda,
                    fwi,
                    label,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig,
                    extras,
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

            // launch returns at once, so the view is added after this method has returned. An
            // exception thrown inside the renderer is not caught by the surrounding try; only
            // parsing, templating and scaling failures reach the catch.
            CoroutineScope(Dispatchers.Main).launch {
                TextComponentRenderer(
                    context,
                    component,
                    container,
                    this@KinesysUiBuilder,
                    onClicks
                )
            }

        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Text Ui "),
                "KINESYS"
            )
        }
    }

    /**
     * Same flow as renderText, but the JSON is parsed as a ContainerComponent and scaled as
     * container properties.
     */
    fun renderProgressBar(
        parent: JsonObject,
        propsJson: JSONArray,
        selection: JSONObject,
        containerIndex: Int?,
        buttonCount: Int?,
        useSelection: Boolean,
        defaultState: Int,
        label: String,
        sourceId: String,
        sourceName: String,
        sourceType: String,
        state: JSONObject,
        drawConfig: JSONObject,
        extras: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        onEvent: (
            type: String,
            target: String,
            id: String?,
            index: Int?,
            identifier: String?
        ) -> Unit,
        isForProgressBar: Boolean,
        index: Int
    ) {
        try {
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

            val component = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(templateJson, ContainerComponent::class.java)
            enqueue(component.id)

            val props = JsonUtils.getObject("props", JSONObject(templateJson.toString()))

            val onClicks = props?.let {
                JsonUtils.getObject("onClicks", it)
            }
            val daalda = onClicks?.let {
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
                onInteractionEvent(
                    typeString,
                    resolvedTarget,
                    getFunction,
                    daalda,
                    fwi,
                    label,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig,
                    extras,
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

            // Scaling runs before the launch, so the renderer is handed the props after scaling;
            // isForProgressBar is passed through unchanged.
            ExperienceScaler.scaleContainerProperties(
                component.props,
                context,
                isForProgressBar
            )

            // The progress bar renderer is handed the templating inputs and stateIndex, not
            // onClicks or a listener.
            CoroutineScope(Dispatchers.Main).launch {
                ProgressBarRenderer(
                    context,
                    component,
                    this@KinesysUiBuilder,
                    container,
                    label,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig
                )
            }

        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Progress Bar "),
                "KINESYS"
            )
        }
    }

    /**
     * Same flow as renderText for an ImageComponent, plus templating of props.asset and a click
     * listener only when onClicks exists.
     */
    fun renderImage(
        parent: JsonObject,
        propsJson: JSONArray,
        selection: JSONObject,
        containerIndex: Int?,
        buttonCount: Int?,
        useSelection: Boolean,
        defaultState: Int,
        label: String,
        sourceId: String,
        sourceName: String,
        sourceType: String,
        state: JSONObject,
        drawConfig: JSONObject,
        extras: HashMap<String, String>,
        context: Context,
        container: ViewGroup,
        onEvent: (
            type: String,
            target: String,
            id: String?,
            index: Int?,
            identifier: String?
        ) -> Unit,
        isForProgressBar: Boolean,
        index: Int
    ) {
        try {
            val (stateNumber, selectedIndex) = resolveSelectedState(
                propsJson, selection, containerIndex, buttonCount, parent, defaultState, useSelection
            )
            var stateIndex = containerIndex
            if (selectedIndex != null) {
                stateIndex = selectedIndex
            }
            Logger.log("Image", "Image added $stateNumber")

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
            val component = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create().fromJson(templateJson, ImageComponent::class.java)
            enqueue(component.id)

            // This checks the untemplated parent. A JSON null asset there is set to "" instead of
            // being left as Gson parsed it.
            if (parent.getAsJsonObject("props").get("asset").isJsonNull) {
                component.props.asset = ""
            }

            val props = JsonUtils.getObject("props", JSONObject(templateJson.toString()))

            val onClicks = props?.let {
                JsonUtils.getObject("onClicks", it)
            }
            val daalda = onClicks?.let {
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
                onInteractionEvent(
                    typeString,
                    resolvedTarget,
                    getFunction,
                    daalda,
                    fwi,
                    label,
                    stateIndex,
                    propsJson,
                    state,
                    drawConfig,
                    extras,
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
            if (onClicks == null) {
                listenerRef = null
            }

            // The templated asset replaces the parsed one. With no asset key the fallback pair
            // gives "", so such an image ends with an empty asset.
            if (resolvedAsset != null) {
                component.props.asset = resolvedAsset
            }

            ExperienceScaler.scaleImageProperties(
                component.props,
                context,
                isForProgressBar
            )

            CoroutineScope(Dispatchers.Main).launch {
                // listenerRef is null when onClicks is absent, so in that case the image renderer
                // gets no click handling.
                ImageRenderCoroutine(context, component, container, listenerRef, this@KinesysUiBuilder)
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Image Ui "),
                "KINESYS"
            )
        }
    }
}
