/*
 * Applies a JSON map of view changes to tagged views on the current screen and collects form
 * answers. applyInteraction walks each key of views, finds the view tagged "nudge_<key>" under the
 * target view or the activity's content root, and dispatches on the entry's "type" field. Text
 * types go to applyTextProperties, which wraps each property in a TextPropertiesModifier.
 * Containers go to applyContainerProperties. Edit texts are validated and turned into answer
 * objects, and a SUBMIT_FORM click then reports those answers through EventReporter.
 * evaluateGlobalVars and storeVariables work on per-task variables kept in NudgeSessionData and
 * VariantVars.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView2
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.PropertyTextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.StyledEditText
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.VariantVars
import org.json.JSONArray
import org.json.JSONObject

object InteractionHelper {

    fun applyInteraction(
        views: JSONObject,
        taskid: String,
        viewType: Int?,
        answerArray: JSONArray?,
        rootJson: JSONObject?,
        completeTaskJson: JSONObject?,
        customData: HashMap<String, String>,
        clickType: String,
        root: JSONObject,
        completeTask: JSONObject,
        targetView: ViewGroup? = null,
    ) {
        Logger.debug("Interaction", "Apply Changes")
        var isValid = true
        val answers: ArrayList<JSONObject> = ArrayList()
        try {
            // If the session context is null or not an Activity, this cast throws, and the catch
            // below ends the pass before any view is changed.
            val activity = NudgeSessionData.context as Activity
            val parent: ViewGroup? = if (targetView == null) {
                activity.findViewById(android.R.id.content)
            } else targetView
            val keys = views.keys()
            for (k in keys) {
                val json = views.getJSONObject(k)
                // For example, key "42" looks up the view tagged "nudge_42".
                val finTag = "nudge_${k}"
                // Entries whose type is not 1, 4, 6 or 15 are passed over without any change.
                when (JsonUtils.getInt("type", json)) {
                    1, 4 -> { // Text
                        applyTextProperties(
                            parent,
                            json,
                            finTag,
                            taskid,
                            viewType,
                            answerArray,
                            rootJson,
                            completeTaskJson,
                            customData
                        )
                    }

                    6 -> { // EditText
                        // If no view carries the tag, editText stays null, the required check
                        // below is false, and an entry with an empty answers array is still added
                        // for this id.
                        val found = parent?.findViewWithTag<StyledEditText>(finTag)
                        val editText = if (found == null) {
                            Logger.error("Interaction", "Text not found $finTag")
                            null
                        } else found

                        val ansArr = JSONArray()

                        // Text is read only inside this branch, so a field that is not required
                        // always contributes an empty answers array.
                        if (editText?.isRequired() == true) {
                            val text = editText.text
                            if (text.isNullOrBlank()) {
                                // The loop keeps going after a failure, so every blank required
                                // field gets its error. Focus ends on the last such field
                                // processed.
                                isValid = false
                                editText.error = "This field is required"
                                editText.requestFocus()
                            } else {
                                // The blank check treats whitespace-only input as empty, and the
                                // stored answer is trimmed.
                                ansArr.put(text.trim().toString())
                            }
                        }
                        // Each answer has the shape {"id":"7","answers":["yes"]}, in the order the
                        // keys were visited.
                        answers.add(
                            JSONObject().apply {
                                put("id", k)
                                put("answers", ansArr)
                            }
                        )
                        Log.d("Answers", answers.toString())
                    }
                    15 -> { // Container
                        applyContainerProperties(parent, json, finTag)
                    }
                }
            }
            // Answers are sent only for a submit click when every required field was non-blank;
            // otherwise nothing is reported.
            if (clickType == "SUBMIT_FORM") {
                if (isValid) {
                    Log.d("Answers2", answers.toString())
                    EventReporter.submitForm(
                        root.toString(),
                        completeTask.toString(),
                        answers
                    )
                }
            }
        }catch (e:Exception){
            // An exception stops the remaining keys, but changes already applied to earlier views
            // stay in place.
            e.printStackTrace()
        }
    }

    /**
     * Finds the ContainerView2 with the tag and returns early if it is missing. Each key other
     * than "type" is applied in its own modifyProperties call. Unknown keys run an empty block. A
     * value that cannot be read as the expected type makes the getter throw JSONException, which
     * propagates to the caller; applyInteraction catches it.
     */
    fun applyContainerProperties(
        parent: ViewGroup?,
        view: JSONObject,
        targetTag: String,
    ) {
        val found = parent?.findViewWithTag<ContainerView2>(targetTag)
        val container: ContainerView2? = if (found == null) {
            Logger.error("Interaction", "Container not found")
            return
        } else found
        val keys = view.keys()
        for (k in keys) {
            if (k != "type")
                container?.modifyProperties {
                    when (k) {
                        "horiAlignment" -> {
                            horiAlignment = view.getString(k)
                        }

                        "verAlignment" -> {
                            verAlignment = view.getString(k)
                        }

                        "constHeight" -> {
                            constHeight = view.getInt(k)
                        }

                        "constWidth" -> {
                            constWidth = view.getInt(k)
                        }

                        "roundness" -> {
                            roundness = view.getInt(k)
                        }

                        "bgOpacity" -> {
                            bgOpacity = view.getInt(k)
                        }

                        "bgColor" -> {
                            bgColor = view.getString(k)
                        }

                        "borderOpacity" -> {
                            borderOpacity = view.getInt(k)
                        }

                        "borderColor" -> {
                            borderColor = view.getString(k)
                        }

                        "clickType" -> {
                            clickType = view.getString(k)
                        }

                        "transition" -> {
                            transition = view.getInt(k)
                        }

                        "hasAction" -> {
                            hasAction = view.getBoolean(k)
                        }

                        "hasTransition" -> {
                            hasTransition = view.getBoolean(k)
                        }

                        "hasBorder" -> {
                            hasBorder = view.getBoolean(k)
                        }

                        "target" -> {
                            target = view.getString(k)
                        }
                    }
                }
        }
    }

    /**
     * Looks up the PropertyTextView with the tag and returns if it is missing. For every key
     * except "type", it sends one TextPropertiesModifier to updateProperties. The task, answer,
     * root and custom data are passed along so that a "text" value can be rendered as a template.
     */
    fun applyTextProperties(
        parent: ViewGroup?,
        view: JSONObject,
        finTag: String,
        taskId: String,
        viewType: Int?,
        answerArray: JSONArray?,
        rootJson: JSONObject?,
        completeTaskJson: JSONObject?,
        customData: HashMap<String, String>
    ) {
        val textView: PropertyTextView? = parent?.findViewWithTag<PropertyTextView>(finTag)

        Logger.debug("Intreraction",view.toString())

        if (textView == null) {
            Logger.error("Interaction", "Text not found")
            return
        }
        val keys = view.keys()

        for (k in keys) {
            if (k != "type") {
                textView.updateProperties(
                    TextPropertiesModifier(
                        k,
                        taskId,
                        view,
                        viewType,
                        answerArray,
                        rootJson,
                        completeTaskJson,
                        customData
                    )
                )
            }
        }
    }

     /**
      * Only when globalVars holds an entry for taskid does this create a JsEvaluator from the
      * session context and run the task's script, with an EvaluationCallback bound to the same
      * taskid. If the context is null, no evaluation happens.
      */
     fun evaluateGlobalVars(
        taskid: String,
        customData: HashMap<String, String>,
        currentScript: String?
    ) {
        val globalData: HashMap<String, Any> = HashMap()

        customData["rootParameters"]?.let {
            globalData.put("rootVariables", it)
        }
        // The stored value is cast to HashMap. A value of another class throws ClassCastException
        // here, and nothing in this method catches it.
        val globalMap: HashMap<String, Any>? =
            NudgeSessionData.globalVars.get(taskid) as HashMap<String, Any>?

        if (globalMap != null) {
            globalData.put("globalVariables", globalMap)
        }

        if (NudgeSessionData.globalVars.containsKey(taskid)) {
            val globalMutMap = NudgeSessionData.globalVars.get(taskid) as HashMap<String, Any?>?
            val hashMap = HashMap<String, Any>()
            Logger.debug("InteractionHelper", "EvaluteHashMap: $globalMutMap")

            // trimIndent removes the common leading indentation and any blank first and last lines
            // before the script is evaluated.
            val minifiedScript = currentScript?.trimIndent()
            val jsEvaluator = NudgeSessionData.context?.let { JsEvaluator(it) }
            jsEvaluator?.let {
                JsEvaluator.evaluateForTask(it, taskid, minifiedScript, EvaluationCallback(taskid))
            }
        }
    }

    /**
     * Copies every key of vars into VariantVars under taskid. Values are passed as JSONObject.get
     * returns them, so numbers, booleans and nested JSON keep their types.
     */
    fun storeVariables(taskid: String, vars: JSONObject) {
        vars.keys().forEach { key ->
            val value = vars.get(key)
            VariantVars.setVariantVar(key, value, taskid)
        }
    }

}
