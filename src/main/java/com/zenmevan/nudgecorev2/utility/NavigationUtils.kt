/*
 * Routes SDK navigation and tracking: internal track data goes to the Nudge track callback with
 * type "internal", named events go through the Nudge singleton, and URLs open through an
 * ACTION_VIEW intent on the session context.
 */
package com.zenmevan.nudgecorev2.utility

import android.content.Intent
import android.net.Uri
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

/**
 * Utility object for app navigation, event tracking, and URL handling.
 */
object NavigationUtils {

    /**
     * Dispatches internal track event with navigation details.
     */
    fun dispatchInternalTrack(
        key: Any?,
        event: String,
        componentDetails: JSONArray?,
        customDetails: JSONObject?,
        passThroughData: HashMap<*, *>?,
        userDetails: UserDetails,
        rootScreen: String?,
        values: HashMap<*, *>?
    ) {
        Logger.debug("Navigating", "to Root $rootScreen with parameters $values")
        // Nudge.trackcall and key must be non-null or this throws; both maps are cast unchecked to
        // String-keyed maps and passed on as is.
        @Suppress("UNCHECKED_CAST")
        Nudge.trackcall!!.onTrackDataReceived(
            key!!,
            "internal",
            componentDetails,
            customDetails,
            passThroughData as HashMap<String, Any>?, userDetails, rootScreen, values as HashMap<String, Any>?
        )
    }

    /**
     * Tracks a custom event.
     */
    fun trackEvent(name: String) {
        Nudge.getInstance().track(name, null)
    }

    /**
     * Opens a URL using an intent, unless deep link in restricted platform.
     */
    fun openUrl(url: String, clickType: String) {
        // Deep-link clicks are dropped when the session platform value is 3; other click types
        // still open.
        if (NudgeSessionData.platformEnum == 3 && clickType == "DEEP_LINK") {
            return
        }

        try {
            Logger.debug("url", url)
            // Blank URLs are skipped, a null session context skips the launch silently, and
            // exceptions such as no activity matching the intent are only printed.
            if (url.isNotBlank()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                NudgeSessionData.context?.startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
