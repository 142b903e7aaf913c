/*
 * Builds event payloads for a nudge experience and submits them through NudgeCentralRepository.
 * Each report parses rootJson for its id and variant_id and puts them in a HashMap with an action
 * and an answers array. It then copies the map into a JSONObject, wraps that in a JSONArray and
 * passes it to submitResponse, keyed by the id field of completeJson. The methods differ only in
 * the action value, the extra keys they add and the ResponseHandler that gets the reply. Nothing
 * is submitted when requireInstance() yields null, and getString or getInt throws JSONException
 * when a required field is missing.
 */
package com.zenmevan.nudgecorev2.experiences.utills

import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object EventReporter {

    /**
     * For rootJson {"id":"r1","variant_id":3}, wt 2 and id "w9", one object {root_id:"r1",
     * variant_id:3, wt:2, widget_id:"w9", answers:[], action:CTA_CLICKED.value} is sent, and
     * NextRootCallback receives the reply.
     */
    fun reportCtaClicked(
        rootJson: String,
        wt: Int,
        completeJson: String,
        id : String
    ) {
        val dataArray = JSONArray()
        val map = HashMap<String, Any>()

        JSONObject(rootJson).getString("id").let { map["root_id"] = it }
        JSONObject(rootJson).getInt("variant_id").let { map["variant_id"] = it }
        map["wt"] = wt
        map["widget_id"] = id
        map["answers"] = JSONArray()
        map["action"] = ACTIONS.CTA_CLICKED.value

        val jsonObject = JSONObject()
        // A List value would be wrapped in a JSONArray, while the answers entry is already a
        // JSONArray and goes in unchanged; key order follows HashMap iteration, not insertion.
        map.forEach { (key, value) ->
            when (value) {
                is List<*> -> jsonObject.put(key, JSONArray(value))
                else -> jsonObject.put(key, value)
            }
        }
        dataArray.put(jsonObject)
        NudgeCentralRepository.requireInstance()?.submitResponse(
            JSONObject(completeJson).getString("id"),
            dataArray,
            NextRootCallback()
        )
    }

     /**
      * Unlike the other reports this sends no widget_id, and its inline handler only logs the
      * reply body and its next_root value.
      */
     fun reportOpened(
         rootJson : String,
         completeJson : String,
    ) {
         val queryParamsMap = HashMap<String, Any>()
         JSONObject(completeJson).getString("id").let{queryParamsMap["campaign_id"] = it}
         val dataArray = JSONArray()
         val map = HashMap<String, Any>()

         JSONObject(rootJson).getString("id").let { map["root_id"] = it }
         JSONObject(rootJson).getInt("variant_id").let { map["variant_id"] = it }
         map["answers"] = JSONArray()
         map["action"] = ACTIONS.OPENED.value

         val jsonObject = JSONObject()
         map.forEach { (key, value) ->
             when (value) {
                 is List<*> -> jsonObject.put(key, JSONArray(value))
                 else -> jsonObject.put(key, value)
             }
         }
         dataArray.put(jsonObject)
         NudgeCentralRepository.requireInstance()?.submitResponse(
             JSONObject(completeJson).getString("id"),
             dataArray,
             object : ResponseHandler {
                 override fun onSuccess(response: Response?) {
                     response?.let {
                         // string() consumes the body, so it can be read only once, and a body
                         // that is not JSON makes JSONObject throw inside the callback.
                         val responseBody = it.body?.string()?.let { json -> JSONObject(json) }
                         Logger.log("responseBody", responseBody.toString())
                         val nextRoot = responseBody?.let { body ->
                             JsonUtils.getString("next_root", body)
                         }
                         Logger.log("next Root", nextRoot.toString())
                         val map = HashMap<String, Any>()
                     }
                 }

                 override fun onFailure(error: String) {

                 }
             }
         )
     }


    /**
     * Dismisses without an ikey by passing null to the four-argument form.
     */
    fun reportDismissed(
        rootJson : String,
        completeJson : String,
        widgetId : String?
    ) {
        reportDismissed(rootJson,completeJson,widgetId,null)
    }

    /**
     * widget_id is added only when widgetId is non-null, and ikey, possibly null, goes to
     * submitResponse as its fourth argument.
     */
    fun reportDismissed(
        rootJson : String,
        completeJson : String,
        widgetId : String?,
        ikey : String?
    ) {
        Logger.log("SubmitClose","Called")
        val queryParamsMap = HashMap<String, Any>()
        JSONObject(completeJson).getString("id").let{queryParamsMap["campaign_id"] = it}
        val dataArray = JSONArray()
        val map = HashMap<String, Any>()

        JSONObject(rootJson).getString("id").let { map["root_id"] = it }
        JSONObject(rootJson).getInt("variant_id").let { map["variant_id"] = it }
        if (widgetId != null) {
            map["widget_id"] = widgetId
        }
        map["answers"] = JSONArray()
        map["action"] = ACTIONS.DISMISSED.value

        val jsonObject = JSONObject()
        map.forEach { (key, value) ->
            when (value) {
                is List<*> -> jsonObject.put(key, JSONArray(value))
                else -> jsonObject.put(key, value)
            }
        }
        dataArray.put(jsonObject)
        NudgeCentralRepository.requireInstance()?.submitResponse(
            JSONObject(completeJson).getString("id"),
            dataArray,
            object : ResponseHandler {
                override fun onSuccess(response: Response?) {
                    response?.let {
                        val responseBody = it.body?.string()?.let { json -> JSONObject(json) }
                        Logger.log("responseBody", responseBody.toString())
                        val nextRoot = responseBody?.let { body ->
                            JsonUtils.getString("next_root", body)
                        }
                        Logger.log("next Root", nextRoot.toString())
                        val map = HashMap<String, Any>()
                    }
                }

                override fun onFailure(error: String) {

                }
            },
            ikey
        )
    }

    /**
     * Sends one SUBMIT_FORM entry per element of data in a single request, with ikey read from
     * rootJson, so a rootJson without ikey throws before anything is sent; an empty data list
     * still submits an empty array.
     */
    fun submitForm(
        rootJson: String,
        completeJson: String,
        data : ArrayList<JSONObject>
    ) {
        val dataArray = JSONArray()

        data.forEach { it ->
            val map = HashMap<String, Any>()
            JSONObject(rootJson).getString("id").let { map["root_id"] = it }
            JSONObject(rootJson).getInt("variant_id").let { map["variant_id"] = it }
            // An element without an id gets the Int 0 as widget_id, and one without answers gets
            // an empty array.
            map["widget_id"] = JsonUtils.getString("id", it) ?: 0
            map["answers"] = JsonUtils.getArray("answers", it) ?: JSONArray()
            map["action"] = "SUBMIT_FORM"

            val jsonObject = JSONObject()
            map.forEach { (key, value) ->
                when (value) {
                    is List<*> -> jsonObject.put(key, JSONArray(value))
                    else -> jsonObject.put(key, value)
                }
            }
            dataArray.put(jsonObject)
        }

        NudgeCentralRepository.requireInstance()?.submitResponse(
            JSONObject(completeJson).getString("id"),
            dataArray,
            ResponseLogCallback(),
            JSONObject(rootJson).getString("ikey")
         )
     }

}
