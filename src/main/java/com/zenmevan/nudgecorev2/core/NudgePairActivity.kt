/*
 * Handles a VIEW deep link. A link whose path has no task=, root=, widgets= or event= segment
 * counts as a pairing link: its last segment is stored as the socket id and the earlier segments,
 * joined, as the auth token in NudgeSessionData. The app's launch activity is then started and
 * this activity finished. An IO coroutine runs pairWithHost when paired and handleNudgeExp in
 * either case. handleNudgeExp reads the key=value segments through parseUrl, tracks any event,
 * looks up the task, reports it to the track callback and, for widget type 7, opens the story
 * viewer on the main thread.
 */
package com.zenmevan.nudgecorev2.core

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class NudgePairActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nudge_pair)

        Logger.a("Intent1", "Called")

        val action = intent.action
        val data = intent.data
        var paired = false

        if (Intent.ACTION_VIEW == action && data != null) {
            // Accessing the different parts of the URL path
            val pathSegments = data.pathSegments
            // For example, path /abc/def/s1 has no key= segment, so it pairs with token "abcdef"
            // and socket id "s1", while /task=42/root=r1 does not pair.
            if (pathSegments.size >= 2 && parseUrl(data.toString()).values.all { it == null }) {
                val socketId = pathSegments[pathSegments.size - 1] // Last segment
                var authToken = ""
                // Segments are joined with no separator, so "ab","cd" and "abc","d" give the same
                // token.
                for (i in 0 until pathSegments.size - 1) {
                    authToken += pathSegments[i] // All segments before the last one
                }
                Logger.a("URL", "URL received in onCreate: $data")
                Logger.a("Credentials", socketId)

                NudgeSessionData.authToken = authToken
                NudgeSessionData.socketId = socketId
                paired = true

            }
        }

        val domain = data?.host
        Logger.a("Domain", "Domain received: $domain")
        Logger.a("URL", "URL received in onCreate: $data")
        try {
            // Attempt to open the app's launch activity
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            // finish() only runs when the package has a launch intent, but the coroutine below is
            // started either way and is not tied to this activity's lifecycle.
            if (intent != null) {
                startActivity(intent)
                finish()
            }
            CoroutineScope(Dispatchers.IO).launch {
                if (paired) pairWithHost(domain)
                handleNudgeExp(data.toString())
            }
        } catch (e: Exception) {
            Logger.a("Intent1",  e.message.toString())
        }
    }
    private fun handleIntent(intent: Intent) {
        val data: Uri? = intent.data
        val uriString = data?.toString() ?: "Null"  // Convert Uri to String or "Null" if it's Null
        Logger.a("URI", uriString)  // Log the Uri as a string
    }

    fun handleNudgeExp(url: String) {
        val params = parseUrl(url)
        val taskId = params["task"]
        val rootId = params["root"]
        val widgetId = params["widgets"]
        val event = params["event"]
        Logger.a("URL", "URL received in handleNudgeExp: $url")
        Logger.a("URL", "Task: $taskId, Root: $rootId, Widgets: $widgetId, Event: $event")

        if(event!=null)
        {
            Nudge.getInstance().track(event)
        }
        // A task is looked up only when the link names one; without a task id, nothing after the
        // event tracking happens.
        var task : JSONObject ?= if(taskId!=null) NudgeCentralRepository.requireInstance().getTask(taskId) else null

        if(task!= null) {
            val userData = NudgeCentralRepository.requireInstance().userDetails

            if (userData != null) {
                // Skipped entirely when no user details are loaded; when NudgeSessionData holds a
                // status string for this task id, it is parsed into a JSONObject and passed along.
                Nudge.trackcall!!.onTrackDataReceived(
                    task,
                    "internal",
                    null,
                    NudgeSessionData.taskStatus[taskId]?.let { JSONObject(it) },
                    null,
                    userData,
                    rootId
                )
            }

            val widgetType = JsonUtils.getInt("type", task)

            if (widgetType == 7) {
                // Switches to the main dispatcher because showWidgets starts an activity and
                // handleNudgeExp runs on the IO coroutine.
                CoroutineScope(Dispatchers.Main).launch {
                    showWidgets(task, rootId, widgetId)
                }
            }

        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link delivered here is only logged, not paired or handled as a nudge link.
        handleIntent(intent)
    }

    /**
     * Completes pairing with the dashboard named by the link: the token and socket id are already
     * stored, so screenshot mode goes on and the lifecycle capture adds the FAB to each activity.
     */
    private fun pairWithHost(domain: String?) {
        Logger.a("Pair", "Paired with $domain as ${NudgeSessionData.socketId}")
        NudgeSessionData.enableScreenshot = true
    }

    /**
     * Opens the story viewer at the link's root and, within it, at the slide whose widget id the
     * link names; either falls back to the first.
     */
    private fun showWidgets(task: JSONObject, rootId: String?, widgetId: String?) {
        val roots = JsonUtils.getArray("root", task) ?: JSONArray()
        // A null or unmatched rootId falls back to index 0; for example, roots with ids "a","b"
        // and rootId "b" give 1.
        val rootIndex = (0 until roots.length()).firstOrNull { roots.getJSONObject(it).optString("id") == rootId } ?: 0
        // Slides are taken only from the first variant of the chosen root.
        val slides = roots.optJSONObject(rootIndex)?.optJSONArray("variants")?.optJSONObject(0)
            ?.optJSONArray("widgets") ?: JSONArray()
        val slideIndex = (0 until slides.length()).firstOrNull { slides.getJSONObject(it).optString("id") == widgetId } ?: 0
        startActivity(
            Intent(this, StoryActivity::class.java)
                .putExtra("completeJSON", task.toString())
                .putExtra("storyArrayPosition", rootIndex)
                .putExtra("slideArrayPosition", slideIndex)
        )
    }

    fun parseUrl(url: String): Map<String, String?> {
        val uri = Uri.parse(url)
        val pathSegments = uri.pathSegments
        val result = mutableMapOf<String, String?>()

        val expectedKeys = listOf("task", "root", "widgets", "event")

        for (key in expectedKeys) {
            // The first segment starting with "key=" wins, and "task=7=x" yields "7=x" because
            // substringAfter cuts at the first "=". Absent keys map to null, so the result always
            // holds all four keys.
            val value = pathSegments.firstOrNull { it.startsWith("$key=") }
                ?.substringAfter("=")
            result[key] = value
        }

        return result
    }

}
