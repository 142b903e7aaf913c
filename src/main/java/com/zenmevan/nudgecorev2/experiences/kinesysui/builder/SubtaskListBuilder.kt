/*
 * Builds a list-style container view, attaches it to a parent ViewGroup right away, and fills it
 * with content later in a coroutine. build() creates an ExperienceContainerView, adds it, and
 * hides its inner linear container. It then launches an IO coroutine that waits 100 ms when the
 * component is disabled and hands the work to a Main-thread coroutine. That coroutine takes the
 * first data source that applies, in this order: a template-rendered data source, subtaskData,
 * then responseJson. A non-empty list is drawn with the non-47 widgets through
 * KinesysUiBuilder.renderGrid or per-item buildWidgets calls, and an empty list is drawn with only
 * the type-47 widgets. The transition animation and markRendered run on the calling thread right
 * after the launch, so both happen before any list content exists.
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
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

/**
 * Holds every input for a single build() call and forwards the five-argument callbacks, onComplete
 * and onResultCallback unchanged to KinesysUiBuilder; the constructor only stores them.
 */
class SubtaskListBuilder(
    private val context: Context,
    private val containerComponent: ContainerComponent,
    private val viewGroup: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val isEnabled: Boolean,
    private val subtaskData: JSONArray?,
    private val containerHelper: KinesysUiBuilder,
    private val tag: String,
    private val params: HashMap<String, String>,
    private val taskData: JSONObject?,
    private val userData: JSONObject?,
    private val metaData: JSONObject?,
    private val count: Int?,
    private val onTapCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSwipeCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onLongPressCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onDismissCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onShowCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onHideCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val isRepeat: Boolean,
    private val onComplete: () -> Unit,
    private val responseJson: JSONObject?,
    private val onResultCallback: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val isRetry: Boolean,
    private val index: Int
     ) {

    /**
     * Returns nothing and works only through side effects on viewGroup, containerView and
     * containerHelper; it is usually called on the main thread, because it adds a view to
     * viewGroup directly.
     */
    fun build(
    ) {
        // Catches only failures raised synchronously here (view creation, addView, launching,
        // animation, markRendered); failures inside the coroutines are logged by the coroutine
        // handler or the inner catch instead.
        try {
            // Reads clickListenerRef.element once at this point, so the view keeps the listener
            // the Ref held at build time even if the Ref is reassigned later.
            val containerView = ExperienceContainerView(
                context,
                containerComponent.props,
                viewGroup,
                clickListenerRef.element,
                isEnabled,
                )
            // The container is attached before it has content, so its place among viewGroup's
            // children is fixed by the order of build() calls, not by when each list finishes
            // rendering.
            viewGroup.addView(containerView)
            viewGroup.requestLayout()
            // subtaskData may be null when another branch does the rendering.
            Logger.log("subtask Data ",subtaskData.toString())
            // Stays hidden until a branch has rendered its content. Each branch below sets it
            // visible.
            containerView.linearContainer.visibility = View.INVISIBLE
            // The IO coroutine does no view work itself; it exists only to run the optional delay
            // off the main thread before switching to Dispatchers.Main.
            CoroutineScope(Dispatchers.IO).launch {
                // Disabled components wait 100 ms before rendering; enabled ones go straight to
                // the Main launch.
                if (!isEnabled) {
                    delay(100)
                }

                try {
                    // This starts a separate scope, so the try around it only catches failures in
                    // starting the launch. Exceptions thrown inside this block are logged by the
                    // handler.
                    CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, e ->
                        ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("List Ui "), "KINESYS")
                    }) {
                        // A null data source, or the value "tasks" or "streaks", skips template
                        // rendering and falls through to the subtaskData or responseJson branches.
                        val dataSource = containerComponent.props.dataSource
                        if(dataSource != null &&  dataSource != "tasks" && dataSource != "streaks"){
                            // renderTemplate resolves the dataSource string with tag and params;
                            // only the first element of the returned pair is used here.
                            var (data, dataType) = TemplateProcessor.renderTemplate(
                                tag,
                                containerComponent.props.dataSource!!,
                                params
                            )
                            // Any result that is not a JSONArray (an object, a string or null)
                            // becomes null and goes to the empty-list branch below.
                            val listData = data as? JSONArray

                           if (listData != null &&  listData.length() > 0) {
                               // Logs the item count, for example "3" when the template returns
                               // three entries.
                               Logger.log("api data length", listData.length().toString())
                               var finalWidgets = JsonArray()

                               // Widgets of type 47 are only shown when the list is empty
                               containerComponent.widgets.forEach{ widget ->
                                   var widgetJson = widget.asJsonObject
                                   // Every widget must have a string "id"; a missing id, a null
                                   // jsonMap or no jsonMap entry for that id throws here, and the
                                   // handler logs it before anything from this pass is rendered.
                                   val id = widgetJson.get("id").asString
                                    // Converts the Gson widget to org.json and combines it through
                                    // JsonKeyMapper.mergeVariant with the jsonMap entry for its
                                    // id.
                                    var mappedWidget = JsonKeyMapper.mergeVariant(JSONObject(widgetJson.toString()),JsonUtils.getObject(id,containerHelper.jsonMap!!)!!)
                                   // Converts the merged result back to Gson, because
                                   // ContainerComponent.widgets is a Gson JsonArray.
                                   val widgetObj = JsonKeyMapper.toGsonObject(mappedWidget)
                                   // The type is read from the merged object, not the raw widget,
                                   // so the jsonMap entry can decide which side of the type-47
                                   // split a widget falls on.
                                   if(widgetObj.get("type").asInt != 47 ){
                                       finalWidgets.add(widgetObj)
                                   }
                               }
                                // copy() returns a new ContainerComponent with the filtered
                                // widgets; containerComponent itself keeps the full list for the
                                // other branches.
                                val updatedContainer = containerComponent.copy(
                                    widgets = finalWidgets
                                )
                                // Wraps the array under "users" so that renderGrid gets the same
                                // shape as responseJson in the last branch, which is also read
                                // through its "users" key.
                                val taskList = JSONObject()
                                taskList.put("users", listData)
                               // Renders into containerView.scrollContainer; for a three-item
                               // array the count passed is 3. updatedContainer is passed in two
                               // argument positions.
                               containerHelper.renderGrid(
                                   isEnabled,
                                   updatedContainer,
                                   params,
                                   listData!!.length(),
                                   taskData,
                                   userData,
                                   updatedContainer,
                                   containerView.scrollContainer,
                                   containerView,
                                   taskList,
                                   context,
                                   metaData,
                                   count,
                                   onTapCallback,
                                   onSwipeCallback,
                                   onLongPressCallback,
                                   onDismissCallback,
                                   onShowCallback,
                                   onHideCallback
                                )
                                // The list becomes visible only after renderGrid returns, so a
                                // throw inside renderGrid leaves the container hidden.
                                containerView.linearContainer.visibility = View.VISIBLE
                            }else{
                               // In this branch the container is made visible before its widgets
                               // are built, unlike the non-empty branch.
                               containerView.linearContainer.visibility = View.VISIBLE
                                var finalWidgets = JsonArray()

                               // The filter here is the inverse of the one above and keeps only
                               // the widgets whose merged type is 47.
                               containerComponent.widgets.forEach{ widget ->
                                   var widgetJson = widget.asJsonObject
                                   val id = widgetJson.get("id").asString
                                   var mappedWidget = JsonKeyMapper.mergeVariant(JSONObject(widgetJson.toString()),JsonUtils.getObject(id,containerHelper.jsonMap!!)!!)
                                   val widgetObj = JsonKeyMapper.toGsonObject(mappedWidget)
                                   if(widgetObj.get("type").asInt == 47 ){
                                       finalWidgets.add(widgetObj)
                                   }
                               }
                                val updatedContainer = containerComponent.copy(
                                    widgets = finalWidgets
                                )
                                // Null index and total arguments tell buildWidgets this is a
                                // single non-item pass, unlike the per-item calls in the
                                // subtaskData branch.
                                containerHelper.buildWidgets(
                                    isEnabled,
                                    isRepeat,
                                    params,
                                    null,
                                    null,
                                    taskData,
                                    userData,
                                    updatedContainer.widgets,
                                    metaData,
                                    onComplete,
                                    context,
                                    containerView.linearContainer,
                                    responseJson,
                                    onTapCallback,
                                    onSwipeCallback,
                                    onLongPressCallback,
                                    onDismissCallback,
                                    onShowCallback,
                                    onHideCallback,
                                    onResultCallback,
                                    count,
                                    isRetry,index
                                )
                           }

                        }else if (subtaskData != null && responseJson == null) {
                            // Reached only when the data source is null, "tasks" or "streaks", and
                            // only when responseJson is null; if both subtaskData and responseJson
                            // are set, the responseJson branch runs instead.
                            Logger.log("findingTime","end Here8")
                            // An empty JSONArray takes the else branch below and shows only the
                            // type-47 widgets.
                            if(subtaskData.length() > 0) {
                                var finalWidgets = JsonArray()

                                // The filter runs once before the loop, so every subtask item is
                                // built from the same widget list.
                                containerComponent.widgets.forEach{ widget ->
                                    var widgetJson = widget.asJsonObject
                                    val id = widgetJson.get("id").asString
                                    var mappedWidget = JsonKeyMapper.mergeVariant(JSONObject(widgetJson.toString()),JsonUtils.getObject(id,containerHelper.jsonMap!!)!!)
                                    val widgetObj = JsonKeyMapper.toGsonObject(mappedWidget)
                                    if(widgetObj.get("type").asInt != 47 ){
                                        finalWidgets.add(widgetObj)
                                    }
                                }
                                val updatedContainer = containerComponent.copy(
                                    widgets = finalWidgets
                                )
                                // Runs buildWidgets once per subtask, passing the item index and
                                // the total count; for three subtasks the calls get (0,3), (1,3)
                                // and (2,3).
                                for (i in 0..subtaskData.length() - 1) {
                                    Logger.log("findingTime","end Here 8."+i)
                                    // Each call appends to the same linearContainer, so subtask
                                    // items stack in index order.
                                    containerHelper.buildWidgets(
                                        isEnabled,
                                        isRepeat,
                                        params,
                                        i,
                                        subtaskData.length(),
                                        taskData,
                                        userData,
                                        updatedContainer.widgets,
                                        metaData,
                                        onComplete,
                                        context,
                                        containerView.linearContainer,
                                        responseJson,
                                        onTapCallback,
                                        onSwipeCallback,
                                        onLongPressCallback,
                                        onDismissCallback,
                                        onShowCallback,
                                        onHideCallback,
                                        onResultCallback,
                                        count,
                                        isRetry,index
                                    )
                                }

                                // Visibility and relayout come after the last item is built, so
                                // partly built lists are never shown.
                                containerView.linearContainer.visibility = View.VISIBLE
                                // Asks the parent to measure again now that the container holds
                                // every item.
                                viewGroup.requestLayout()
                            }
                            else{
                                // Like the template branch, the empty case shows the container
                                // first and then builds only the type-47 widgets.
                                containerView.linearContainer.visibility = View.VISIBLE
                                var finalWidgets = JsonArray()

                                containerComponent.widgets.forEach{ widget ->
                                    var widgetJson = widget.asJsonObject
                                    val id = widgetJson.get("id").asString
                                    var mappedWidget = JsonKeyMapper.mergeVariant(JSONObject(widgetJson.toString()),JsonUtils.getObject(id,containerHelper.jsonMap!!)!!)
                                    val widgetObj = JsonKeyMapper.toGsonObject(mappedWidget)
                                    if(widgetObj.get("type").asInt == 47 ){
                                        finalWidgets.add(widgetObj)
                                    }
                                }
                                val updatedContainer = containerComponent.copy(
                                    widgets = finalWidgets
                                )
                                containerHelper.buildWidgets(
                                    isEnabled,
                                    isRepeat,
                                    params,
                                    null,
                                    null,
                                    taskData,
                                    userData,
                                    updatedContainer.widgets,
                                    metaData,
                                    onComplete,
                                    context,
                                    containerView.linearContainer,
                                    responseJson,
                                    onTapCallback,
                                    onSwipeCallback,
                                    onLongPressCallback,
                                    onDismissCallback,
                                    onShowCallback,
                                    onHideCallback,
                                    onResultCallback,
                                    count,
                                    isRetry,index
                                )
                            }
                            // Logged after either sub-branch finishes, whether the subtask list
                            // was empty or not.
                            Logger.log("findingTime","end Here")
                        }
                        // Last link of the chain above, so only one path renders into the container.
                        else if(responseJson != null){

                           // getArray can return null here; the check below treats a missing array
                           // the same as an empty one.
                           val finalUserList = JsonUtils.getArray("users", responseJson);
                           // A missing "users" array is treated as an empty list.
                           if((finalUserList?.length() ?: 0) > 0) {
                               var finalWidgets = JsonArray()

                               // Uses the same merge-and-filter pass as the other non-empty
                               // branches and keeps only the widgets that are not type 47.
                               containerComponent.widgets.forEach{ widget ->
                                   var widgetJson = widget.asJsonObject
                                   val id = widgetJson.get("id").asString
                                   var mappedWidget = JsonKeyMapper.mergeVariant(JSONObject(widgetJson.toString()),JsonUtils.getObject(id,containerHelper.jsonMap!!)!!)
                                   val widgetObj = JsonKeyMapper.toGsonObject(mappedWidget)
                                   if(widgetObj.get("type").asInt != 47 ){
                                       finalWidgets.add(widgetObj)
                                   }
                               }
                                val updatedContainer = containerComponent.copy(
                                    widgets = finalWidgets
                                )
                               // Receives responseJson itself rather than a wrapper, because it
                               // already holds the "users" array.
                               containerHelper.renderGrid(
                                   isEnabled,
                                   updatedContainer,
                                   params,
                                   JsonUtils.getArray("users", responseJson)?.length(),
                                   taskData,
                                   userData,
                                   updatedContainer,
                                   containerView.scrollContainer,
                                   containerView,
                                   responseJson,
                                   context,
                                   metaData,
                                   count,
                                   onTapCallback,
                                   onSwipeCallback,
                                   onLongPressCallback,
                                   onDismissCallback,
                                   onShowCallback,
                                   onHideCallback
                               )
                               // As in the template branch, visibility follows a renderGrid call
                               // that has returned.
                               containerView.linearContainer.visibility = View.VISIBLE
                           }else{

                               // Reached when responseJson has no "users" array or an empty one.
                               containerView.linearContainer.visibility = View.VISIBLE
                               var finalWidgets = JsonArray()

                               containerComponent.widgets.forEach{ widget ->
                                   var widgetJson = widget.asJsonObject
                                   val id = widgetJson.get("id").asString
                                   var mappedWidget = JsonKeyMapper.mergeVariant(JSONObject(widgetJson.toString()),JsonUtils.getObject(id,containerHelper.jsonMap!!)!!)
                                   val widgetObj = JsonKeyMapper.toGsonObject(mappedWidget)
                                   if(widgetObj.get("type").asInt == 47 ){
                                       finalWidgets.add(widgetObj)
                                   }
                               }
                                val updatedContainer = containerComponent.copy(
                                    widgets = finalWidgets
                                )
                               // The call here is the same as in the other empty-list branches,
                               // except that responseJson is non-null here, so buildWidgets
                               // receives it.
                               containerHelper.buildWidgets(
                                   isEnabled,
                                   isRepeat,
                                   params,
                                   null,
                                   null,
                                   taskData,
                                   userData,
                                   updatedContainer.widgets,
                                   metaData,
                                   onComplete,
                                   context,
                                   containerView.linearContainer,
                                   responseJson,
                                   onTapCallback,
                                   onSwipeCallback,
                                   onLongPressCallback,
                                   onDismissCallback,
                                   onShowCallback,
                                   onHideCallback,
                                   onResultCallback,
                                   count,
                                   isRetry,index
                               )
                           }

                        }
                    }
                } catch (e: Exception) {
                    // Covers only failures in creating the scope or starting the Main launch, as
                    // noted above.
                    ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("List Ui "), "KINESYS")
                }
            }

            // Runs right after the coroutine is launched, so the slide-in animation starts on the
            // empty, still-hidden container.
            if (containerComponent.props.hasTransition) {
                containerView.animation = containerHelper.slideInAnimation(containerComponent.props.transition, viewGroup)
            }
            // Marks the component id as rendered at once, before any list content is built and
            // whether or not that later rendering succeeds.
            containerHelper.markRendered(containerComponent.id)
        } catch (e: Exception) {
            // Logs with the same "List Ui " prefix and "KINESYS" tag as the coroutine handlers, so
            // failures at every stage show up together.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("List Ui "), "KINESYS")
        }
    }
}
