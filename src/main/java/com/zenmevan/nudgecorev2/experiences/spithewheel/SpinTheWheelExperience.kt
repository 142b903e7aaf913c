/*
 * Shows a spin-the-wheel experience. trigger stores the session token, builds the experience tree,
 * caches its roots by id and picks one root to display. It then opens a full-screen, bottom-sheet
 * or modal container on the main thread and fills it through renderLayout. In that layout, the
 * WebView hosts the wheel page, the first button calls submitSpin, which starts the spin and posts
 * a SPINNED response, and SpinCallback later calls stopSpin with the returned section index.
 * sessionToken and cachedTasks live in the companion, shared by every instance, so trigger must
 * run before submitSpin sends a token.
 */
package com.zenmevan.nudgecorev2.experiences.spithewheel

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.repository.NudgeExperience
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class SpinTheWheelExperience : NudgeExperience() {

    override fun copyWith(id: String?, token: String?): NudgeExperience? {
        return null
    }

    override fun getCallback(listener: CampaignRouter.NavigationListener?) {

    }

    companion object {
        /**
         * Keeps the last non-null token passed to trigger; submitSpin reads it when it builds each
         * submission.
         */
        private var sessionToken: String = ""

        private val cachedStartedExperiences = ArrayList<HashMap<String, Any>?>()

        /**
         * Root objects from every trigger call, keyed by their "id"; a later root with the same id
         * replaces the earlier one, and nothing shown here removes entries.
         */
        private val cachedTasks = HashMap<String, JSONObject>()

        /**
         * Calls startSpin() before building the request, so the wheel turns while the response is
         * pending; SpinCallback stops it later.
         */
        @JvmStatic
        fun submitSpin(
            webView: WebView,
            spinTheWheelExperience: SpinTheWheelExperience,
            root: String,
            view: View?
        ) {
            webView.evaluateJavascript("startSpin()", null)
            Logger.log("stw", "submitcalled")
            val submitArray = JSONArray()
            val answerDict1 = HashMap<String, Any>()
            // root is parsed again for each field; a missing id makes the !! throw, and invalid
            // JSON throws JSONException before any request is sent.
            answerDict1["root_id"] = JsonUtils.getString("id", JSONObject(root))!!
            answerDict1["component_id"] = JsonUtils.getString("id", JSONObject(root))!!
            // Follows widgets, then element 0, then its id; a null at any step makes the !! throw
            // a NullPointerException.
            answerDict1["widget_id"] = JsonUtils.getArray("widgets", JSONObject(root))?.let { JsonUtils.getObjectAt(it, 0) }?.let { JsonUtils.getString("id", it) }!!
            answerDict1["answers"] = JSONArray()
            answerDict1["action"] = ACTIONS.SPINNED.value

            val answerJson1 = JSONObject()
            // Only java.util.List values are wrapped in a new JSONArray; "answers" is already a
            // JSONArray and takes the else branch unchanged.
            for ((key, value) in answerDict1) {
                if (value is java.util.List<*>) {
                    answerJson1.put(key, JSONArray(value))
                } else {
                    answerJson1.put(key, value)
                }
            }
            submitArray.put(answerJson1)
            // With the null-safe call, a null repository means no request is made, so no stopSpin
            // follows the startSpin above.
            val repository = NudgeCentralRepository.requireInstance()
            repository?.submitResponse(
                sessionToken,
                submitArray,
                SpinCallback(webView = webView), null
            )
        }

        @JvmStatic
        fun onEmptyClick(view: View?) {
        }

        @JvmStatic
        fun stopSpinOnClick(webView: WebView, view: View?) {
            // Stops the wheel at the fixed index 1 without contacting the repository.
            webView.evaluateJavascript("stopSpin(1)", null)
        }
    }

    /**
     * data is the first widget's props as text and goes to the page's client; root is the whole
     * chosen root as text and is parsed again by submitSpin.
     */
    fun renderLayout(nudgeFullPageLayout: FrameLayout, data:String , root: String) {
        val layout = LinearLayout(nudgeFullPageLayout.context)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // Properties of TextView
        val textView = TextView(nudgeFullPageLayout.context)
        textView.text = "This is a TextView"
        textView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val webView = WebView(nudgeFullPageLayout.context)
        webView.loadUrl("https://spin-wheel.example/")
        // The height 300 is given in raw pixels, because LayoutParams takes pixel sizes.
        webView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            300
        )

        // Enable JavaScript for the WebView
        webView.settings.javaScriptEnabled = true


        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // The client is given both the WebView and the props text.
        webView.webViewClient = SpinWebViewClient(webView, data)


        // Properties of Button
        val button = Button(nudgeFullPageLayout.context)
        button.text = "Click Me"
        button.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val button1 = Button(nudgeFullPageLayout.context)
        button1.text = "Click Me1"
        button1.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )


        button.setOnClickListener { onEmptyClick(it) }
        button.setOnClickListener { submitSpin(webView, this, root, it) }
        button1.setOnClickListener { stopSpinOnClick(webView, it) }


        layout.addView(textView)
        layout.addView(webView)
        layout.addView(button)
        layout.addView(button1)


        // Add the layout to the container
        nudgeFullPageLayout.addView(layout)
    }



    override val type: Int = 11
    override val token: String?
        get() = null
    override val id: String?
        get() = null

    override fun trigger(
        context: Context?,
        campaignName: String?,
        sessionToken: String?,
        timeLapsed: Int?,
        event: String,
        taskDetails: JSONObject,
        vibes: JSONArray?,
        session: JSONObject?,
        campaignUserProperties: HashMap<String, Any>?,
        userDetails: UserDetails,
        taskId: String?,
        stepInfo: HashMap<String, Any>?
    ) {

        // A null token leaves the previously stored token in place.
        if (sessionToken != null) {
            Companion.sessionToken = sessionToken
        }
        // Scale factors are refreshed only when an application context is set.
        NudgeSessionData.applicationContext?.let { ScaleUtils.updateScaleFactors(it) }
        // session is copied through its string form; a null session becomes the text "null", which
        // the JSONObject constructor rejects with a JSONException.
        val expTree = ExperienceTreeBuilder.buildTree(
            task = taskDetails,
            vibes = vibes,
            session = JSONObject("$session"),
            campaignUserProperties = campaignUserProperties
        )
        // getString throws if a root has no "id".
        for (root in expTree) {
            cachedTasks[root.getString("id")] = root
        }
        // A null or unknown taskId gives null here; the loop below can still pick a root.
        var fullPageChallenges = cachedTasks[taskId]
        Logger.log("SpinTheWheel", "$taskId")
        // taskDetails is re-parsed; a missing "variants" array or an empty one throws, and only
        // variant 0 is read.
        var jobj: JSONArray = JSONObject(taskDetails.toString()).getJSONArray("variants")
        var element = jobj.getJSONObject(0).getJSONArray("root")


        // A root entry of type 4 takes precedence over the cached task
        for (m in 0 until element.length()) {

            // The loop does not break, so the last type-4 entry wins; for entry types [2, 4, 4]
            // the entry at index 2 is chosen.
            if (element.getJSONObject(m).getInt("type") == 4) {
                fullPageChallenges = element.getJSONObject(m)
            }


        }


        if (fullPageChallenges != null) {
            // Only the three DISPLAY_TYPE values below render anything; any other type shows
            // nothing.
            var display_type = JsonUtils.getInt("type", fullPageChallenges)

            if (display_type == DISPLAY_TYPE.Fullscreen.value) {
                Logger.log("Referrals1", "$taskId")
                // Fragment transactions and view creation must run on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    var nudgeFragmentManager = NudgeFragmentManager()
                    // The fragment is placed over android.R.id.content; commit() only schedules
                    // the transaction.
                    var NonSeqFullScreenFragment = NudgeFragmentManager.showNonSeqFullScreen("")
                    // showNonSeqFullScreen leaves attaching to the caller.
                    (NudgeSessionData.context as FragmentActivity).supportFragmentManager.beginTransaction()
                        .replace(android.R.id.content, NonSeqFullScreenFragment, "NudgeFullScreenFragment").commit()
                    // Suspending for 1 ms lets queued main-thread work run before pageContainer is
                    // read; if that container is still null, nothing is rendered.
                    kotlinx.coroutines.delay(1)
                    var pageContainer = NonSeqFullScreenFragment?.pageContainer
                    val nudgeFullPageLayout: FrameLayout? = pageContainer
                    if (nudgeFullPageLayout != null) {

                        // Takes the first widget's "props"; when any step is missing, data is null
                        // and reaches renderLayout as the text "null".
                        var data = JsonUtils.getArray("widgets", fullPageChallenges)?.let { JsonUtils.getObjectAt(it, 0) }?.let {
                            JsonUtils.getObject("props",
                                it
                            )
                        }
                        renderLayout(nudgeFullPageLayout, "$data", "$fullPageChallenges")
                    }
                }

            } else if (display_type == DISPLAY_TYPE.Bottomsheet.value) {

                CoroutineScope(Dispatchers.Main).launch {
                    val nudgeFragmentManager = NudgeFragmentManager()
                    // Unlike the full-screen branch, this branch commits no transaction itself; it
                    // waits the same 1 ms and checks the container for null.
                    val spinBottomSheetFragment = NudgeFragmentManager.showBottomSheet(nudgeFragmentManager)
                    delay(1) // Wait for 1 millisecond
                    val containerLayout = spinBottomSheetFragment?.mContainer
                    val nudgeFullPageLayout: FrameLayout? = containerLayout
                    if (nudgeFullPageLayout != null) {
                        var data = JsonUtils.getArray("widgets", fullPageChallenges)?.let { JsonUtils.getObjectAt(it, 0) }?.let {
                            JsonUtils.getObject("props",
                                it
                            )
                        }
                        renderLayout(nudgeFullPageLayout,"$data", "$fullPageChallenges")

                    }
                }
            } else if (display_type == DISPLAY_TYPE.Modal.value) {

                CoroutineScope(Dispatchers.Main).launch {
                    val nudgeFragmentManager = NudgeFragmentManager()
                    // Follows the bottom-sheet path, but reads containerLayout from the modal
                    // fragment.
                    val spinModalFragment = NudgeFragmentManager.showModal(nudgeFragmentManager)
                    delay(1) // Wait for 1 millisecond
                    val containerLayout = spinModalFragment?.containerLayout
                    val nudgeFullPageLayout: FrameLayout? = containerLayout
                    if (nudgeFullPageLayout != null) {

                        var data = JsonUtils.getArray("widgets", fullPageChallenges)?.let { JsonUtils.getObjectAt(it, 0) }?.let {
                            JsonUtils.getObject("props",
                                it
                            )
                        }
                        renderLayout(nudgeFullPageLayout, "$data", "$fullPageChallenges")
                    }
                }
            }
        }
    }
}
