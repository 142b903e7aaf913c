/*
 * Routes a campaign received as JSON to the experience registered for its type and starts it.
 * Building a router stores the given experience list in a field shared by all routers and
 * registers a TrackCallAdapter for this router with Nudge. navigateCampaign then builds a
 * type-to-experience map from that shared list plus four built-in experiences, normalizes the
 * campaign's "type" and calls trigger on the match. Because the list lives in the companion
 * object, each call reads the list from the most recently built router.
 */
package com.zenmevan.nudgecorev2.repository

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.UnifiedExperienceRouter
import com.zenmevan.nudgecorev2.experiences.quiz.core.QuizCampaignTrigger
import com.zenmevan.nudgecorev2.experiences.spithewheel.SpinTheWheelExperience
import com.zenmevan.nudgecorev2.experiences.stories.core.StoriesUi
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONArray
import org.json.JSONObject

class CampaignRouter(var context: Context?, experiences: List<NudgeExperience>?) :
    AppCompatActivity() {
    fun navigateCampaign(trackdata: JSONObject, type: String, array: JSONArray?, obj: JSONObject?, map: java.util.HashMap<String, Any>?, userDetails: UserDetails, s: String?, map1: HashMap<String, Any>?) {
        Logger.debug("", "Received Campaign $trackdata")
        val pluginsByType = mutableMapOf<Int, NudgeExperience>()
        val builtInPlugins = mutableListOf<NudgeExperience>(
            QuizCampaignTrigger(),
            StoriesUi(),
            SpinTheWheelExperience(),
            UnifiedExperienceRouter()
        )

        // Reads the list stored by the most recently built router; a null list adds no plugins.
        for (plugin in CampaignRouter.plugins.orEmpty()) {
            try {
                pluginsByType[plugin.type] = plugin
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Built-in experiences replace registered plugins of the same type
        for (plugin in builtInPlugins) {
            try {
                pluginsByType[plugin.type] = plugin
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // getInt throws JSONException when "type" is missing or not numeric, and nothing here
        // catches it.
        val currentType = trackdata.getInt("type")
        // Type 12 is folded into 9 before the grouping below, so 12 becomes 9, 6 becomes 1, and 7
        // stays 7.
        val mappedType = if (currentType == 12) 9 else currentType
        // These campaign types are all handled by the type 1 experience
        val targetType = if (mappedType in listOf(2, 6, 8, 10, 13, 15)) 1 else mappedType

        Logger.debug("Navigating", "to Root1")
        Logger.debug("Navigating type", currentType.toString())
        try {
            Logger.debug("Navigating for", targetType.toString())
        } catch (e: Exception) {
            try {
                e.printStackTrace()
            } catch (innerException: Exception) {
                innerException.printStackTrace()
                return
            }
        }
        val plugin = try {
            // With no experience for the target type, the campaign is dropped without a log.
            pluginsByType[targetType] ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            // A non-string "id" throws ClassCastException inside this try, so it is only printed
            // and nothing is triggered.
            plugin.trigger(
                context,
                null,
                trackdata.get("id") as String,
                0,
                type,
                trackdata,
                array,
                obj,
                map,
                userDetails,
                s,
                map1
            )
        } catch (e: Exception) {
            try {
                e.printStackTrace()
            } catch (innerException: Exception) {
                innerException.printStackTrace()
            }
        }
    }

    interface NavigationListener {

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs on every construction and overwrites the shared list, so passing null removes all
     * registered plugins for later calls.
     */
    init {
        plugins = experiences
        Nudge.setTrackCall(TrackCallAdapter(this))
    }

    companion object {
        var plugins: List<NudgeExperience>? = null
    }
}
