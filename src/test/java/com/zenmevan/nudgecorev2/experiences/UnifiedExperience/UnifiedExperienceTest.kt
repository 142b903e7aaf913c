package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UnifiedExperienceTest {
    private val events = ArrayList<String>()

    /** Starts the host, identifies a user and tracks event; the campaigns are fetched first. */
    private fun start(user: String, event: String): ExampleActivity {
        org.robolectric.shadows.ShadowLog.stream = System.out // DEBUG
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { events.add(event.action) }
        })
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleUntil(30_000) { NudgeCentralRepository.requireInstance().getTask("ue_full") != null }
        Nudge.getInstance().userIdentifier(user)
        idleUntil(30_000) { NudgeCentralRepository.requireInstance().userDetails?.uid != null }
        Nudge.getInstance().track(event)
        return activity
    }

    @Test
    fun fullScreenShowsAfterItsApiThenRootLeadsToNextRoot() {
        start("ann", "ue_full_seen")
        try { idleUntil(30_000) { text("Full screen hello") != null } } finally { stubs.backend.requests.forEach { println("REQ $it") } } // DEBUG
        snap("fullscreen")
        assertTrue(calls("GET /api/custom/quote?").any { "user=ann" in it && "day=monday" in it })
        assertTrue(calls("POST /api/sdk/submit").any { "OPENED" in it && "\"f1\"" in it })
        assertTrue("NUDGE_EXPERIENCE_OPEN" in events)
        text("Next")!!.performClick()
        idleUntil(30_000) { text("Second root") != null }
        assertTrue(calls("POST /api/sdk/submit").any { "CTA_CLICKED" in it && "f1_next" in it })
    }

    @Test
    fun bottomSheetOpensLinkTracksEventAndCloses() {
        val activity = start("bea", "ue_sheet_seen")
        idleUntil(30_000) { text("Bottom sheet hello") != null }
        snap("bottomsheet")
        text("Open link")!!.performClick()
        idleUntil(30_000) { shadowOf(activity).nextStartedActivity?.dataString == "example://cart" }
        text("Track")!!.performClick()
        idleUntil(30_000) { calls("POST /api/sdk/track").any { "ue_sheet_clicked" in it } }
        text("Close")!!.performClick()
        idleUntil(30_000) { calls("POST /api/sdk/submit").any { "DISMISSED" in it && "b1_close" in it } }
        assertTrue(text("Bottom sheet hello") == null)
    }

    @Test
    fun streakRepairCallsTheServerAndShowsTheRootAgain() {
        start("kim", "ue_streak_seen")
        idleUntil(30_000) { text("Repair") != null }
        text("Repair")!!.performClick()
        idleUntil(30_000) { calls("POST /api/sdk/streak/repair").any { "ue_streak" in it } }
        idleUntil(30_000) { calls("POST /api/sdk/submit").count { "OPENED" in it && "\"k1\"" in it } == 2 }
        idleUntil(30_000) { text("Streak lost") != null }
    }

    @Test
    fun floaterShowsItsImageExpandsToItsOverlayAndClosesWithDismissed() {
        start("flo", "ue_floater_seen")
        idleUntil(30_000) { windows().size > 1 }
        val popup = windows().last()
        val now = android.os.SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            popup.dispatchTouchEvent(MotionEvent.obtain(now, now, action, popup.width / 2f, popup.height / 2f, 0))
        }
        idleUntil(30_000) { text("Floating") != null }
        assertTrue("NUDGE_EXPERIENCE_EXPANDED" in events)
        snap("floater")
        text("Close")!!.performClick()
        idleUntil(30_000) { calls("POST /api/sdk/submit").any { "DISMISSED" in it && "fl1_close" in it } }
    }

    @Test
    fun appComponentRendersInTheTaggedViewAndItsClickTracks() {
        start("abe", "ue_banner_seen")
        idleUntil(30_000) { text("Banner hello") != null }
        snap("banner")
        text("Go")!!.performClick()
        idleUntil(30_000) { calls("POST /api/sdk/track").any { "ue_banner_clicked" in it } }
        assertTrue(calls("POST /api/sdk/submit").any { "CTA_CLICKED" in it && "ab1_event" in it })
    }

    @Test
    fun rewardOfAnAnswerShowsInItsTemplatesContainer() {
        start("rey", "ue_reward_seen")
        idleUntil(30_000) { text("Claim") != null }
        assertTrue(calls("GET /api/sdk/referral/code").isNotEmpty())
        text("Claim")!!.performClick()
        idleUntil(30_000) { text("You won coins") != null }
        snap("reward")
    }

    private fun calls(prefix: String) = stubs.backend.requests.toList().filter { it.startsWith(prefix) }

    /** Every window's root view (activity, dialogs, popups). */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun text(value: String): TextView? = windows().firstNotNullOfOrNull { find(it, value) }

    private fun find(view: View, value: String): TextView? = when {
        view is TextView && view.text.toString() == value && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), value) }
        else -> null
    }

    /** Draws the top window into target/NAME.png. */
    private fun snap(name: String) {
        val view = windows().last()
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
