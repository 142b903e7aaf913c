package com.zenmevan.nudgecorev2.repository

import android.content.Context
import com.zenmevan.nudgecorev2.models.UserDetails
import org.json.JSONArray
import org.json.JSONObject

/**
 * A campaign experience CampaignRouter can start: it is registered under its campaign type and
 * triggered with the campaign, the root to open and what the track answer brought.
 */
abstract class NudgeExperience {
    abstract val type: Int
    abstract val id: String?
    abstract val token: String?

    abstract fun copyWith(id: String?, token: String?): NudgeExperience?

    abstract fun getCallback(listener: CampaignRouter.NavigationListener?)

    abstract fun trigger(
        context: Context?,
        command: String?,
        campaignId: String?,
        experience: Int?,
        event: String,
        taskDetails: JSONObject,
        rewards: JSONArray?,
        taskStatus: JSONObject?,
        eventProperty: HashMap<String, Any>?,
        userDetails: UserDetails,
        destinationRoot: String?,
        rootParameters: HashMap<String, Any>?
    )
}
