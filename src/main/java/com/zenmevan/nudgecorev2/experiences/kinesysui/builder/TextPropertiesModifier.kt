/*
 * A function object that copies one JSON key into the matching TextProperties field.
 * InteractionHelper.applyTextProperties builds one instance per key and hands it to
 * updateProperties, which invokes it with the view's properties. Each instance touches only the
 * field named by its own key, and an unrecognised key leaves the properties unchanged. A value
 * that cannot be read as the expected type makes the getter throw JSONException to the caller.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import org.json.JSONArray
import org.json.JSONObject

class TextPropertiesModifier(
    private val key: String,
    private val taskId: String,
    private val json: JSONObject,
    private val viewType: Int?,
    private val answerArray: JSONArray?,
    private val rootJson: JSONObject?,
    private val completeTaskJson: JSONObject?,
    private val customData: HashMap<String, String>
) : (TextProperties) -> Unit {

    /**
     * For example, key "fontSize" with json {"fontSize":14} sets fontSize to 14. {"fontSize":"14"}
     * gives the same result, because org.json's getInt converts numeric strings.
     */
    override fun invoke(props: TextProperties) {
        when (key) {
            "horiAlignment" -> props.horiAlignment = json.getString(key)
            "verAlignment" -> props.verAlignment = json.getString(key)
            "constHeight" -> props.constHeight = json.getInt(key)
            "constWidth" -> props.constWidth = json.getInt(key)
            "roundness" -> props.roundness = json.getInt(key)
            "bgOpacity" -> props.bgOpacity = json.getInt(key)
            "bgColor" -> props.bgColor = json.getString(key)
            "borderOpacity" -> props.borderOpacity = json.getInt(key)
            "borderColor" -> props.borderColor = json.getString(key)

            "alignment" -> props.alignment = json.getString(key)
            "fv" -> props.fv = json.getString(key)
            "fontSize" -> props.fontSize = json.getInt(key)
            "ff" -> props.ff = json.getString(key)
            "transition" -> props.transition = json.getInt(key)
            "autoLink" -> props.autoLink = json.getBoolean(key)
            "fontColor" -> props.fontColor = json.getString(key)
            "hasTransition" -> props.hasTransition = json.getBoolean(key)
            "hasBg" -> props.hasBg = json.getBoolean(key)
            "hasBorder" -> props.hasBorder = json.getBoolean(key)
            "visibility" -> props.visibility = json.getBoolean(key)
            "lineHeight" -> props.lineHeight = json.getInt(key)
            "asset" -> props.asset = json.getString(key)
            "text" -> {
                // The raw text is treated as a template and filled in using the task id, view
                // type, answers, root and complete-task JSON, and the custom data.
                val result = TemplateProcessor.renderTemplateDetailed(
                    taskId,
                    json.getString(key),
                    viewType,
                    answerArray,
                    rootJson,
                    completeTaskJson,
                    customData
                )
                // renderTemplateDetailed returns a pair, and only its first element becomes the
                // displayed text.
                props.text = result.first
            }

            "target" -> props.target = json.getString(key)
            "width" -> props.width = json.getString(key)
            "height" -> props.height = json.getString(key)
            "closeRoot" -> props.closeRoot = json.getBoolean(key)
        }
    }
}
