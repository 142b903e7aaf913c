/*
 * Logs a submitResponse reply: the body is read once, parsed into a JSONObject and logged with its
 * next_root value, a null body logs null for both, and a body that is not JSON throws
 * JSONException.
 */
package com.zenmevan.nudgecorev2.experiences.utills

import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
import org.json.JSONObject

class ResponseLogCallback : ResponseHandler {

    override fun onSuccess(response: Response?) {
        response?.let {
            val responseBody = it.body?.string()?.let { json -> JSONObject(json) }
            Logger.log("responseBody",responseBody.toString())
            val nextRoot = responseBody?.let { body ->
                JsonUtils.getString("next_root", body)
            }
            Logger.log("next Root",nextRoot.toString())
            val map = HashMap<String, Any>()
        }
    }

    override fun onFailure(error: String) {
    }
}
