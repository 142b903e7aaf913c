/*
 * Builds one list-style container. It attaches an ExperienceContainerView to the parent and hides
 * its content area. On the main thread it then picks one data source and renders that data into
 * the view. The choice is a three-link chain. First comes a named data source resolved by
 * TemplateProcessor. Next comes subtaskData, but only when userData is absent. Last comes the
 * "users" array inside userData. For whichever source wins, non-empty data goes to
 * renderer.renderGrid with only the grid-type widgets. Empty data goes to renderer.buildWidgets
 * with a widget list that excludes one type. KinesysUiBuilder supplies the widget definitions
 * (jsonMap), both render calls, the slide-in animation and the rendered mark; this class only
 * decides what to hand it.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonArray
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ExperienceContainerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds every input build() needs for one container and does no work until build() is called. The
 * six five-argument callbacks, filterData, limit, dataObject and extraData go to both renderer
 * entry points. isRefresh, onComplete, onSubmit, isLast and scrollIndex reach only the
 * buildWidgets calls and never renderGrid. clickListenerRef.element is read once, when build()
 * creates the view, so a listener stored in the ref afterwards does not reach this container.
 */
class ListContainerBuilder(
    private val context: Context,
    private val component: ContainerComponent,
    private val container: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val isInteractive: Boolean,
    private val subtaskData: JSONArray?,
    private val renderer: KinesysUiBuilder,
    private val dataKey: String,
    private val paramMap: HashMap<String, String>,
    private val dataObject: JSONObject?,
    private val extraData: JSONObject?,
    private val filterData: JSONObject?,
    private val limit: Int?,
    private val onFirstAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSecondAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onThirdAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onFourthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onFifthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSixthAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val isRefresh: Boolean,
    private val onComplete: () -> Unit,
    private val userData: JSONObject?,
    private val onSubmit: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val isLast: Boolean,
    private val scrollIndex: Int
) {
    /**
     * The synchronous part only creates, attaches and hides the view, queues the render, sets the
     * transition and marks the component rendered. The data-driven content arrives later from the
     * coroutine. It adds a view to container directly, so, like any Android view work, it belongs
     * on the main thread.
     */
    fun build() {
        try {
            val props = component.props
            // linearContainer is the part that buildWidgets fills below, and scrollContainer is
            // the part handed to renderGrid.
            val experienceView = ExperienceContainerView(
                context,
                props,
                container,
                clickListenerRef.element,
                isInteractive
            )

            // The view is attached before any content exists, so its place in the parent is held
            // at once. requestLayout asks for a new measure and layout pass with the new child.
            container.addView(experienceView)
            container.requestLayout()
            // subtaskData may be null on the user-data and data-source paths; it is then logged
            // as "null".
            val subtaskDataString = subtaskData.toString()
            Logger.log("subtask Data ",subtaskDataString)
            // Hidden until one of the render branches below makes it visible; INVISIBLE keeps its
            // layout space, unlike GONE. It stays hidden if no branch of the chain matches, or if
            // the inner catch runs before a branch sets it visible.
            experienceView.linearContainer.visibility = View.INVISIBLE
            // launch returns at once, so the transition and markRendered further down run before
            // any widget is rendered. The IO coroutine only hosts the optional pause and then
            // hands off to the main dispatcher, where all view work happens.
            CoroutineScope(Dispatchers.IO).launch {
                // Non-interactive containers wait briefly before rendering
                if(!isInteractive) {
                    delay(100)
                }
                // This is a fresh scope, not a child of the IO coroutine, so the IO job ends as
                // soon as this one is queued. Dispatchers.Main is needed because every branch
                // below changes views.
                CoroutineScope(Dispatchers.Main).launch {
                    // build() has already returned by the time this runs, so its outer catch
                    // cannot see these exceptions; this block logs them itself.
                    try {
                        // First link of the chain: a named data source. A null dataSource, "tasks"
                        // and "streaks" all skip this link and fall through to the subtaskData and
                        // userData links.
                        if (component.props.dataSource != null && component.props.dataSource != "tasks" && component.props.dataSource != "streaks"){
                            // Only the first element of the pair, the resolved data, decides the
                            // layout here.
                            val (apiData, apiResponse) = TemplateProcessor.renderTemplate(
                                dataKey,
                                component.props.dataSource!!,
                                paramMap
                            )
                            // Only a non-empty JSONArray takes the grid branch. An array of 3
                            // items renders a grid with count 3. An empty array, an object or null
                            // falls to the widget-list branch.
                            if ((apiData as? JSONArray) != null && (apiData as? JSONArray)!!.length() > 0) {
                                Logger.log("api data length", apiData.length().toString())
                                // Only type 45 widgets are collected for the grid; every other
                                // widget is left out of renderGrid.
                                val filteredWidgets = JsonArray()
                                component.widgets.forEach { jsonElement ->
                                    val widgetJsonObject = jsonElement.asJsonObject
                                    val componentId =
                                        widgetJsonObject.get("id").asString

                                    // Looks up the definition stored under the widget's "id" in
                                    // renderer.jsonMap and merges it with the widget through
                                    // org.json, then converts the result back to Gson. If jsonMap
                                    // is null or has no entry for that id, !! throws; the inner
                                    // catch logs it and the list stays hidden.
                                    val mergedWidgetJson =
                                        JsonKeyMapper.toGsonObject(
                                            JsonKeyMapper.mergeVariant(
                                                org.json.JSONObject(widgetJsonObject.toString()),
                                                JsonUtils.getObject(componentId, renderer.jsonMap!!)!!,
                                            )
                                        )
                                    Logger.log("GridWieget", "widget: $mergedWidgetJson")

                                    // "type" is read from the merged JSON, not the raw widget, so
                                    // the filter sees whatever type the merge produces.
                                    if (mergedWidgetJson.get("type").asInt == 45) {
                                        filteredWidgets.add(mergedWidgetJson)
                                    }
                                }

                                // copy leaves component untouched; only this copy carries the
                                // filtered widgets.
                                val updatedContainerComponent =
                                    component.copy(
                                        widgets = filteredWidgets
                                    )
                                Logger.log("GridWieget", "updatedContainerComponent: ${updatedContainerComponent.widgets}")
                                // The rows are wrapped under a "users" key. This is the same shape
                                // the userData branch passes to renderGrid directly.
                                val apiUserData = JSONObject().apply {
                                    put(
                                        "users",
                                        apiData
                                    )
                                }
                                // The row count is apiData.length(). No start index is passed
                                // here, unlike in the subtaskData branch.
                                renderer.renderGrid(
                                    isInteractive,
                                    updatedContainerComponent,
                                    paramMap,
                                    apiData.length(),
                                    dataObject,
                                    extraData,
                                    updatedContainerComponent,
                                    experienceView.scrollContainer,
                                    experienceView,
                                    apiUserData,
                                    context,
                                    filterData,
                                    limit,
                                    onFirstAction,
                                    onSecondAction,
                                    onThirdAction,
                                    onFourthAction,
                                    onFifthAction,
                                    onSixthAction,
                                    true,
                                    component.props.spans
                                )
                                // Shown only after renderGrid returns, so the grid is populated
                                // before it becomes visible.
                                experienceView.linearContainer.visibility = View.VISIBLE
                            }
                            else {
                                // In the widget-list branches, visibility is restored before
                                // buildWidgets runs rather than after it.
                                experienceView.linearContainer.visibility = View.VISIBLE
                                val filteredWidgets = JsonArray()
                                component.widgets.forEach { jsonElement ->
                                    val widgetJsonObject = jsonElement.asJsonObject
                                    val componentId =
                                        widgetJsonObject.get("id").asString

                                    val mergedWidgetJson =
                                        JsonKeyMapper.toGsonObject(
                                            JsonKeyMapper.mergeVariant(
                                                org.json.JSONObject(widgetJsonObject.toString()),
                                                JsonUtils.getObject(componentId, renderer.jsonMap!!)!!,
                                            )
                                        )

                                    // This is the inverse filter: every widget except type 45 goes
                                    // to buildWidgets, so grid-only widgets are dropped when there
                                    // are no rows.
                                    if (mergedWidgetJson.get("type").asInt != 45) {
                                        filteredWidgets.add(mergedWidgetJson)
                                    }
                                }

                                val updatedContainerComponent =
                                    component.copy(
                                        widgets = filteredWidgets
                                    )
                                // The two nulls and the refresh, completion, submit, isLast and
                                // scrollIndex arguments are passed only on buildWidgets calls.
                                // userData is forwarded as it stands and may be null.
                                renderer.buildWidgets(
                                    isInteractive,
                                    isRefresh,
                                    paramMap,
                                    null,
                                    null,
                                    dataObject,
                                    extraData,
                                    updatedContainerComponent.widgets,
                                    filterData,
                                    onComplete,
                                    context,
                                    experienceView.linearContainer,
                                    userData,
                                    onFirstAction,
                                    onSecondAction,
                                    onThirdAction,
                                    onFourthAction,
                                    onFifthAction,
                                    onSixthAction,
                                    onSubmit,
                                    limit,
                                    isLast,
                                    scrollIndex
                                )

                            }
                        }
                        else if ((subtaskData) != null && userData == null) {
                            // Second link: it is reached only when subtaskData exists and userData
                            // is null. A non-null userData skips to the last link even when
                            // subtaskData is set.
                            Logger.log("findingTime","end Here8")
                            // An empty subtask array goes to the widget-list branch below.
                            if (subtaskData.length()>0){
                            // Same merge-and-filter as the data-source branch, keeping type 45
                            // widgets only.
                            val filteredWidgets = JsonArray()
                            component.widgets.forEach { jsonElement ->
                                val widgetJsonObject = jsonElement.asJsonObject
                                val componentId =
                                    widgetJsonObject.get("id").asString

                                val mergedWidgetJson =
                                    JsonKeyMapper.toGsonObject(
                                        JsonKeyMapper.mergeVariant(
                                            org.json.JSONObject(widgetJsonObject.toString()),
                                            JsonUtils.getObject(componentId, renderer.jsonMap!!)!!,
                                        )
                                    )

                                if (mergedWidgetJson.get("type").asInt == 45) {
                                    filteredWidgets.add(mergedWidgetJson)
                                }
                            }

                            val updatedContainerComponent =
                                component.copy(
                                    widgets = filteredWidgets
                                )
                            // Puts subtaskData under "users", matching the shape renderGrid
                            // receives from the other sources.
                            val widgetSliderData = JSONObject().apply { put("users", subtaskData) }
                            // The start index is sIndex when it is set and not greater than the
                            // row count, else 0. With 5 rows, sIndex 3 gives 3, while sIndex 8 or
                            // a null sIndex gives 0.
                            val index =
                                if (component.props.sIndex != null && component.props.sIndex!! <= subtaskData.length()) component.props.sIndex!! else 0
                            // This is the only renderGrid call that is given a start index.
                            renderer.renderGrid(
                                isInteractive,
                                updatedContainerComponent,
                                paramMap,
                                subtaskData.length(),
                                dataObject,
                                extraData,
                                updatedContainerComponent,
                                experienceView.scrollContainer,
                                experienceView,
                                widgetSliderData,
                                context,
                                filterData,
                                limit,
                                onFirstAction,
                                onSecondAction,
                                onThirdAction,
                                onFourthAction,
                                onFifthAction,
                                onSixthAction,
                                true,
                                component.props.spans,
                                index
                            )
                                experienceView.linearContainer.visibility = View.VISIBLE
                            }
                            else {
                                // With no subtask rows, this branch removes type 34 widgets before
                                // building the list. Type 45 widgets are kept here.
                                experienceView.linearContainer.visibility = View.VISIBLE
                                val filteredWidgets = JsonArray()
                                component.widgets.forEach { jsonElement ->
                                    val widgetJsonObject = jsonElement.asJsonObject
                                    val componentId =
                                        widgetJsonObject.get("id").asString

                                    val mergedWidgetJson =
                                        JsonKeyMapper.toGsonObject(
                                            JsonKeyMapper.mergeVariant(
                                                org.json.JSONObject(widgetJsonObject.toString()),
                                                JsonUtils.getObject(componentId, renderer.jsonMap!!)!!,
                                            )
                                        )

                                    if (mergedWidgetJson.get("type").asInt != 34) {
                                        filteredWidgets.add(mergedWidgetJson)
                                    }
                                }

                                val updatedContainerComponent =
                                    component.copy(
                                        widgets = filteredWidgets
                                    )
                                // The build call is the same as in the data-source branch; only
                                // the filtered widget list differs.
                                renderer.buildWidgets(
                                    isInteractive,
                                    isRefresh,
                                    paramMap,
                                    null,
                                    null,
                                    dataObject,
                                    extraData,
                                    updatedContainerComponent.widgets,
                                    filterData,
                                    onComplete,
                                    context,
                                    experienceView.linearContainer,
                                    userData,
                                    onFirstAction,
                                    onSecondAction,
                                    onThirdAction,
                                    onFourthAction,
                                    onFifthAction,
                                    onSixthAction,
                                    onSubmit,
                                    limit,
                                    isLast,
                                    scrollIndex
                                )
                            }
                            Logger.log("findingTime","end Here")
                        }
                        // Last link of the chain above, so only one path renders into the view.
                        else if (userData!=null) {
                            // A missing "users" array is treated as an empty list.
                            val legacyUserData = JsonUtils.getArray("users", userData)
                            // The count is taken once here to pick the branch. renderGrid below
                            // reads the array again for its count; that read is non-null there,
                            // because totalUser > 0 requires the array.
                            val totalUser = legacyUserData?.length() ?: 0
                            if (totalUser > 0) {
                                // For this source the grid widgets are type 34, whereas the other
                                // two sources use type 45.
                                val filteredWidgets = JsonArray()
                                component.widgets.forEach { jsonElement ->
                                    val widgetJsonObject = jsonElement.asJsonObject
                                    val componentId =
                                        widgetJsonObject.get("id").asString

                                    val mergedWidgetJson =
                                        JsonKeyMapper.toGsonObject(
                                            JsonKeyMapper.mergeVariant(
                                                org.json.JSONObject(widgetJsonObject.toString()),
                                                JsonUtils.getObject(componentId, renderer.jsonMap!!)!!,
                                            )
                                        )

                                    if (mergedWidgetJson.get("type").asInt == 34) {
                                        filteredWidgets.add(mergedWidgetJson)
                                    }
                                }

                                val updatedContainerComponent =
                                    component.copy(
                                        widgets = filteredWidgets
                                    )
                                // userData goes in unwrapped because it already holds the "users"
                                // array that renderGrid reads.
                                renderer.renderGrid(
                                    isInteractive,
                                    updatedContainerComponent,
                                    paramMap,
                                    JsonUtils.getArray("users", userData)?.length(),
                                    dataObject,
                                    extraData,
                                    updatedContainerComponent,
                                    experienceView.scrollContainer,
                                    experienceView,
                                    userData,
                                    context,
                                    filterData,
                                    limit,
                                    onFirstAction,
                                    onSecondAction,
                                    onThirdAction,
                                    onFourthAction,
                                    onFifthAction,
                                    onSixthAction,
                                    true,
                                    component.props.spans,
                                )
                                // As in the other grid branches, the view is shown only after the
                                // grid call returns.
                                experienceView.linearContainer.visibility = View.VISIBLE
                            } else {
                                // An empty or missing "users" array leads here. Type 34 widgets
                                // are dropped, and the rest are built as a plain list into
                                // linearContainer.
                                experienceView.linearContainer.visibility = View.VISIBLE
                                val filteredWidgets = JsonArray()
                                component.widgets.forEach { jsonElement ->
                                    val widgetJsonObject = jsonElement.asJsonObject
                                    val componentId =
                                        widgetJsonObject.get("id").asString

                                    val mergedWidgetJson =
                                        JsonKeyMapper.toGsonObject(
                                            JsonKeyMapper.mergeVariant(
                                                org.json.JSONObject(widgetJsonObject.toString()),
                                                JsonUtils.getObject(componentId, renderer.jsonMap!!)!!,
                                            )
                                        )

                                    if (mergedWidgetJson.get("type").asInt != 34) {
                                        filteredWidgets.add(mergedWidgetJson)
                                    }
                                }

                                val updatedContainerComponent =
                                    component.copy(
                                        widgets = filteredWidgets
                                    )
                                // userData is still passed here, even though its "users" list is
                                // empty or absent.
                                renderer.buildWidgets(
                                    isInteractive,
                                    isRefresh,
                                    paramMap,
                                    null,
                                    null,
                                    dataObject,
                                    extraData,
                                    updatedContainerComponent.widgets,
                                    filterData,
                                    onComplete,
                                    context,
                                    experienceView.linearContainer,
                                    userData,
                                    onFirstAction,
                                    onSecondAction,
                                    onThirdAction,
                                    onFourthAction,
                                    onFifthAction,
                                    onSixthAction,
                                    onSubmit,
                                    limit,
                                    isLast,
                                    scrollIndex
                                )

                            }
                        }
                    }
                    catch (e:Exception){
                        // The error is logged with a "List Ui " builder under the "KINESYS" tag.
                        // The view stays attached to the parent, and it stays hidden unless a
                        // branch had already made it visible.
                        ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("List Ui "),"KINESYS")
                    }
                }

            }

            // This runs right after the launch, without waiting for content. The slide-in
            // animation is therefore attached to the view while its content area is still hidden.
            if (component.props.hasTransition) {
                experienceView.animation = renderer.slideInAnimation(
                    component.props.transition,
                    container,
                )
            }
            // The component is marked as soon as its view is attached and the render is queued,
            // not after the content appears. An exception earlier in build() skips this mark.
            renderer.markRendered(component.id)

        } catch (e: Exception) {
            // This catches errors only from the synchronous part, such as creating or attaching
            // the view or setting the transition. Errors from the coroutine are logged by the
            // inner catch instead.
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("List Ui "), "KINESYS")

        }
    }
           }
