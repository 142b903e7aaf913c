/*
 * Bridges Nudge's track callback to CampaignRouter. Each callback launches a coroutine on
 * Dispatchers.Main that runs TrackDataCoroutine with the unchanged arguments, whatever thread the
 * callback arrives on.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.UserDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands each triggered campaign to the router on the main thread.
 */
class TrackCallAdapter(private val router: CampaignRouter) : Nudge.Companion.CallbackInterface {
    /**
     * This returns at once and the routing runs later; a null taskDetails is passed on as it is.
     */
    override fun onTrackDataReceived(
        trackData: Any,
        event: String,
        rewards: JSONArray?,
        taskDetails: JSONObject?,
        eventProperty: HashMap<String, Any>?,
        userDetails: UserDetails,
        destinationRoot: String?,
        rootparameters: HashMap<String, Any>?
    ) {
        // The scope is new for each call and bound to no lifecycle, so nothing cancels the launch
        // when a screen goes away.
        CoroutineScope(Dispatchers.Main).launch {
            TrackDataCoroutine(router, trackData, event, rewards, taskDetails, eventProperty, userDetails, destinationRoot, rootparameters).run()
        }
    }
}
