package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ParsedData
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.functions.Function5
import kotlin.jvm.functions.Function6
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KinesysUiBuilder {
   val handler = Handler(Looper.getMainLooper())


   /**
    * Gates the completion callback in markRendered and is cleared once it has fired.
    */
   var dispatching: Boolean = false


   /**
    * A list, not a set, so the same id can be pending more than once.
    */
   val pendingIds = ArrayList<String>()

    var variables: HashMap<String, String> = HashMap<String, String>()

    var currentId: String? = null

    // Invoked once every pending component id has been rendered
    lateinit var onAllRendered: () -> Unit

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
        addEvent: Function5<*, *, *, *, *, *>,
        addVar: Function5<*, *, *, *, *, *>,
        linkId: Function5<*, *, *, *, *, *>,
        setTextFocus: Function5<*, *, *, *, *, *>,
        populateCheckOut: Function5<*, *, *, *, *, *>,
        toggleCard: Function5<*, *, *, *, *, *>,
        submitJson: Function6<*, *, *, *, *, *, *>,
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

            val (state,cindex) = resolveSelectedState(
                sdata,
                subtasks,
                index,
                randomIndex,
                jsonObj,
                defaultState,
                isEditable
            )

            // The index and rendered JSON are held in Ref holders so that the click action and
            // buildContainer share one holder with this method.
            val findex = Ref.ObjectRef<Int?>()
            findex.element = index
            // A subtask index resolved from randomIndex or a "D" data source overrides the
            // caller's index for templating and click handling.
            if(cindex != null){
                findex.element = cindex
            }

            val compVars = jsonObj


            val renderedJson = Ref.ObjectRef<JsonObject>()
            // State 1 uses the base props. Any other state merges the matching "pr_" block, e.g.
            // state 3 merges "pr_3".
            if (state != 1) {
                val childIdState = "pr_$state"
                renderedJson.element = TemplateProcessor.mergeStateProps(compVars, childIdState)

            } else {
                renderedJson.element =compVars

            }



            // Templating runs after the state merge so that state-specific props are templated as
            // well.
            renderedJson.element = TemplateProcessor.templateProps(
                id, renderedJson.element, findex.element, sdata, style, ui_args, urlKeyMap
            )


            Logger.debug("Select", "Select added JSON ${renderedJson.element}")



            val renderedProps = renderedJson.element.getAsJsonObject("props")

            // An empty items array makes get(0) throw, which the outer catch logs, and the select
            // is not built. A missing items array skips the rebuild.
            val dataSource = renderedProps?.getAsJsonArray("items")?.get(0)

            // Rebuild the items only when the first item is a JSON object
            if (dataSource != null && dataSource.isJsonObject) {
                // Check dataSource from props
                val dataSourceKey = renderedJson.element.getAsJsonObject("props")?.get("dataSource")?.asString

                // A missing dataSource key leaves the items as they are.
                if (dataSourceKey != null) {
                when (dataSourceKey) {
                    "tasks" -> {


                        // Extract the templates from the first item's label and value
                        // and render both for every sdata entry
                        val newItems = JsonArray()
                        // With sdata null or empty, props.items is still replaced, by an empty
                        // array.
                        if (sdata != null && sdata.length() > 0) {
                            val firstItem = dataSource.asJsonObject
                            val labelTemplate = firstItem.get("label")?.asString
                            val valueTemplate = firstItem.get("value")?.asString
                            Logger.debug("FirstItem", "Label: $labelTemplate, Value: $valueTemplate")

                            // Item i is rendered against sdata entry i. A missing label or value
                            // template renders from an empty template.
                            for (i in 0 until sdata.length()) {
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

                        // The data source key is itself rendered as a template, and the first
                        // element of the result is the data.
                        val apiPair = TemplateProcessor.renderTemplate(
                            id,
                            dataSourceKey,
                            urlKeyMap
                        )
                        val apiDataJson = apiPair.first;
                        val apiResponse = apiPair.second




                        val apiDataJsonArray = apiDataJson as? JSONArray
                        // Unless the rendered data source yields a non-empty JSONArray,
                        // props.items becomes an empty array. The item count follows the array's
                        // length.
                        if (apiDataJsonArray != null && apiDataJsonArray.length() > 0) {
                            Logger.debug("Select", "API Data Source " + apiDataJsonArray)
                            val firstItem = dataSource.asJsonObject
                            val labelTemplate = firstItem.get("label")?.asString
                            val valueTemplate = firstItem.get("value")?.asString
                            Logger.debug("FirstItem", "Label: $labelTemplate, Value: $valueTemplate")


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

            // The custom adapter handles ContainerProperties when the final rendered JSON is
            // mapped to a component.
            val gson = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()

            val component = gson.fromJson(renderedJson.element, ContainerComponent::class.java)

            enqueue(component.id)


            Logger.debug("CUSTOM STATE","State $state FOR ID ${component.id}");


            if (component.id == "49") {
                Logger.debug("CUSTOM STATE", "State ${renderedJson.element}")
                Logger.debug("CUSTOM STATE", (component.props.visibility.toString() +"for "+ component.id))
            }

            // The rendered JSON is converted to an org.json object so that JsonUtils can read the
            // onClicks block.
            val onClicky = JsonUtils.getObject("props", JSONObject(renderedJson.element.toString()))
            val onClickJson: JSONObject? = onClicky?.let { JsonUtils.getObject("onClicks", it) }

            val onClkVars: JSONObject? = onClickJson?.let { JsonUtils.getObject("vars", it) }

            var onClkFunc = onClickJson?.let { JsonUtils.getString("function", it) }


            val onClkfwi: JSONObject? = onClickJson?.let { JsonUtils.getObject("fwi", it) }


            Logger.debug("InteractionViews", "$onClkfwi")



            // A missing onClicks block, a missing type or an unlisted code gives "UNKNOWN".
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


            // The target is empty when there is no onClicks block, and it is rendered with the
            // resolved index.
            var target = onClickJson?.let {
                JsonUtils.getString("target", it)
            } ?: ""
            val rendered = TemplateProcessor.renderTemplateDetailed(
                id,
                target,
                findex.element,
                sdata,
                style,
                ui_args,
                urlKeyMap
            )

            target=rendered.first;
            val formattedTarget=rendered.second;


            // The click action is deferred. The target is rendered now, but the index and JSON are
            // read through the shared holders when it runs.
            val clickAction: () -> Unit = {
                handleActionType(
                    actionType = actionType,
                    target = target,
                    onClkVars = onClkVars,
                    renderer_id = id,
                    index = findex,
                    sdata = sdata,
                    style = style,
                    ui_args = ui_args,
                    urlKeyMap = urlKeyMap,
                    onClkFunc = onClkFunc,
                    onClkfWI = onClkfwi,
                    renderedJson = renderedJson,
                    nudgeId = nudgeId,
                    experienceId = experienceId,
                    type = type,
                    onClickJson = onClickJson,
                    setTextFocus = setTextFocus,
                    component = component,
                    bpIndex = bpIndex
                )
            }

            // Scaling runs before the launch below so the container is built from the scaled
            // props.
            ExperienceScaler.scaleContainerProperties(component.props, context,isTemplate)


            // The try around this launch does not catch exceptions thrown inside the coroutine,
            // because the body runs later on the main dispatcher after buildSelect has already
            // returned.
            CoroutineScope(Dispatchers.Main).launch {



            buildContainer(
                container = component,
                context = context,
                parent = v,
                clickAction = clickAction,
                Nudge = Nudge,
                id = id,
                builder = this@KinesysUiBuilder,
                isTemplate = isTemplate,
                urlKeyMap = urlKeyMap,
                findex = findex,
                containerCardindex = containerCardIndex,
                tagStyle = tagStyle,
                tagProps = tagTagProps,
                ui_args = ui_args,
                onDismiss = onDismiss,
                style = style,
                addEvent = addEvent,
                addVar = addVar,
                linkId = linkId,
                setTextFocus = setTextFocus,
                populateCheckOut = populateCheckOut,
                toggleCard = toggleCard,
                submitJson = submitJson,
                containerNudget = containerNudget,
                isEditable = isEditable,
                state = defaultState
            )
            }

        } catch (e: Exception) {

            // Any failure before the launch is logged, and nothing is added to the parent view.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Container Ui "), "KINESYS")

        }

    }

    // One-second slide-in from the edge given by direction: 1 bottom, 2 top, 3 right, 4 left
    private fun slideInAnimation(direction: Any?, view: ViewGroup): TranslateAnimation {
        // Direction must be an Int 1 to 4. Any other value, including a Long or a String, gives a
        // zero-distance animation.
        val animation = when (direction) {
            // Distances use the view's current size, so a view not yet laid out slides by 0.
            4 -> TranslateAnimation(-view.width.toFloat(), 0.0f, 0.0f, 0.0f)
            3 -> TranslateAnimation(view.width.toFloat(), 0.0f, 0.0f, 0.0f)
            2 -> TranslateAnimation(0.0f, 0.0f, -view.height.toFloat(), 0.0f)
            1 -> TranslateAnimation(0.0f, 0.0f, view.height.toFloat(), 0.0f)
            else -> TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f)
        }
        animation.duration = 1000L
        // fillAfter keeps the view at the end position after the animation ends.
        animation.fillAfter = true
        return animation
    }

    // Drops a rendered id and fires the completion callback once nothing is pending
    private fun markRendered(id: String) {
        // Only the first occurrence is removed, so an id pending twice must be marked twice.
        pendingIds.remove(id)
        // The callback fires only while dispatching is set, and resetting it afterwards limits it
        // to once per dispatch.
        if (pendingIds.isEmpty() && dispatching) {
            // A null token clears every callback and message queued on this main-thread handler,
            // not only those posted for rendering.
            handler.removeCallbacksAndMessages(null)
            // Throws UninitializedPropertyAccessException if onAllRendered was never assigned. If
            // the callback throws, dispatching stays true.
            onAllRendered.invoke()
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
        // Precedence, lowest to highest: default 1, the state of the subtask at index, the state
        // at randomIndex when present, then a numeric "D" data source index.
        var selectedState: Int = 1
        var selectedIndex: Int? = null



        // Only index is bounds-checked. An out-of-range randomIndex or "D" index makes
        // getJSONObject throw JSONException to the caller.
        if (sdata != null && subtasks != null && index != null && index < sdata.length()) {
            val currentsubtask=sdata.getJSONObject(index)
            Logger.debug("current subtask details",""+currentsubtask.toString()+"index "+index)
            // getString throws JSONException when the subtask has no "id".
            val ydata = currentsubtask.getString("id")?.let { JsonUtils.getObject(it, subtasks) }
            selectedState = (ydata?.let { JsonUtils.getInt("state", it) } ?: 1)
        }


        if (randomIndex != null) {
            selectedIndex = randomIndex



            val subtask=sdata?.getJSONObject(randomIndex)

            val subtaskId = subtask?.getString("id")
            val ydata = if (subtaskId != null && subtasks != null) JsonUtils.getObject(subtaskId, subtasks) else null
            val randomState = ydata?.let { JsonUtils.getInt("state", it) }
            // A randomIndex subtask without a state keeps the state found so far.
            if (randomState != null) {
                selectedState = randomState
            }

        }




// Data source selection with array index
        val dataSource = jsonObj.getAsJsonObject("props").get("dataSource")?.asString
        Logger.debug("Data Source","$dataSource")
        val dataSourceElementIndexQuery = dataSource?.let { TemplateProcessor.parseTemplateTokens(it) }
        val firstDataObject:ParsedData?= if (!dataSourceElementIndexQuery.isNullOrEmpty()) dataSourceElementIndexQuery[0] else null

        // Only a "D" token whose methodOrIndex is an integer applies, e.g. "2" selects sdata entry
        // 2 and that subtask's state.
        if (firstDataObject != null && firstDataObject.dataSource == "D") {
            val methodOrIndex:String = firstDataObject.methodOrIndex!!

            if (methodOrIndex.toIntOrNull() != null) {

            selectedIndex=methodOrIndex.toInt()

                val subtask=sdata?.getJSONObject(methodOrIndex.toInt())
                Logger.debug("current subtask details",""+subtask.toString()+"index "+index)
                val subtaskId = subtask?.getString("id")
                val ydata = if (subtaskId != null && subtasks != null) JsonUtils.getObject(subtaskId, subtasks) else null

                // Unlike the randomIndex branch, a missing state here resets the state to 1.
                selectedState = (ydata?.let { JsonUtils.getInt("state", it) } ?: 1)
                }
        }


        val finalValueToReturn=selectedState
        // Editable components get the caller's state back, but the resolved subtask index is still
        // returned.
        if(isEditable) {
            return Pair(state, selectedIndex)
        } else {
            return Pair(finalValueToReturn, selectedIndex)
        }



    }



    /**
     * Merges each subtask's comp_vars JSON string into the sdata items with the same id, in place.
     * Unparseable comp_vars count as empty, and comp_vars keys overwrite existing item keys.
     */
    fun addCompVarsToSdata(sdata: JSONArray?, subtasks: JSONObject?, isSingleArrayItem: Boolean) {
        if (sdata != null && subtasks != null) {
            // Iterate over each key in the `subtasks` JSONObject
            val keys = subtasks.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val subtaskItem = subtasks.optJSONObject(key)
                if (subtaskItem != null) {
                    // Get the compVars JSONObject for this subtask
                    val compVars = subtaskItem.optString("comp_vars", "{}").let {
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
                        val sdataItem = sdata.optJSONObject(i)
                        if (sdataItem != null && sdataItem.optString("id") == key) {
                            Logger.debug("addCompVarsToData", "Found matching sdata item for id $key: $sdataItem")
                            // Add compVars to the sdataItem
                            if (compVars.length() > 0) {
                                compVars.keys().forEach { compVarKey ->
                                    val compVarValue = compVars.opt(compVarKey)
                                    Logger.debug("addCompVarsToData", "Adding compVar $compVarKey: $compVarValue to sdataItem")
                                    sdataItem.put(compVarKey, compVarValue)
                                }
                            }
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
                val sdataItem = sdata.optJSONObject(0)
                if (sdataItem != null) {
                    val key = sdataItem.optString("id")
                    val subtaskItem = subtasks.optJSONObject(key)
                    if (subtaskItem != null) {
                        val compVars = subtaskItem.optString("comp_vars", "{}").let {
                            try {
                                JSONObject(it)
                            } catch (e: Exception) {
                                Logger.error("addCompVarsToData", "Failed to parse comp_vars for subtask $key: ${e.message}")
                                JSONObject()
                            }
                        }
                        if (compVars.has("strk_count")) {
                            val strkCount = compVars.optInt("strk_count", 1)
                            // A single item with strk_count N becomes N copies whose strk_count
                            // counts down, e.g. 3 gives 3, 2, 1. A count of 0 or less leaves sdata
                            // empty, and a non-numeric value falls back to 1.
                            val newSdata = JSONArray()
                            for (i in 0 until strkCount) {
                                // Each copy is parsed from the item's string form so the copies
                                // share no nested objects. It already holds the comp_vars merged
                                // above.
                                val newItem = JSONObject(sdataItem.toString())
                                newItem.put("strk_count", strkCount - i)
                                newSdata.put(newItem)
                            }
                            // Clear the existing array
                            while (sdata.length() > 0) {
                                sdata.remove(0)
                            }
                            for (i in 0 until newSdata.length()) {
                                sdata.put(newSdata.getJSONObject(i))
                            }
                            Logger.debug("checkasync", "Updated sdata with streak items: $sdata")
                        }
                    }
                }
            }
        } else {
            // With either input null, nothing is changed.
            println("sdata or subtasks is null")
        }
    }
}
