package com.zenmevan.nudgecorev2.stories

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.experiences.shot
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.json.JSONObject
import java.time.Duration

/** One class a job, so each runs in a fresh process (the SDK keeps its state in process-wide objects). */
abstract class StoryHost {
    /** The story actions the stand-in got, in order, as "action widget_id". */
    protected fun actions() = stubs.backend.requests.filter { it.startsWith("POST /api/sdk/submit") }.flatMap {
        val responses = JSONObject(it.substring(it.indexOf('{'))).getJSONArray("responses")
        (0 until responses.length()).map { i -> responses.getJSONObject(i).let { r -> "${r.getString("action")} ${r.getString("widget_id")}" } }
    }

    protected fun ViewGroup.withId(id: Int): List<View> = (0 until childCount).map { getChildAt(it) }
        .flatMap { if (it.id == id) listOf(it) else (it as? ViewGroup)?.withId(id) ?: emptyList() }

    /** A finger going down at x1 and up at x2 (mid height) 100 ms later, sent to the activity. */
    protected fun swipe(activity: StoryActivity, x1: Float, x2: Float) {
        val y = activity.window.decorView.height / 2f
        listOf(MotionEvent.ACTION_DOWN to x1, MotionEvent.ACTION_MOVE to (x1 + x2) / 2, MotionEvent.ACTION_UP to x2)
            .forEachIndexed { i, (action, x) -> activity.dispatchTouchEvent(MotionEvent.obtain(0, i * 50L, action, x, y, 0)) }
        idleUntil { true }
    }

    protected lateinit var host: ExampleActivity

    /** The host starts and a user sees the stories campaign: the tray fills with its two circles. */
    protected fun tray(): List<View> {
        host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleUntil { stubs.backend.requests.any { it.startsWith("GET /api/sdk/fetch") } }
        Nudge.getInstance().userIdentifier("story-user")
        Nudge.getInstance().track("stories_loaded")
        val circles = { host.window.decorView.findViewWithTag<ViewGroup>("home_stories").withId(R.id.iv_Story_Preview) }
        idleUntil { circles().size == 2 && circles().all { (it as ImageView).drawable != null } }
        return circles()
    }

    /** A tap on the first circle opens the viewer at the first story's first slide. */
    protected fun viewer(circle: View): StoryActivity {
        (circle.parent.parent.parent.parent as View).performClick()
        var intent: android.content.Intent? = null
        idleUntil { shadowOf(host.application).nextStartedActivity?.also { intent = it } != null }
        // Robolectric runs Choreographer frames, moving the clock on, until no animation wants one: each slide's
        // segment bar would run out at once. Paused, frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true)
        val viewer = Robolectric.buildActivity(StoryActivity::class.java, intent).setup().get()
        idleUntil { "OPENED st1a" in actions() && viewer.binding.imageSlide.drawable != null }
        return viewer
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class StoriesTest : StoryHost() {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storyCampaignFillsTrayAndViewerMovesThroughSlides() {
        val circles = tray()
        shot(host.window.decorView, "story-tray")
        val viewer = viewer(circles[0])
        shot(viewer.window.decorView, "story-slide")

        val width = viewer.window.decorView.width.toFloat()
        swipe(viewer, width * 0.75f, width * 0.75f)   // a tap on the right half: next slide
        idleUntil { actions().containsAll(listOf("TAP_RIGHT st1a", "OPENED st1b")) }
        swipe(viewer, width * 0.8f, width * 0.1f)     // a fling to the left: next story
        idleUntil { actions().containsAll(listOf("SWIPE_RIGHT st1b", "OPENED st2a")) }
        assertEquals("New in", viewer.binding.rapperTitle.text.toString())
        viewer.binding.closeButton.performClick()
        idleUntil { "DISMISSED st2a" in actions() }
        assertTrue(viewer.isFinishing)
        // Each step's report and the next slide's OPENED are sent at once, so they may reach the stand-in in
        // either order; the steps come in order.
        val sent = actions()
        assertEquals(listOf("OPENED st1a"), sent.take(1))
        assertEquals(setOf("TAP_RIGHT st1a", "OPENED st1b"), sent.subList(1, 3).toSet())
        assertEquals(setOf("SWIPE_RIGHT st1b", "OPENED st2a"), sent.subList(3, 5).toSet())
        assertEquals(listOf("DISMISSED st2a"), sent.drop(5))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class StoryAutoAdvanceTest : StoryHost() {
    private fun pass(ms: Long) = repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** A slide moves on by itself after its 15 s; a finger held down stops the clock of the slide until it lifts. */
    @Test
    fun slidesAdvanceOnTheirOwnAndHoldingPauses() {
        val viewer = viewer(tray()[0])
        val x = viewer.window.decorView.width / 2f
        val y = viewer.window.decorView.height / 2f
        viewer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        pass(20_000)
        assertEquals(listOf("OPENED st1a"), actions())
        viewer.dispatchTouchEvent(MotionEvent.obtain(0, 20_000, MotionEvent.ACTION_UP, x, y, 0))
        pass(16_000)
        idleUntil { "OPENED st1b" in actions() }
        assertEquals(listOf("OPENED st1a", "OPENED st1b"), actions())
    }
}
