/*
 * Turns a JSON screen description into views inside a given container by handing its widget array
 * to KinesysUiBuilder. UiBuildCoroutine only stores its inputs. build first tells the builder
 * which mode to use when adding component variables. It then launches a coroutine that parses
 * primaryId as a JSON object, sets the builder's experienceId, currentId, rootId, currentTag and
 * jsonMap, and finally calls buildWidgets with the widgets and every callback. The builder is
 * shared mutable state, and all of its fields are set before buildWidgets is called.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.ViewGroup
import com.google.gson.JsonParser
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds everything one build needs and computes nothing itself; each call to build starts a new
 * coroutine with these same values.
 */
class UiBuildCoroutine(
    private val contentJson: JSONObject?,
    private val screenBuilder: KinesysUiBuilder,
    private val async: Boolean,
    private val primaryId: String,
    private val primaryName: String,
    private val secondaryId: String,
    private val secondaryName: String,
    private val extraText: String,
    private val styleJson: JSONObject?,
    private val hasCustomVars: Boolean,
    private val isPreview: Boolean,
    private val variableMap: HashMap<String, String>,
    private val position: Int?,
    private val varsJson: JSONObject?,
    private val metaJson: JSONObject?,
    private val onDismiss: () -> Unit,
    private val appContext: Context,
    private val container: ViewGroup,
    private val layoutJson: JSONObject?,
    private val onTapCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSwipeCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onViewCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onShowCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onHideCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onCloseCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onResultCallback: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val maxCount: Int?,
    private val isDebug: Boolean,
    private val retryCount: Int,
    private val isTestMode: Boolean
)
{
    
    /**
     * Returns as soon as the coroutine is launched, so the views are built later. The scopes are
     * created per call and not kept, so nothing here can cancel them.
     */
    fun build(){
        // Type 8 is a streak and refreshes the stepper instead
        val typeContainer = contentJson?. let { JsonUtils.getInt("type", it) }
        // Only the exact value 8 passes true. A null contentJson, a missing type or any other
        // number takes the false branch.
        if(typeContainer == 8){


            Logger.log("checkasync", "Streak")
            // Both calls run before the try block below, so an exception from either one reaches
            // the caller instead of the UI Generator log.
            screenBuilder.addCompVarsToSdata(
                screenBuilder. actions,
                screenBuilder. campaignJson,
                true
            )
        }
        else {
            screenBuilder.addCompVarsToSdata(
                screenBuilder. actions,
                screenBuilder. campaignJson,
                false
            )
        }

        // Build on a background thread when async, else on the main thread
        try {
            if (async) {
            CoroutineScope(Dispatchers.IO).launch{
                try {

                // primaryId is used as the JSON text of the whole screen, not as an id.
                // parseString throws if it is not a JSON object, and the catch at the end of this
                // coroutine logs that under KINESYS.
                val json = primaryId
                val start = System.currentTimeMillis()

        val root = JsonParser.parseString(json).asJsonObject
        Logger. log("rootd Details", root. toString())

            // In this branch the ids start from the parsed root's id and name, or an empty string
            // if a member is missing. Below, only non-empty constructor values replace them: with
            // primaryName "" the root id is kept, and with "promo" it is replaced.
            screenBuilder.experienceId = root.get("id")?.asString?:""
            screenBuilder.currentId = root.get("name")?.asString?:""
                if(contentJson!= null) {
                    screenBuilder.rootId =  JsonUtils.getString("id", contentJson).toString()
                }
            if(contentJson!= null) {
                screenBuilder.run {
                    val v =  JsonUtils.getObject("vars", contentJson)
                    // If vars or its title is missing, the tag is left empty.
                    currentTag = v?.let { JsonUtils.getString("s_title", it) } ?: ""
                }
            }

            Logger. log("rootd Details", root. toString())

            // Each override applies only when its string is non-empty, so an empty argument keeps
            // the value set above.
            if(primaryName!="") {
                screenBuilder.experienceId = primaryName

            }
            if(secondaryId!="") {
              screenBuilder.currentId = secondaryId
            }
            if(secondaryName!="") {
                screenBuilder. rootId = secondaryName
            }
            if(extraText!="") {
                screenBuilder.currentTag = extraText
            }

            // jsonMap is replaced by styleJson even when styleJson is null.
            screenBuilder.jsonMap = styleJson
            val rootObj = JsonParser.parseString(json).asJsonObject

            // widgetsArray is null when the root has no widgets member, and it is passed on
            // unchanged.
            val widgetsArray = rootObj.getAsJsonArray("widgets")

            // The fifth argument is always null here. The last four values are passed by parameter
            // name, so their order in buildWidgets' signature does not matter.
            screenBuilder.buildWidgets(
                hasCustomVars,
                isPreview,
                variableMap,
                position,
                null,
                contentJson,
                varsJson,
                widgetsArray,
                metaJson,
                onDismiss,
                appContext,
                container,
                layoutJson,
                onTapCallback,
                onSwipeCallback,
                onViewCallback,
                onShowCallback,
                onHideCallback,
                onCloseCallback,
                onResultCallback,
                parentIndex = maxCount,
                lastView = isDebug,
                level = retryCount,
                reset = isTestMode,
            )


                } catch (e: Exception) {
                    // Any failure inside the coroutine ends here, including bad JSON or an error
                    // during widget building. The build stops at that point and the caller is not
                    // told.
                    BuilderExceptionLogger.logException(e, "KINESYS")
                }

            }
            }
            else{
                // Runs the same steps on the main thread. Exceptions thrown inside this launch are
                // caught by its own try, not by the outer one.
                CoroutineScope(Dispatchers.Main).launch{
                    try {

                        val json = primaryId
                        val start = System.currentTimeMillis()


                        val root = JsonParser.parseString(json).asJsonObject
                        Logger. log("rootd Details", root. toString())

                        // Unlike the async branch, experienceId and currentId start from
                        // primaryName and secondaryId rather than the root's id and name. So with
                        // primaryName "" experienceId stays "", and the override below does not
                        // change it.
                        screenBuilder.experienceId = primaryName
                        screenBuilder.currentId = secondaryId
                        if(contentJson!= null) {
                            screenBuilder. rootId = JsonUtils.getString("id", contentJson).toString()
                        }
                        if(contentJson!= null) {
                            screenBuilder. run {
                                val v =  JsonUtils.getObject("vars", contentJson)
                                currentTag = v?.let { JsonUtils.getString("s_title", it) } ?: ""
                            }
                        }


                        if(primaryName!="") {
                            screenBuilder.experienceId = primaryName

                        }
                        if(secondaryId!="") {
                            screenBuilder.currentId = secondaryId
                        }
                        if(secondaryName!="") {
                            screenBuilder. rootId = secondaryName

                        }
                        if(extraText!="") {
                            screenBuilder.currentTag=extraText
                        }


                        screenBuilder.jsonMap = styleJson
                        // Parses primaryId again; it is the same text that json held above.
                        val rootObj = JsonParser.parseString(primaryId).asJsonObject
                        val widgetsArray = rootObj.getAsJsonArray("widgets")

                        screenBuilder.buildWidgets(
                            hasCustomVars,
                            isPreview,
                            variableMap,
                            position,
                            null,
                            contentJson,
                            varsJson,
                            (widgetsArray),
                            metaJson,
                            onDismiss,
                            appContext,
                            container,
                            layoutJson,
                            onTapCallback,
                            onSwipeCallback,
                            onViewCallback,
                            onShowCallback,
                            onHideCallback,
                            onCloseCallback,
                            onResultCallback,
                            parentIndex = maxCount,
                            lastView = isDebug,
                            level = retryCount,
                            reset = isTestMode,

                        )

                    } catch (e: Exception) {
                        BuilderExceptionLogger.logException(e, "KINESYS")
                    }
                }
            }
        } catch (e: Exception) {
            // Log and skip rendering on failure
            BuilderExceptionLogger.logException(e, "UI Generator")

        }
    }
}
