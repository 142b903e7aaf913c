package com.zenmevan.nudgecorev2.repository

import org.json.JSONArray
import org.json.JSONObject

/**
 * Result of a track call: once per task it triggered (the full task, the answer's rewards and the
 * task's status entry), or the reason nothing was delivered.
 */
interface CampaignCallback {
    fun onSuccess(data: JSONObject, rewards: JSONArray?, status: JSONObject?)

    fun onSomethingWentWrong(message: String)
}
