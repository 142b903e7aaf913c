/*
 * Keeps per-task global variables in NudgeSessionData.globalVars, a map from task ID to a
 * key-value map. loadVariantVars fills a task's map once from the variant's "gvars" object; the
 * other methods read or overwrite existing keys, by plain key or by the key in the first {{G.key}}
 * placeholder of a template. Only loadVariantVars creates task maps or adds keys, so it must run
 * first.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

object VariantVars {

    @Throws(JSONException::class)
    fun loadVariantVars(taskID: String, variant: JSONObject) {
                            // Loads only once per task: a second call keeps the existing map even
                            // if the variant's values differ.
                            if(NudgeSessionData.globalVars[taskID] == null){
                                val vars = JsonUtils.getObject("gvars", variant)
                                // Without a "gvars" object no map is created, so a later call for
                                // the same task can still load.
                                if(vars == null) {
                                    Logger.debug("VariantVarsModifier", "Variant Vars not found for $taskID")
                                    return
                                }
                                val keysItr = vars.keys()
                                NudgeSessionData.globalVars[taskID] = HashMap<String, Any>()
                                while (keysItr.hasNext()) {
                                    val key = keysItr.next()
                                    val value = vars.get(key)
                                    // Values are stored as JSONObject.get returns them, so nested
                                    // objects, arrays and JSONObject.NULL stay JSON types.
                                    NudgeSessionData.globalVars[taskID]!![key] = value
                                    Logger.debug("VariantVarsModifier", "Variant Vars added for $taskID key: $key value: $value")
                                }
                            } else {
                                Logger.debug("VariantVarsModifier", "Variant Vars already added ${NudgeSessionData.globalVars[taskID]}")

                            }
    }

    fun getVariantAndValue(taskID: String, key: String): Pair<Any?, String?> {
        Logger.debug("VariantVarsModifier", "Getting Variant Vars for $taskID key: $key")
        Logger.debug("VariantVarsModifier", "Variant Vars: ${NudgeSessionData.globalVars[taskID]}")
        // Both parts are null when the task has no map; otherwise the first is the raw value, null
        // for a missing key, and the second is what JsonUtils.getTypeName gives for the key.
        return  (NudgeSessionData.globalVars[taskID] as HashMap<String, Any>?)?.get(key) to (NudgeSessionData.globalVars[taskID] as HashMap<String, Any>?)?.let { JsonUtils.getTypeName(key, it) }
    }

    fun resolveTemplate(input: String, taskID: String): Pair<Any?, String?> {
        val regex = Regex("\\{\\{G\\.(.*?)\\}\\}")
        val match = regex.find(input)
        // The non-greedy group takes only the first placeholder: "Hi {{G.name}} {{G.age}}" yields
        // key "name", and input without a placeholder yields an empty key.
        val key = match?.groupValues?.get(1) ?: "" // This gives you the key between G. and }}
        val value = (NudgeSessionData.globalVars[taskID] as HashMap<String, Any>?)?.let {
            JsonUtils.getTypeName(key, it)
        }
        var retValue: Any?
        if(NudgeSessionData.globalVars[taskID] != null){
            if((NudgeSessionData.globalVars[taskID] as HashMap<String, Any>?)?.containsKey(key) == false) {
                Logger.debug("VariantVarsModifier", "Key not found for $taskID key: $key")
                // A missing key still returns the type name computed above, paired with a null
                // value.
                return null to value
            }
            retValue =  (NudgeSessionData.globalVars[taskID]!! as HashMap<String, Any>)[key]
            Logger.debug("VariantVarsModifier", "Retrieved Variant Vars for $taskID key: $key value: $retValue")
        } else {
            Logger.debug("VariantVarsModifier", "Variant Vars not found for $taskID")
            retValue = null
        }
        return retValue to value
    }

    /**
     * Only existing keys in an existing task map are overwritten; unknown keys and tasks are
     * logged and ignored.
     */
    fun setVariantVar(key: String, value: Any, taskID: String) {
        if(NudgeSessionData.globalVars[taskID] != null) {
            if((NudgeSessionData.globalVars[taskID] as HashMap<String, Any>?)?.containsKey(key) == false) {
                Logger.debug("VariantVarsModifier", "Key not found for $taskID key: $key")
                return
            }
            (NudgeSessionData.globalVars[taskID]!! as HashMap<String, Any>)[key] = value
            Logger.debug("VariantVarsModifier", "Variant Vars updated for $taskID key: $key value: $value")
        } else {
            Logger.debug("VariantVarsModifier", "Variant Vars not found for $taskID")
        }
    }

    fun replaceTemplateVar(input: String, value:String, taskID: String) {
        val regex = Regex("\\{\\{G\\.(.*?)\\}\\}")
        val match = regex.find(input)
        val key = match?.groupValues?.get(1) ?: "" // This gives you the key between G. and }}
        if(NudgeSessionData.globalVars[taskID] != null) {
            if((NudgeSessionData.globalVars[taskID] as HashMap<String, Any>?)?.containsKey(key) == false) {
                Logger.debug("VariantVarsModifier", "Key not found for $taskID key: $key")
                return
            }
            (NudgeSessionData.globalVars[taskID]!! as HashMap<String, Any>)[key] = value
            Logger.debug("VariantVarsModifier", "Variant Vars updated for $taskID key: $key value: $value")
        } else {
            Logger.debug("VariantVarsModifier", "Variant Vars not found for $taskID")
        }
    }
}
