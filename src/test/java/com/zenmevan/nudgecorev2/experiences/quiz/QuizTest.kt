/*
 * A single Robolectric test of the quiz, run from the example host. Robolectric only records the
 * activities the SDK starts, so the test takes each QuizScreenActivity intent and builds that
 * activity itself. It answers two questions, and a relaunch with state 1 then shows the responses,
 * paged with Next and Back.
 */
package com.zenmevan.nudgecorev2.experiences.quiz

import com.zenmevan.example.ExampleApplication
import com.zenmevan.nudgecorev2.experiences.quiz.core.QuizScreenActivity
import com.zenmevan.nudgecorev2.experiences.idleRunning
import com.zenmevan.nudgecorev2.experiences.shown
import com.zenmevan.nudgecorev2.experiences.snap
import com.zenmevan.nudgecorev2.experiences.startAndTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class QuizTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun quizAnswersEachQuestionThenShowsResponsesWithNextAndBack() {
        startAndTrack("quiz_opened")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Peek leaves the intent in place, so nextStartedActivity on the next line still returns
        // it.
        idleRunning { app.peekNextStartedActivity()?.component?.className == QuizScreenActivity::class.java.name }
        Robolectric.buildActivity(QuizScreenActivity::class.java, app.nextStartedActivity).setup()
        snap("quiz_question")
        shown("Jupiter")!!.performClick()
        shown("5")!!.performClick()
        // The answer that is clicked last starts another QuizScreenActivity; this call takes that
        // intent.
        val answered = app.nextStartedActivity
        // If the extra is missing, the default 0 is returned and the assertion fails.
        assertEquals(1, answered.getIntExtra("state", 0))
        Robolectric.buildActivity(QuizScreenActivity::class.java, answered).setup()
        assertNotNull(shown("Your Response")); assertNotNull(shown("Correct Answer")); assertNotNull(shown("Jupiter"))
        snap("quiz_answered")
        // Next pages from the first response to the second, whose labels "5" and "4" are then
        // shown.
        shown("Next")!!.performClick()
        assertNotNull(shown("5")); assertNotNull(shown("4"))
        shown("Back")!!.performClick()
        assertNotNull(shown("Jupiter"))
    }
}
