package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.models.UserDetails
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TrackDataCoroutine(private val router: CampaignRouter,
                         private val data: Any?,
                         private val type: String,
                         private val array: JSONArray?,
                         private val obj: JSONObject?,
                         private val map: java.util.HashMap<String, Any>?,
                         private val userDetails: UserDetails,
                         private val s: String?,
                         private val map1: HashMap<String, Any>?) {
    /**
     * Runs navigateCampaign on the calling thread. data must be a JSONObject; only JSONException
     * is caught here, so a failed cast propagates to the caller.
     */
    fun run() {
        try {
            router.navigateCampaign(data as JSONObject, type, array, obj, map, userDetails, s, map1)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
