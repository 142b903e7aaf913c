package com.zenmevan.nudgecorev2.repository

import org.json.JSONArray
import org.json.JSONObject

/**
 * What FetchRequestLambda resumes with; a failed fetch resumes with an exception instead.
 */
sealed class FetchResult {
    class Success(
        val tasks: JSONArray?,
        val baseAssetUrl: String?,
        val assets: JSONObject?,
        val blacklistedEvents: JSONArray?,
        val rwdTemps: JSONObject?,
        val rewardsAssets: JSONObject?,
        val fonts: JSONObject?,
        val apis: JSONObject?,
        val sa: JSONObject?
    ) : FetchResult()
}
