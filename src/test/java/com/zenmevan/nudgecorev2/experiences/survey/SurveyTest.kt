/*
 * Tests of the feedback survey and the quick_poll modal, run from the example host. In SurveyHost,
 * open registers a listener for UI callbacks, starts the host, waits for the campaigns, identifies
 * the user, tracks the event and returns the first question's view. reach walks from there to a
 * later question. answered reads the answers out of the recorded submit requests, and submitted
 * reads them from the last NUDGE_SURVEY_SUBMIT event. The @After step takes the host down, which
 * also dismisses any open sheet or modal.
 */
package com.zenmevan.nudgecorev2.experiences.survey

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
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
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.ModalExperience
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeBottomDialogFragment
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFullScreenFragment
import com.zenmevan.nudgecorev2.experiences.find
import com.zenmevan.nudgecorev2.experiences.fragments
import com.zenmevan.nudgecorev2.experiences.shot
import com.zenmevan.nudgecorev2.experiences.survey.core.SurveyFragment
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyQuestionWidget
import com.zenmevan.nudgecorev2.experiences.survey.widgets.MoodboardWidget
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

/**
 * The feedback survey (campaigns.json) from the example host: q1 single choice (bottom sheet),
 * q2 multiple choice (full screen), then in bottom sheets q3 rating bar, q4 rating boxes, q5 mood
 * scale, q6 like/dislike, q7 comment, q8 thank-you. (A bottom sheet or modal on screen keeps the
 * other kind from showing, so a survey does not switch between the two.)
 * Each question type has its own test class, so each runs in a fresh process (the SDK keeps its
 * state in process-wide objects).
 */
abstract class SurveyHost {
    protected val events = ArrayList<NudgeUICallback>()
    private lateinit var host: ActivityController<ExampleActivity>
    /**
     * Reads the controller that open sets, so it is usable only after open.
     */
    protected val activity: FragmentActivity get() = host.get()

    /** The host closes as an app's activity would: its open sheet or modal is dismissed with it. */
    @After
    fun close() = host.pause().stop().destroy().let { idleUntil { true } }

    /** The host starts, a user is identified and places an order: the survey opens on q1 (or event opens first). */
    protected fun open(user: String, event: String = "order_placed", first: String = "q1"): View {
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { if (event is NudgeUICallback) synchronized(events) { events.add(event) } }
        })
        host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // The wait uses the feedback task as its sign that the fetch is done, even when the event
        // tracked belongs to another campaign.
        idleUntil { NudgeCentralRepository.requireInstance().getTask("feedback") != null }
        Nudge.getInstance().userIdentifier(user)
        // The wait is for the identify request naming this user to be recorded, not for the stored
        // uid.
        idleUntil { stubs.backend.requests.any { it.startsWith("POST /api/sdk/identify") && user in it } }
        Thread.sleep(300)
        Nudge.getInstance().track(event)
        return question(first)
    }

    /** q1 answered "no" leads to q3; skips go on from there by index to root id. */
    protected fun reach(id: String, user: String): View {
        // Worked example: for reach("q6", …), id.drop(1) is "6", so the loop skips q3, q4 and q5
        // and then returns q6. For "q3" the loop does not run, and answering "no" has already
        // passed over q2.
        var view = open(user)
        view.withText("no")!!.performClick()
        view.withText("Submit")!!.performClick()
        for (n in 3 until id.drop(1).toInt()) {
            question("q$n").withText("Skip")!!.performClick()
        }
        return question(id)
    }

    protected fun surveys(fm: FragmentManager): List<SurveyFragment> = fragments(fm).filterIsInstance<SurveyFragment>()

    /**
     * Only a resumed fragment matches, so a survey fragment for an earlier question that is still
     * in the manager is not returned. The id comes from that fragment's rootJson.
     */
    protected fun shown(id: String) = surveys(activity.supportFragmentManager).firstOrNull {
        it.isResumed && JSONObject(it.rootJson).getString("id") == id
    }

    /** The question of root id on screen, once it is drawn. */
    protected fun question(id: String): View {
        // A fragment whose view is still null has not been drawn yet.
        idleUntil { shown(id)?.view != null }
        return shown(id)!!.view!!
    }

    /**
     * The text must match exactly, without the trim that the top-level shown uses.
     */
    protected fun View.withText(text: String): View? = find { it is TextView && it.text.toString() == text }

    /** The answers the stand-in got for root id (action ""), once they are there. */
    protected fun answered(id: String): JSONArray {
        var answers: JSONArray? = null
        idleUntil {
            // Each request is recorded as "METHOD PATH BODY"; the two substringAfter(' ') calls
            // leave the JSON body. The responses arrays of all submits are flattened, and the last
            // entry for this root with an empty action holds the answers.
            answers = stubs.backend.requests.filter { it.startsWith("POST /api/sdk/submit") }
                .flatMap { r -> JSONObject(r.substringAfter(' ').substringAfter(' ')).getJSONArray("responses").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
                .lastOrNull { it.getString("root_id") == id && it.getString("action") == "" }?.getJSONArray("answers")
            answers != null
        }
        return answers!!
    }

    protected fun submitted(id: String) = synchronized(events) {
        // Takes the ANSWER map from the latest submit event for this display id; the call throws
        // if there is none.
        events.last { it.action == "NUDGE_SURVEY_SUBMIT" && it.data?.get("DISPLAY_ID") == id }.data!!["ANSWER"] as Map<*, *>
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyTest : SurveyHost() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun singleChoiceAnswerRecordsAndMovesToTheRootItNames() {
        val q1 = open("single")
        assertTrue(shown("q1")!!.parentFragment is NudgeBottomDialogFragment)
        q1.withText("yes")!!.performClick()
        idleUntil { true }
        shot((shown("q1")!!.parentFragment as DialogFragment).dialog!!.window!!.decorView, "survey-single")
        q1.withText("Submit")!!.performClick()
        question("q2")
        // The request sends the answers as an array of strings, while the event's RESPONSE holds
        // the plain value.
        assertEquals("[\"yes\"]", answered("q1").toString())
        assertEquals("yes", submitted("q1")["RESPONSE"])
        assertEquals("SINGLE_CORRECT_QUESTION", submitted("q1")["QUESTION_TYPE"])
        assertTrue(shown("q2")!!.parentFragment is NudgeFullScreenFragment)
    }

    @Test
    fun closeReportsTotalsAndDismissed() {
        val q1 = open("closer")
        // Closes through the close button rather than with a back press.
        q1.findViewById<View>(R.id.close)!!.performClick()
        idleUntil { stubs.backend.requests.any { "\"DISMISSED\"" in it && "\"q1\"" in it } }
        idleUntil { surveys(activity.supportFragmentManager).none { it.isResumed } }
        val actions = synchronized(events) { events.map { it.action } }
        // Exactly one dismiss event is expected, not one per layer.
        assertEquals(1, actions.count { it == "NUDGE_EXPERIENCE_DISMISS" })
        // Nothing was answered before closing, so the submit event reports 0 answered questions.
        assertEquals(0, synchronized(events) { events.last { it.action == "NUDGE_SURVEY_SUBMIT" }.data!!["ANSWERED_QUESTIONS"] })
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyMultipleChoiceTest : SurveyHost() {
    @Test
    fun multipleChoiceAnswerSendsEveryPickedOption() {
        // Answering q1 "yes" leads to q2, unlike the "no" path that reach takes.
        open("multiple").apply { withText("yes")!!.performClick(); withText("Submit")!!.performClick() }
        val q2 = question("q2")
        q2.withText("price")!!.performClick()
        q2.withText("packing")!!.performClick()
        q2.withText("Submit")!!.performClick()
        question("q3")
        // The picks are sent in the order they were clicked. RESPONSE joins them with a comma and
        // no space.
        assertEquals("[\"price\",\"packing\"]", answered("q2").toString())
        assertEquals("price,packing", submitted("q2")["RESPONSE"])
        assertTrue(shown("q3")!!.parentFragment is NudgeBottomDialogFragment)
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyRatingBarTest : SurveyHost() {
    @Test
    fun ratingBarAnswerSendsTheStars() {
        val q3 = reach("q3", "ratingbar")
        val bar = q3.find { it is RatingBar } as RatingBar
        assertEquals(5, bar.numStars)
        bar.rating = 4f
        // Setting rating alone is not enough here: the test calls the widget's own listener with
        // fromUser = true, and the answer is sent as "4", not "4.0".
        bar.onRatingBarChangeListener.onRatingChanged(bar, 4f, true)
        question("q4")
        assertEquals("[\"4\"]", answered("q3").toString())
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyRatingBoxesTest : SurveyHost() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ratingBoxesAnswerSendsTheBoxNumber() {
        val q4 = reach("q4", "ratingboxes")
        // Clicking the box labelled "3" records "3" with question type RATING.
        q4.withText("3")!!.performClick()
        question("q5")
        assertEquals("[\"3\"]", answered("q4").toString())
        assertEquals("RATING", submitted("q4")["QUESTION_TYPE"])
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyMoodScaleTest : SurveyHost() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun moodScaleAnswerSendsTheFaceAndMarksItSelected() {
        val q5 = reach("q5", "mood")
        // The row of faces is the last child of the MoodboardWidget.
        val faces = (q5.find { it is MoodboardWidget } as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
        assertEquals(5, faces.childCount)
        // Clicking the face at index 1 sends "2", so the value sent is the position counted from
        // 1.
        faces.getChildAt(1).performClick()
        idleUntil { true }
        shot(q5.rootView, "survey-mood")
        question("q6")
        assertEquals("[\"2\"]", answered("q5").toString())
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyLikeDislikeTest : SurveyHost() {
    @Test
    fun likeDislikeAnswerSendsOneOrZero() {
        val q6 = reach("q6", "thumbs")
        // Clicking this label sends "0"; in the modal test the other label sends "1".
        q6.withText("\uD83D\uDC4E")!!.performClick()
        question("q7")
        assertEquals("[\"0\"]", answered("q6").toString())
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyCommentTest : SurveyHost() {
    @Test
    fun commentAnswerSendsTheTextAndTheQuestionImageLoads() {
        val q7 = reach("q7", "comment")
        val widget = q7.find { it is SurveyQuestionWidget }!!
        // The question image loads after the view is shown, so the test waits for a drawable to
        // appear before typing.
        idleUntil { widget.find { it is ImageView && it.drawable != null } != null }
        (q7.find { it is EditText } as EditText).setText("Fast delivery")
        q7.withText("Submit")!!.performClick()
        question("q8")
        assertEquals("[\"Fast delivery\"]", answered("q7").toString())
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyThankYouTest : SurveyHost() {
    @Test
    fun thankYouScreenEndsTheSurveyWithTotals() {
        val q8 = reach("q8", "thanks")
        // The last question offers Done but no Skip.
        assertTrue(q8.withText("Skip") == null)
        q8.withText("Done")!!.performClick()
        idleUntil { surveys(activity.supportFragmentManager).none { it.isResumed } }
        val totals = synchronized(events) { events.last { it.action == "NUDGE_SURVEY_SUBMIT" }.data!! }
        // Worked count: q3 to q7 were skipped, which gives 5, and q1 and the Done on q8 give 2.
        // q2, passed over by the "no" answer, is in neither count, so 2 + 5 is one short of the
        // total of 8.
        assertEquals(8, totals["TOTAL_QUESTIONS"])
        assertEquals(5, totals["SKIPED_QUESTIONS"])
        assertEquals(2, totals["ANSWERED_QUESTIONS"])
    }

}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SurveyModalTest : SurveyHost() {
    /** quick_poll's one question is a modal root: the survey opens in a dialog and takes the answer. */
    @Test
    fun modalRootOpensTheSurveyInADialog() {
        // The poll's first question is p1, so open waits for that question instead of q1.
        val p1 = open("poller", "poll_opened", "p1")
        assertTrue(shown("p1")!!.parentFragment is ModalExperience)
        p1.withText("\uD83D\uDC4D")!!.performClick()
        // answered waits on its own until the submit request is recorded, so no separate wait is
        // needed after the click.
        assertEquals("[\"1\"]", answered("p1").toString())
    }
}
