/*
 * Holds every argument of one campaign navigation so a later run call can pass them to
 * CampaignRouter.navigateCampaign.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.models.UserDetails
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TrackDataCoroutine(private val router: CampaignRouter,
                         private val data: Any?,
                         private val type: String,
                         private val rewards: JSONArray?,
                         private val taskStatus: JSONObject?,
                         private val eventProperty: java.util.HashMap<String, Any>?,
                         private val userDetails: UserDetails,
                         private val destinationRoot: String?,
                         private val rootParameters: HashMap<String, Any>?) {
    fun run() {
        try {
            // Only JSONException is caught, for example a missing "type"; data that is not a
            // JSONObject throws ClassCastException out of run.
            router.navigateCampaign(data as JSONObject, type, rewards, taskStatus, eventProperty, userDetails, destinationRoot, rootParameters)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
