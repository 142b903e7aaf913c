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
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerProps
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TimerPropsDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function5
import kotlin.jvm.functions.Function6
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Builds countdown timers, custom containers, lists and scratchcards from their JSON
// descriptions, adds them to the layout and wires their click handling.
class KinesysUiBuilder {

    /**
     * These fields are exposed as plain Java fields. Each view builder gets this instance as
     * abstractionBuilder, and the timer and list click paths get it too.
     */
    @JvmField
    var stringMap: HashMap<String, String> = HashMap()

    @JvmField
    var primaryText: String? = null

    @JvmField
    var secondaryText: String? = null

    @JvmField
    var dataJson: JSONObject? = null


    /**
     * Builds a countdown timer from its JSON and adds it to render. Any failure while resolving,
     * templating or parsing is logged under "KINESYS", and the timer is skipped. The view itself
     * is built later on the main thread, so this method returns before the timer appears.
     */
    fun addCountdownTimer(
        jsonObject: JsonObject,
        stateArray: JSONArray,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String?,
        experienceId: String?,
        topicId: String?,
        experienceName: String?,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, Any>?,
        context: Context,
        render: ViewGroup,
        closeActions:      Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "type") String?,
                Unit>?,
        timerIndex: Int
    ) {
        try {
            // The first value picks which props set to render. State 1 keeps the base props. Any
            // other state N merges the "pr_N" overrides on top. The second value is the state
            // index used for templating.
            val (stateKey, actualStateIndex) = resolveSelectedState(stateArray, actualStateData, selectedStateIndex, valueIndex, jsonObject, defaultState, disabled)
            // If no actual state index was resolved, this falls back to the caller's
            // selectedStateIndex. Both can be null.
            val customIndex = if (actualStateIndex != null) actualStateIndex else selectedStateIndex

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

            Logger.log("timer","Timer added")

            // The templated Gson tree is re-parsed into org.json here so that JsonUtils can read
            // the onClicks block. Without "props" or "onClicks", every value below stays null.
            val props = JSONObject(renderedProps.toString())
            val propstwo = JsonUtils.getObject("props", props)

            val onClicks = propstwo?.let{ JsonUtils.getObject("onClicks", it)}
            val vars = onClicks?.let{ JsonUtils.getObject("vars", it)}
            val featureFromInteraction = onClicks?.let{
                JsonUtils.getString("function", it)
            }
            val fwi = onClicks?.let{ JsonUtils.getObject("fwi", it)}
            // Logs the literal "null" when the onClicks block has no fwi object.
            Logger.log("InteractionViews",fwi.toString())
            val type = onClicks?.let{ JsonUtils.getInt("type", it)}
            // Maps the numeric click type to the action name handed to the click handler. A
            // missing onClicks block or type gives null, which lands in else as "UNKNOWN", as does
            // any number outside 1 to 11.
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

            // A missing target becomes an empty string before templating, so
            // renderTemplateDetailed never receives null.
            var actionString = onClicks?.let{ JsonUtils.getString("target", it)}  ?: ""
            val (processedTarget,modifiedTarget)=TemplateProcessor.renderTemplateDetailed(
                json = dataKey,
                str = actionString,
                stateData = customIndex,
                stateJsonArray = stateArray,
                inAppPayloadData = actualNudgeJsonData,
                inAppDatum = inAppDatum,
                wiUrlObject = wiUrl
            )
            // The click handlers get the templated target, not the raw one from the JSON.
            actionString = processedTarget
            Logger.log("CTIMMER", "1 u${renderedProps}")

            // A new Gson is built on every call, so TimerProps is read through
            // TimerPropsDeserializer. Without it, timer props would fall back to Gson's default
            // reflection.
            val timerPropsDeserializer = GsonBuilder()
                .registerTypeAdapter(TimerProps::class.java, TimerPropsDeserializer())
                .create()

            // Parses the already templated props. Placeholders are therefore resolved before any
            // field reaches CountdownTimer.
            val timer = timerPropsDeserializer.fromJson(renderedProps, CountdownTimer::class.java)
            Logger.log("CTIMMER", "2")

            // Runs on the calling thread, before the view is built on the main thread.
            enqueue(timer.id)

            // The listener captures the values resolved above at build time. A click later does
            // not re-read state or re-template the target.
            val timerClickListener = View.OnClickListener { view ->
                handleTimerClick(
                    typeString,
                    actionString,
                    renderedProps,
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

            // View creation must run on the main thread. An exception thrown inside this coroutine
            // is not caught by the surrounding try, because launch runs the block after this
            // method has moved on.
            CoroutineScope(Dispatchers.Main).launch {
                CountdownViewBuilder(
                    context = context,
                    timerData = timer,
                    abstractionBuilder = this@KinesysUiBuilder,
                    renderView = render,
                    onClicks = onClicks,
                    timerClickListener = timerClickListener
                )
            }

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("CountdownTimer Ui "), "KINESYS")
        }
    }

    /**
     * Builds a custom container. It differs from the other builders in two ways: state overrides
     * come from "props_N" rather than "pr_N", and scaling uses isCustomActive.
     */
    fun addCustomContainer(
        jsonObject: JsonObject,
        stateArray: JSONArray,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String?,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, Any>?,
        context: Context,
        render: ViewGroup,
        isCustomActive: Boolean,
        isLastCta: Boolean
    ) {
        val t1 = System.currentTimeMillis()
        try {
            var selectedRequiredState: Int
            var actualStateIndex: Int?
            val resolved = resolveSelectedState(
                stateArray, actualStateData,
                selectedStateIndex, valueIndex, jsonObject, defaultState, disabled
            )
            selectedRequiredState = resolved.first
            // If the state resolution gives no actual index, the caller's selectedStateIndex is
            // used instead.
            actualStateIndex = resolved.second ?: selectedStateIndex

            var propsJson = TemplateProcessor.templateProps(
                dataKey,
                if (selectedRequiredState != 1) {
                    // The state overrides use the "props_N" key here, while the timer, list and
                    // scratchcard use "pr_N".
                    TemplateProcessor.mergeStateProps(jsonObject, "props_${selectedRequiredState}")
                } else {
                    jsonObject
                },
                actualStateIndex,
                stateArray,
                actualNudgeJsonData,
                inAppDatum,
                wiUrl
            )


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

            // Runs before the main-thread launch, in the same order as the other builders.
            enqueue(container.id)

            Logger.log("CUSTOM STATE", "State $selectedRequiredState FOR ID ${container.id}")
            if(container.id == "49"){
                Logger.log("CUSTOM STATE", "State $propsJson")
                Logger.log("CUSTOM STATE", "${container.props.visibility}for ${container.id}")
            }

            // The container view gets a listener that does nothing when clicked.
            val clickListener = View.OnClickListener{

            }
            // Scaling runs before the view builder is launched, and its result is not kept. The
            // builder sees only what is in container.props, so this call has to act on that
            // object.
            ExperienceScaler.scaleContainerProperties(
                container.props,
                context,
                isCustomInstance = isCustomActive
            )
            // An exception inside this coroutine escapes the catch below.
            CoroutineScope(Dispatchers.Main).launch {
                HtmlViewBuilder(
                    component = container,
                    context = context,
                    renderView = render,
                    clickListener,
                    isLastCta,
                    this@KinesysUiBuilder
                )
            }



        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("CHTML Ui "), "KINESYS")
        }
    }

    /**
     * Builds a list container. It is given every callback the list's own view builder needs to
     * wire its children. Any failure before the launch is logged under "KINESYS", and the list is
     * skipped.
     */
    fun addList(
        jsonObject: JsonObject,
        stateArray: JSONArray,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String?,
        experienceId: String?,
        topicId: String?,
        experienceName: String?,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, Any>?,
        context: Context,
        render: ViewGroup,
        closeActions:      Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "type") String?,
                Unit>?,
        renderDynamicTooltips:      Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "ignoreBox") Boolean?,
                Unit?>,
        sendTooltipData:      Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>?,
        triggerDeeplink: Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>? ,
        handleCta:               Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>?,
        handleDeeplink:               Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>?,
        handleAction:               Function6<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Any?,
                Unit>?,
        getDataForDomRef: Function0<Any?>? = null,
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
            val (stateKey, actualStateIndex) = resolveSelectedState(stateArray, actualStateData, selectedStateIndex, valueIndex, jsonObject, defaultState, disabled)
            // Same fallback as the timer: the actual state index if resolved, otherwise
            // selectedStateIndex.
            val customIndex = actualStateIndex ?: selectedStateIndex

            // State 1 renders the base props. Any other state merges the "pr_N" overrides.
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
            Logger.log("List", "List added")

            val containerPropertiesDeserializer = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
            val container = containerPropertiesDeserializer.fromJson(
                renderedProps,
                ContainerComponent::class.java
            )

            enqueue(container.id)

            // onClicks is read from the templated props, so targets and vars already have their
            // placeholders filled.
            val propsLastLevel = JsonUtils.getObject("props", JSONObject(renderedProps.toString()))

            val onClicks = propsLastLevel?.let { JsonUtils.getObject("onClicks", it) }
            val vars = onClicks?.let{ JsonUtils.getObject("vars", it)}
            val featureFromInteraction = onClicks?.let{
                JsonUtils.getString("function", it)
            }

            val fwiObject = onClicks?.let{ JsonUtils.getObject("fwi", it) }
            Logger.log("InteractionViews", fwiObject.toString())
            val type = onClicks?.let{ JsonUtils.getInt("type", it)}
            // Same type table as the timer. A missing onClicks block or type gives "UNKNOWN".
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

            // An absent target is templated as an empty string.
            var actionString = onClicks?.let{ JsonUtils.getString("target", it)}  ?: ""
            val (processedTarget,modifiedTarget)=TemplateProcessor.renderTemplateDetailed(
                json = dataKey,
                str = actionString,
                stateData = customIndex,
                stateJsonArray = stateArray,
                inAppPayloadData = actualNudgeJsonData,
                inAppDatum = inAppDatum,
                wiUrlObject = wiUrl
            )

            actionString = processedTarget

            // Without an onClicks block the list gets no click listener
            var clickListener: View.OnClickListener? = View.OnClickListener{ view ->
                onCtaClick(
                    typeString,
                    actionString,
                    vars,
                    dataKey,
                    customIndex,
                    stateArray,
                    actualNudgeJsonData,
                    inAppDatum,
                    wiUrl,
                    featureFromInteraction,
                    fwiObject,
                    this@KinesysUiBuilder,
                    renderedProps,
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
            // Clearing the listener afterwards keeps the lambda from ever being attached when
            // there is no onClicks block.
            if (onClicks == null) {
                clickListener = null
            }
            // Scaling uses isFreshCache as the custom-instance flag here, not a separate argument
            // as in addCustomContainer.
            ExperienceScaler.scaleContainerProperties(
                container.props,
                context,
                isCustomInstance = isFreshCache
            )
            // The view is built on the main thread after this method returns. Exceptions thrown
            // there are not caught below.
            CoroutineScope(Dispatchers.Main).launch {
                ListViewBuilder(
                    context = context,
                    component = container,
                    renderView = render,
                    clickListener = clickListener,
                    isDismissable = isDismissable,
                    stateArray = stateArray,
                    abstractionBuilder = this@KinesysUiBuilder,
                    inAppDataJSON = dataKey,
                    wiUrl = wiUrl,
                    actualStats = actualStats,
                    inAppStats = inAppStats,
                    inAppDatum = inAppDatum,
                    stateIndex = topisStateIndex,
                    onClose = closeActions,
                    onDynamicTooltip = renderDynamicTooltips,
                    onTooltipData = sendTooltipData,
                    onDeepLinkCallback = triggerDeeplink,
                    onCta = handleCta,
                    onDeepLinkCallback2 = handleDeeplink,
                    _isFreshCache = isFreshCache,
                    fetchData = getDataForDomRef,
                    actualNudgeJsonData = actualNudgeJsonData,
                    onAction = handleAction,
                    disabled = disabled,
                    defaultState = defaultState
                )
            }

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("List Ui "), "KINESYS")
        }
    }

    /**
     * Builds a scratchcard. It takes the same callbacks as the list, plus deliveryIndex and
     * isLastCta, and also passes the state key and a modified copy of the props to the view
     * builder.
     */
    fun addScratchcard(
        jsonObject: JsonObject,
        stateArray: JSONArray,
        actualStateData: JSONObject?,
        selectedStateIndex: Int?,
        valueIndex: Int?,
        disabled: Boolean,
        defaultState: Int,
        dataKey: String?,
        experienceId: String?,
        topicId: String?,
        experienceName: String?,
        actualNudgeJsonData: JSONObject?,
        inAppDatum: JSONObject?,
        wiUrl: HashMap<String, Any>?,
        context: Context,
        render: ViewGroup,
        closeActions:      Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "type") String?,
                Unit>?,
        renderDynamicTooltips:      Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "ignoreBox") Boolean?,
                Unit?>,
        sendTooltipData:      Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>?,

        triggerDeeplink: Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>? ,
        handleCta:               Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>?,
        handleDeeplink:               Function5<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Unit>?,
        handleAction:               Function6<@ParameterName(name = "actionString") String?,
                @ParameterName(name = "experienceId") String?,
                @ParameterName(name = "topicId") String?,
                @ParameterName(name = "experienceName") String?,
                @ParameterName(name = "json") JSONObject?,
                Any?,
                Unit>?,
        getDataForDomRef: Function0<Any?>? = null,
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
            // stateKey is passed on to ScratchCardUiBuilder as well as being used to choose "pr_N"
            // overrides.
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


            val props = JSONObject(renderedProps.toString())
            val propstwo = JsonUtils.getObject("props", props)
            // modal is forced to false in this copy only. If "props" is missing, propstwo is null,
            // and org.json's put with null removes the "props" key instead of adding one.
            propstwo?.put("modal", false)
            props.put("props", propstwo)

            // This copy, with modal set to false, reaches the builder only as scratchJson. The
            // container below is still parsed from the unmodified renderedProps.
            var scratchJson = JsonKeyMapper.toGsonObject(props)

            val updatedJsonString = scratchJson.toString()
            Logger.log("Updated JSON", updatedJsonString)


            val containerPropertiesDeserializer = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
            // Parsed from renderedProps, so container.props keeps whatever modal value the
            // template produced.
            val container = containerPropertiesDeserializer.fromJson(
                renderedProps,
                ContainerComponent::class.java
            )

            // Runs on the calling thread before the launch below.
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
            // Same type table as the timer and list. A missing onClicks block or type gives
            // "UNKNOWN".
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
                json = dataKey,
                str = actionString,
                stateData = customIndex,
                stateJsonArray = stateArray,
                inAppPayloadData = actualNudgeJsonData,
                inAppDatum = inAppDatum,
                wiUrlObject = wiUrl
            )

            // The listener uses the templated target, captured once at build time.
            actionString = processedTarget

            // Without an onClicks block the scratchcard gets no click listener
            var clickListener: View.OnClickListener? = View.OnClickListener{ view ->
                dispatchInteractionContainerClick(
                    typeString,
                    actionString,
                    vars,
                    dataKey,
                    customIndex,
                    stateArray,
                    actualNudgeJsonData,
                    inAppDatum,
                    wiUrl,
                    featureFromInteraction,
                    fwiObject,
                    this@KinesysUiBuilder,
                    renderedProps,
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
            // With no onClicks block, the scratchcard gets a null listener rather than one that
            // does nothing.
            if (onClicks == null) {
                clickListener = null
            }
            // Scaling uses isFreshCache as the custom-instance flag and runs before the builder is
            // launched.
            ExperienceScaler.scaleContainerProperties(
                container.props,
                context,
                isCustomInstance = isFreshCache
            )
            // Errors raised while building the scratchcard view happen inside this coroutine and
            // are not caught below.
            CoroutineScope(Dispatchers.Main).launch {
                ScratchCardUiBuilder(
                    context = context,
                    component = container,
                    renderView = render,
                    clickListener = clickListener,
                    stateKey = stateKey,
                    abstractionBuilder = this@KinesysUiBuilder,
                    isDismissable = isDismissable,
                    _isFreshCache = isFreshCache,
                    wiUrl = wiUrl,
                    customIndex = customIndex,
                    deliveryIndex = deliveryIndex,
                    actualStats = actualStats,
                    inAppStats = inAppStats,
                    inAppDatum = inAppDatum,
                    fetchData = getDataForDomRef,
                    actualNudgeJsonData = actualNudgeJsonData,
                    onClose = closeActions,
                    onDynamicTooltip = renderDynamicTooltips,
                    onTooltipData = sendTooltipData,
                    onDeepLinkCallback = triggerDeeplink,
                    onCta = handleCta,
                    onDeepLinkCallback2 = handleDeeplink,
                    onAction = handleAction,
                    stateIndex = topisStateIndex,
                    disabled = disabled,
                    defaultState = defaultState,
                    scratchJson = scratchJson,
                    isLastCta = isLastCta
                )
            }

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Scratchcard Ui "), "KINESYS")
        }
    }


}
