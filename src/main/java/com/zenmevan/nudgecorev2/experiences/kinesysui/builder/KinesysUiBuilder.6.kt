package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.StringBuilderUtils.createBuilder
import com.zenmevan.nudgecorev2.core.ExceptionLogger.logException
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ExperienceContainerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.JsonUtils.getInt as intOrNull
import com.zenmevan.nudgecorev2.utility.JsonUtils.getArray as jsonArrayOrNull
import com.zenmevan.nudgecorev2.utility.JsonUtils.getObjectAt as jsonObjectAt
import com.zenmevan.nudgecorev2.utility.JsonUtils.getObject as jsonObjectOrNull
import com.zenmevan.nudgecorev2.utility.JsonUtils.getString as stringOrNull
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class KinesysUiBuilder() {

    @JvmField
    var container: ViewGroup? = null

    @JvmField
    var dataMap: HashMap<String, String> = HashMap()

    @JvmField
    var currentId: String? = null

    @JvmField
    var subtaskdata: JSONArray? = null

    @JvmField
    var subTaskJson: JSONObject? = null

    @JvmField
    var onDismiss: (() -> Unit)? = null

    @JvmField
    var configJson: JSONObject? = null

    @JvmField
    var subTaskData: JSONObject? = null


    fun renderStepContainer(
        jsonObject: JsonObject?,
        users: JSONArray?,
        result: JSONObject?,
        id1: Int?,
        id2: Int?,
        isShowUi: Boolean,
        startIndex: Int = 0,
        buttonCb: String?,
        textCb: String?,
        imageCb: String?,
        containerCb: String?,
        unitObject: JSONObject?,
        userObject: JSONObject?,
        vars: HashMap<String, String>,
        context: Context,
        rootContainer: ViewGroup,
        buttonClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
        textClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
        imageClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
        containerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
        timerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
        swipeClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
        notifyTaskDismissed: ((String, String, JsonObject, Int?, Int?, Boolean?) -> Unit)?,
        onDismiss: () -> Unit = {},
        retryCount: Int? = null,
        isSideLoaded: Boolean,
        totalSteps: Int = 1,
        userActionFlag: Boolean,
        subTaskDismissReturn: JSONObject? = null,
        fields: JSONObject?
    ) {

        try {

            System.currentTimeMillis()
            Logger.log("checking stepContainer", "36 $jsonObject")


            val (userState, crtStep) = resolveSelectedState(
                users,
                result,
                id1,
                id2,
                jsonObject,
                startIndex,
                isShowUi,
            )

            // When no step is resolved, id1 stands in as the step for templates and clicks.
            val containerCrtStep = if (crtStep != null) crtStep else id1

            // State 1 renders the base JSON. Any other state picks the "pr_<state>" variant, so
            // state 2 reads "pr_2".
            var pr: JsonObject? = if (userState != 1) {
                TemplateProcessor.selectVariant(jsonObject, "pr_$userState")
            } else {
                jsonObject
            }

            // Placeholders are filled before the Gson parse, so the typed component sees resolved
            // values.
            pr = TemplateProcessor.resolveTemplate(
                buttonCb, pr, containerCrtStep, users, unitObject, userObject, vars
            )
            Logger.log("List", "List added")

            // The custom deserializer must be registered for ContainerProperties, or container
            // props are parsed by Gson's default rules.
            val gson = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
            val component: ContainerComponent = gson.fromJson(pr, ContainerComponent::class.java)
            enqueue(component.id)


            // The click config is read from an org.json copy of the resolved template, not from
            // the typed component.
            val props = jsonObjectOrNull("props", JSONObject(pr.toString()))
            val onClicks = props?.let { jsonObjectOrNull("onClicks", it) }
            val varsData = onClicks?.let { jsonObjectOrNull("vars", it) }


            var function: String? = onClicks?.let { stringOrNull("function", it) }
            var type: Int? = null
            val actionName: String
            val interactionViews = onClicks?.let { jsonObjectOrNull("fwi", it) }
            Logger.log("InteractionViews", interactionViews.toString())
            type = onClicks?.let { intOrNull("type", it) }


            // A type code that is missing or outside 1..11 maps to "UNKNOWN".
            actionName = when (type) {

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
            var deepLink: String? = null

            deepLink = onClicks?.let { stringOrNull("target", it) }
            // A missing target becomes "", so template resolution always receives text.
            if (deepLink == null) {
                deepLink = ""
            }

            val res1 = TemplateProcessor.resolveTemplateText(
                buttonCb, deepLink, containerCrtStep, users, unitObject, userObject, vars
            )


            deepLink = res1.first
            val erlSessionKey = res1.second


            // No listener is built when props carry no onClicks.
            val onClickListener = if (onClicks != null) {
                View.OnClickListener { view: View? ->

                    containerClickWithExperimentCheck(
                        actionName,
                        deepLink,
                        varsData,
                        buttonCb,
                        containerCrtStep,
                        users,
                        unitObject,
                        userObject,
                        vars,
                        function,
                        interactionViews,
                        pr,
                        textCb,
                        imageCb, containerCb,
                        onClicks,
                        containerClickHandler,
                        component,
                        totalSteps,
                        view,
                    )
                }
            } else {
                null
            }

            // Scaling runs before the Main launch, so ListItemCoroutine receives the component
            // after scaling.
            ExperienceScaler.scale(component.props, context, isSideLoaded)



            // The launch returns at once, so this method finishes before any view exists.
            // Exceptions thrown inside the coroutine are not caught by the try around it.
            CoroutineScope(Dispatchers.Main).launch {
                ListItemCoroutine(
                    context,
                    component,
                    rootContainer,
                    onClickListener,
                    userActionFlag,
                    users,
                    this@KinesysUiBuilder,
                    buttonCb,
                    vars,
                    subTaskDismissReturn,
                    fields,
                    userObject,
                    retryCount,
                    buttonClickHandler,
                    textClickHandler,
                    imageClickHandler,
                    containerClickHandler,
                    timerClickHandler,
                    swipeClickHandler,
                    isSideLoaded,
                    onDismiss,
                    unitObject,
                    notifyTaskDismissed,
                    isShowUi,
                    startIndex,
                )
            }


        } catch (e: Exception) {
            // Any failure while parsing or resolving is logged and nothing is rendered for this
            // step.
            logException(
                e,
                createBuilder("List Ui "),
                "KINESYS"
            )

        }
    }

    companion object {
        @JvmStatic
        fun render(
            experienceBuilder: KinesysUiBuilder,
            uiComponents: String,
            context: Context,
            containerView: ViewGroup,

            subtaskData: JSONObject? = null,
            taskStatus: JSONObject? = null,
            userObject: JSONObject? = null,
            buttonClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            textClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            imageClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            containerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            timerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            swipeClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            notifyTaskDismissed: ((String, String, JsonObject, Int?, Int?, Boolean?) -> Unit)? = null,
            scratched: () -> Unit = {},
            isSideLoaded: Boolean = false,
            isLoadOnly: Boolean = false,
            customData: HashMap<String, String> = hashMapOf(),
            _rootId: String = "",
            _rootName: String = "",
            _taskId: String = "",
            _taskName: String = "",
            retryCount: Int? = null,
            isShowUi: Boolean = false,
            totalSteps: Int = 1,
            onUIRendered: () -> Unit = {},
            payload: JSONObject? = JSONObject(),
            userActionFlag: Boolean = false,
            rootJson: JSONObject,

            ) {
            // These fields are set before the IO launch, so the build coroutine reads them.
            experienceBuilder.container = containerView
            experienceBuilder.configJson = rootJson

            // A null subtaskData keeps whatever subTaskData an earlier call stored.
            if (subtaskData != null) {
                experienceBuilder.subTaskData = subtaskData
            }

            experienceBuilder.onDismiss = onUIRendered

            Logger.log("UI Generator", "UI Generator Called")
            if (taskStatus != null) {

                Logger.log("TaskStatus", taskStatus.toString())
                // getJSONObject throws when "subTasks" is absent, and nothing here catches it. An
                // empty object leaves subTaskJson unchanged.
                if (taskStatus.getJSONObject("subTasks").toString() != "{}") {
                    experienceBuilder.subTaskJson = taskStatus.getJSONObject("subTasks")
                }

            }

            if (subtaskData != null) {
                try {
                    // A missing or non-array "data" throws into the catch below.
                    experienceBuilder.subtaskdata = subtaskData.getJSONArray("data")
                    Logger.log("subtaskData", experienceBuilder.subtaskdata!!.toString())

                } catch (e: Exception) {
                    Logger.log("subtaskData", experienceBuilder.subtaskdata!!.toString())

                }

            }

            // The build runs on the IO dispatcher and render returns before it finishes.
            CoroutineScope(Dispatchers.IO).launch {
                UiBuildCoroutine(
                    subtaskData,
                    experienceBuilder,
                    false,
                    uiComponents,
                    _rootId,
                    _rootName,
                    _taskId,
                    _taskName,
                    payload,
                    isLoadOnly,
                    isSideLoaded,
                    customData,
                    retryCount,
                    taskStatus,
                    userObject,
                    scratched,
                    context,
                    containerView,
                    null,
                    buttonClickHandler,
                    textClickHandler,
                    imageClickHandler,
                    containerClickHandler,
                    timerClickHandler,
                    swipeClickHandler,
                    notifyTaskDismissed,
                    null,
                    isShowUi,
                    totalSteps,
                    userActionFlag,
                )
            }
        }

        /**
         * Wires scroll paging onto the container, then draws the first page of grid items.
         */
        @JvmStatic
        fun renderGrid(
            experienceBuilder: KinesysUiBuilder,
            isShowUi: Boolean,
            component: ContainerComponent,
            variables: HashMap<String, String>,
            currentIndexReturn: Int?,
            unitObject: JSONObject?,
            userObject: JSONObject?,
            widgetComponent: ContainerComponent,
            container: ViewGroup,
            linearContainer: ExperienceContainerView,
            nextCb: JSONObject?,
            context: Context,
            configJson: JSONObject?,
            stCount: Int?,

            buttonClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            textClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            imageClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            containerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            timerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            swipeClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
            forceReRender: Boolean = false,

            row: Int? = null,
            col: Int? = null,
        ) {
            Logger.log("override_sIndex", col.toString())
            // Page size: 10 rounded up to the next multiple of the row size
            val countRef = Ref.IntRef().apply { element = 10 }
            if (row != null) {
                // Examples: a row of 3 gives 3 - 1 + 10 = 12 and a row of 4 gives 12. When 10
                // already divides evenly, a full extra row is added, so a row of 5 gives 15. Row
                // must not be 0, since % by 0 throws ArithmeticException.
                countRef.element = row - (countRef.element % row) + 10
            }

            container.setOnTouchListener(
                ScrollPaginationListener(
                    container,
                    linearContainer,
                    experienceBuilder,
                    isShowUi,
                    component,
                    variables,
                    currentIndexReturn,
                    unitObject,
                    userObject,
                    widgetComponent,
                    nextCb,
                    context,
                    configJson,
                    countRef,
                    stCount,
                    buttonClickHandler,
                    textClickHandler,
                    imageClickHandler,
                    containerClickHandler,
                    timerClickHandler,
                    swipeClickHandler,
                    null,
                    forceReRender,
                    row,
                    col,
                )
            )

            // The first page is drawn at once from the container's stored index. Later pages are
            // left to the touch listener. countRef.element goes in as the page size, stCount as
            // stepCount, and col as displayStartNumber.
            experienceBuilder.renderGridItems(
                isShowUi,
                variables,
                linearContainer.getCurrentIndex(),
                unitObject,
                userObject,
                widgetComponent,
                linearContainer,
                nextCb,
                context,
                configJson,
                countRef.element,
                stCount,
                buttonClickHandler,
                textClickHandler,
                imageClickHandler,
                containerClickHandler,
                timerClickHandler,
                swipeClickHandler,
                null,
                forceReRender,
                row,
                widgetComponent.props.orientation,
                col
            )
        }


    }


/**
 * Draws one page of nextCb's "users" into the container, starting a new row or column every
 * unitsPerRow items when forceReRender is set. It then stores the index where the page ended.
 */
fun renderGridItems(
    isShowUi: Boolean,
    variables: HashMap<String, String>,
    startIndex: Int,
    unitObject: JSONObject?,
    userObject: JSONObject?,
    containerComponent: ContainerComponent,
    linearContainer: ExperienceContainerView,
    nextCb: JSONObject?,
    context: Context,
    configJson: JSONObject?,
    stCount: Int,
    stepCount: Int?,

    buttonClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
    textClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
    imageClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
    containerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
    timerClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
    swipeClickHandler: (String, String, JsonObject, Int?, Int?) -> Unit,
    notifyTaskDismissed: ((String, String, JsonObject, Int?, Int?, Boolean?) -> Unit)?,
    forceReRender: Boolean,

    unitsPerRow: Int?,

    orientation: String?,
    displayStartNumber: Int? = 0,
) {
    val array: JSONArray? = nextCb?.let { jsonArrayOrNull("users", it) }
    // Does nothing when nextCb has no "users" array or the start is already past its end, so the
    // stored index is left unchanged.
    if (array != null && startIndex < array.length()) {
        val span = unitsPerRow ?: 1;
        val countStartNumber = displayStartNumber ?: 0
        // A start of 0 means the first page, which begins at displayStartNumber. Any later page
        // begins exactly where the previous one stopped.
        val stepActual = if (startIndex == 0) countStartNumber else startIndex
        // The end is clamped to the list size. Example: a start of 20, a page of 12 and 25 users
        // draws indices 20..24 and stores 25.
        val count = Math.min(stepActual + stCount, array.length());
        Logger.log("startIndex", stepActual.toString())
        Logger.log("endIndex", count.toString())
        var currentContainer = linearContainer.getLinearContainer()
        for (i in stepActual until count) {
            // Start a new row (or column) every `span` items
            if (forceReRender && span != 0 && (i - countStartNumber) % span == 0) {
                Logger.log("span", "$i")
                val newRow: LinearLayout;
                val rowParams: LinearLayout.LayoutParams
                // "vertical" builds full-width horizontal rows. Any other value, null included,
                // builds full-height vertical columns.
                if (orientation == "vertical") {

                    newRow = LinearLayout(context)
                    newRow.orientation = LinearLayout.HORIZONTAL
                    rowParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                } else {
                    newRow = LinearLayout(context)
                    newRow.orientation = LinearLayout.VERTICAL
                    rowParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                }

                newRow.layoutParams = rowParams
                // Each new row is added to the linear container itself, not nested inside the
                // previous row.
                linearContainer.getLinearContainer().addView(newRow)
                newRow.gravity = Gravity.CENTER

                currentContainer = newRow;
            }
            // Render the item
            Logger.log("index16", "$i")
            val user: JSONObject? = jsonObjectAt(array, i)
            // A missing user or a missing "status" falls back to state 1.
            var userState = 1;
            if (user != null) {
                val crtStep = intOrNull("status", user)
                Logger.log("userState", crtStep.toString())
                userState = crtStep ?: 1
            }
            Logger.log("GridWidgets", containerComponent.widgets.toString())

            renderGridItemsRow(
                isShowUi,
                false,
                variables,
                i,
                array.length(),
                unitObject,
                userObject,
                containerComponent.widgets,
                configJson,
                {},
                context,
                currentContainer,
                nextCb,
                buttonClickHandler,
                textClickHandler,
                imageClickHandler,
                containerClickHandler,
                timerClickHandler,
                swipeClickHandler,
                notifyTaskDismissed,
                stepCount,
                true,
                userState,
                false

            );


        }

        // The next call resumes from here, because renderGrid reads this index back through
        // getCurrentIndex().
        linearContainer.setCurrentIndex(count)
    }
}

}
