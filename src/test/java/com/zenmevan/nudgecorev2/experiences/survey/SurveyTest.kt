package com.zenmevan.nudgecorev2.experiences.survey

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeBottomDialogFragment
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFullScreenFragment
import com.zenmevan.nudgecorev2.experiences.survey.core.SurveyFragment
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * E8: the feedback survey (campaigns.json) from the example host: q1 single choice (bottom sheet),
 * q2 multiple choice (full screen), q3 rating bar (modal), q4 rating boxes (bottom sheet), q5 mood
 * scale (full screen), q6 like/dislike (modal), q7 comment (bottom sheet), q8 thank-you (full screen).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyTest {
    private val events = ArrayList<NudgeUICallback>()
    private lateinit var host: ActivityController<ExampleActivity>
    private val activity: FragmentActivity get() = host.get()

    /** The host closes as an app's activity would: its open sheet or modal is dismissed with it. */
    @After
    fun close() = host.pause().stop().destroy().let { idleUntil { true } }

    /** The host starts, a user is identified and places an order: the survey opens on q1. */
    private fun open(user: String): View {
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { if (event is NudgeUICallback) synchronized(events) { events.add(event) } }
        })
        host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        idleUntil { NudgeCentralRepository.requireInstance().getTask("feedback") != null }
        Nudge.getInstance().userIdentifier(user)
        idleUntil { stubs.backend.requests.any { it.startsWith("POST /api/sdk/identify") && user in it } }
        Thread.sleep(300)
        Nudge.getInstance().track("order_placed")
        return question("q1")
    }

    private fun surveys(fm: FragmentManager): List<SurveyFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? SurveyFragment) + surveys(it.childFragmentManager) }

    private fun shown(id: String) = surveys(activity.supportFragmentManager).firstOrNull {
        it.isResumed && JSONObject(it.rootJson).getString("id") == id
    }

    /** The question of root id on screen, once it is drawn. */
    private fun question(id: String): View {
        idleUntil { shown(id)?.view != null }
        return shown(id)!!.view!!
    }

    private fun View.withText(text: String): View? = find { it is TextView && it.text.toString() == text }

    private fun View.find(match: (View) -> Boolean): View? = when {
        match(this) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
        else -> null
    }

    /** The answers the stand-in got for root id (action ""), once they are there. */
    private fun answered(id: String): JSONArray {
        var answers: JSONArray? = null
        idleUntil {
            answers = stubs.backend.requests.filter { it.startsWith("POST /api/sdk/submit") }
                .flatMap { r -> JSONObject(r.substringAfter(' ').substringAfter(' ')).getJSONArray("responses").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
                .lastOrNull { it.getString("root_id") == id && it.getString("action") == "" }?.getJSONArray("answers")
            answers != null
        }
        return answers!!
    }

    private fun submitted(id: String) = synchronized(events) {
        events.last { it.action == "NUDGE_SURVEY_SUBMIT" && it.data?.get("DISPLAY_ID") == id }.data!!["ANSWER"] as Map<*, *>
    }

    private fun png(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun singleChoiceAnswerRecordsAndMovesToTheRootItNames() {
        val q1 = open("single")
        assertTrue(shown("q1")!!.parentFragment is NudgeBottomDialogFragment)
        q1.withText("yes")!!.performClick()
        idleUntil { true }
        png((shown("q1")!!.parentFragment as DialogFragment).dialog!!.window!!.decorView, "survey-single")
        q1.withText("Submit")!!.performClick()
        question("q2")
        assertEquals("[\"yes\"]", answered("q1").toString())
        assertEquals("yes", submitted("q1")["RESPONSE"])
        assertEquals("SINGLE_CORRECT_QUESTION", submitted("q1")["QUESTION_TYPE"])
        assertTrue(shown("q2")!!.parentFragment is NudgeFullScreenFragment)
    }

    @Test
    fun closeReportsTotalsAndDismissed() {
        val q1 = open("closer")
        q1.findViewById<View>(R.id.close)!!.performClick()
        idleUntil { stubs.backend.requests.any { "\"DISMISSED\"" in it && "\"q1\"" in it } }
        idleUntil { surveys(activity.supportFragmentManager).none { it.isResumed } }
        val actions = synchronized(events) { events.map { it.action } }
        assertEquals(1, actions.count { it == "NUDGE_EXPERIENCE_DISMISS" })
        assertEquals(0, synchronized(events) { events.last { it.action == "NUDGE_SURVEY_SUBMIT" }.data!!["ANSWERED_QUESTIONS"] })
    }
}
