/*
 * Runs a script in a WebView with JavaScript enabled and hands back the variables the script
 * leaves behind. evaluateForTask looks up the task's globals in NudgeSessionData, runScript wraps
 * the script so it sees them as the JavaScript objects rootVar and globalVar, and parseJsResult
 * turns the string the WebView returns into a pair of maps. Results arrive asynchronously through
 * evaluateJavascript, so callers see them only in their callback.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class JsEvaluator(
    context: Context
) {

    private val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        webViewClient = WebViewClient()
    }

    private fun runScript(script: String, rootVars: Map<String, Any?>, globalVars: Map<String,Any>?, callback: (Pair<HashMap<String, Any>, HashMap<String, Any>>?) -> Unit) {

        // Both maps are embedded as JSON literals, and a null globalVars becomes the literal null.
        // updateMap must be reachable from the script's scope, since the wrapper calls it next; if
        // that call or the script throws, the catch returns an object holding only error. With
        // globalVar {"count":1}, a script setting globalVar.count = 2 yields
        // {"rootVar":{},"globalVar":{"count":2}}.
        val wrappedScript = """
            (function() {
                var rootVar = ${JSONObject(rootVars)};
                var globalVar = ${globalVars?.let { JSONObject(it) }};
                
                try {
                    $script;
                    updateMap();
                    return JSON.stringify({rootVar,globalVar});
                } catch (e) {
                    return JSON.stringify({ error: e.toString() });
                }
            })();
        """.trimIndent()

        // evaluateJavascript passes the JSON encoding of the returned value, so the string from
        // JSON.stringify arrives as a quoted JSON string literal.
        webView.evaluateJavascript(wrappedScript) { result ->
            parseJsResult(callback,result)
        }
    }


    companion object {
        /**
         * With stored globals and a script, the callback gets rootVars whose globalVariables is
         * the script's updated globals, or still the stored map if the result could not be parsed;
         * with no stored entry it is called at once; with a null script it is not called.
         */
        fun evaluateForTask(jsEvaluator: JsEvaluator, taskId: String, script: String?, callback: (HashMap<String, Any>) -> Unit){
                val customData = HashMap<String, String>()
                val rootVars = HashMap<String,Any>()
                customData["rootParameters"]?.let { rootVars["rootVariables"] = it }
                val globalVars = NudgeSessionData.globalVars[taskId] as HashMap<String, Any>?
                if (globalVars != null) {
                    rootVars["globalVariables"] = globalVars
                }
                if (NudgeSessionData.globalVars.containsKey(taskId)) {
                    val taskGlobals = NudgeSessionData.globalVars[taskId] as HashMap<String, Any>?
                    val scriptRootVars = HashMap<String, Any?>()
                    Logger.info("InteractionHelper", "EvaluteHashMap: $taskGlobals")
                    val trimmedScript = script?.trimIndent()
                    if (trimmedScript != null) {
                        jsEvaluator.runScript(trimmedScript, scriptRootVars, taskGlobals!!) { result ->
                            // Hand back the globals as updated by the script
                            result?.let { rootVars["globalVariables"] = it.first }
                            callback(rootVars)
                        }
                    }
                } else {
                    callback(rootVars)
                }

        }

        /**
         * A null object gives an empty map; values are copied one level deep, so nested objects
         * and arrays stay JSONObject and JSONArray and JSON null stays JSONObject.NULL.
         */
        private fun JSONObject?.toMap(): HashMap<String, Any> {
            val map = HashMap<String,Any>()
            if (this == null) return map

            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = get(key)
                map[key] = value
            }

            return map
        }

        private fun parseJsResult(
            callback: (Pair<HashMap<String, Any>, HashMap<String, Any>>?) -> Unit,
            result: String,
        ) {
            // The wrapper's catch returns an object whose only key is "error"; the result arrives
            // as that object or as a JSON string holding it.
            if (runCatching { JSONObject(JSONTokener(result).nextValue().toString()).has("error") }.getOrDefault(false)) {
                Logger.error("JS Execution Error", result)
                callback(null)
                return
            }

            try {

                val json = JSONObject(result)
                Logger.info("JS Parse", json.toString())

                val rootVar = json.optJSONObject("rootVar").toMap()
                val globalVar = json.optJSONObject("globalVar").toMap()

                // The pair holds globalVar first and rootVar second, which is why evaluateForTask
                // reads first as the globals.
                callback(Pair(globalVar, rootVar))

            } catch (e: JSONException) {


                // Turns a quoted literal like "{\"rootVar\":{}}" into {"rootVar":{}}, decoding
                // its escapes as JSON does.
                try {
                    // Retry on the string that the JSON literal holds
                    val json = JSONObject(JSONTokener(result).nextValue().toString())
                    Logger.info("JS Parse", json.toString())

                    val rootVar = json.optJSONObject("rootVar").toMap()
                    val globalVar = json.optJSONObject("globalVar").toMap()
                    callback(Pair(globalVar, rootVar))

                } catch (e: JSONException){
                    Logger.error("JS Parse Error", e.message ?: "Unknown error")
                    callback(null)

                }
            }
        }
    }

}
