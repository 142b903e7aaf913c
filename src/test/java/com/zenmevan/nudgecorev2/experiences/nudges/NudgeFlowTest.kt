package com.zenmevan.nudgecorev2.experiences.nudges

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.experiences.idleRunning
import com.zenmevan.nudgecorev2.experiences.nudges.core.CoachmarkNudge
import com.zenmevan.nudgecorev2.experiences.nudges.core.OverlayView
import com.zenmevan.nudgecorev2.experiences.nudges.core.SpotlightNudge
import com.zenmevan.nudgecorev2.experiences.snap
import com.zenmevan.nudgecorev2.experiences.windows
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One class a nudge type, so each runs in a fresh process (the SDK keeps its state in process-wide objects). */
abstract class NudgeHost {
    protected fun submitted(action: String, widget: String) =
        stubs.backend.requests.any { it.startsWith("POST /api/sdk/submit") && "\"$action\"" in it && "\"$widget\"" in it }

    /** The first view in v's tree of the given class. */
    protected fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    protected fun overlay(v: View): OverlayView? = find(v, OverlayView::class.java)

    /** The host starts, a user is identified and event is tracked. */
    protected fun start(event: String): ExampleActivity {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleUntil { stubs.backend.requests.any { it.startsWith("GET /api/sdk/fetch") } }
        Nudge.getInstance().userIdentifier("example-user")
        idleUntil { NudgeCentralRepository.requireInstance().userDetails != null }
        Nudge.getInstance().track(event)
        return activity
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class NudgeFlowTest : NudgeHost() {
    /** The app tour's first step: a tooltip at home_title over an overlay; a touch outside its anchor closes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tooltipOpensAtItsAnchorAndAnOutsideTouchDismissesIt() {
        val activity = start("tour_started")
        idleRunning { windows().size == 2 && overlay(activity.window.decorView) != null && submitted("OPENED", "tt1") }
        snap("nudge_tooltip")
        val anchor = activity.window.decorView.findViewWithTag<View>("home_title")
        val y = anchor.bottom + 200f
        overlay(activity.window.decorView)!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, y, 0))
        idleRunning { submitted("DISMISSED", "tt1") }
        idleRunning { windows().size == 1 }
        assertEquals(null, overlay(activity.window.decorView))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class CoachmarkTest : NudgeHost() {
    /** cart_tour's one step: a coachmark ringing cart_button; a tap outside its hole closes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun coachmarkOpensAtItsAnchorAndAnOutsideTapDismissesIt() {
        val activity = start("cart_tour_started")
        val coachmark = { find(activity.window.decorView, CoachmarkNudge.CoachmarkView::class.java) }
        idleRunning { coachmark() != null && submitted("OPENED", "cm1") }
        snap("nudge_coachmark")
        coachmark()!!.performClick()
        idleRunning { submitted("DISMISSED", "cm1") }
        idleRunning { coachmark() == null }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SpotlightTest : NudgeHost() {
    /** deal_spot's one step: a spotlight on cart_button over a dimmed screen; a tap on the dim closes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spotlightOpensAtItsAnchorAndATapOnTheDimDismissesIt() {
        val activity = start("deal_spot_started")
        val spotlight = { find(activity.window.decorView, SpotlightNudge.SpotlightView::class.java) }
        idleRunning { spotlight() != null && submitted("OPENED", "sp1") }
        snap("nudge_spotlight")
        spotlight()!!.performClick()
        idleRunning { submitted("DISMISSED", "sp1") }
        idleRunning { spotlight() == null }
    }
}
