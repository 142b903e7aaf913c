package com.zenmevan.nudgecorev2.experiences.nudges

import android.view.MotionEvent
import android.view.View
import com.zenmevan.example.ExampleApplication
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.experiences.find
import com.zenmevan.nudgecorev2.experiences.idleRunning
import com.zenmevan.nudgecorev2.experiences.nudges.core.CoachmarkNudge
import com.zenmevan.nudgecorev2.experiences.nudges.core.OverlayView
import com.zenmevan.nudgecorev2.experiences.nudges.core.SpotlightNudge
import com.zenmevan.nudgecorev2.experiences.snap
import com.zenmevan.nudgecorev2.experiences.startAndTrack
import com.zenmevan.nudgecorev2.experiences.windows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One class a nudge type, so each runs in a fresh process (the SDK keeps its state in process-wide objects). */
abstract class NudgeHost {
    protected fun submitted(action: String, widget: String) =
        stubs.backend.requests.any { it.startsWith("POST /api/sdk/submit") && "\"$action\"" in it && "\"$widget\"" in it }

    protected fun overlay(v: View): OverlayView? = v.find { it is OverlayView } as OverlayView?

    /**
     * event's one-step tour: a view of class step opens over the activity with OPENED for widget; a tap on it
     * outside the anchor closes it with DISMISSED. With tracks > 1 the event comes again before the step opens.
     */
    protected fun opensAndATapDismisses(event: String, step: Class<out View>, widget: String, png: String, tracks: Int = 1) {
        val activity = startAndTrack(event)
        repeat(tracks - 1) { Nudge.getInstance().track(event) }
        val view = { activity.window.decorView.find { step.isInstance(it) } }
        idleRunning { view() != null && submitted("OPENED", widget) }
        snap(png)
        view()!!.performClick()
        idleRunning { submitted("DISMISSED", widget) }
        idleRunning { view() == null }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class NudgeFlowTest : NudgeHost() {
    /** The app tour's first step: a tooltip at home_title over an overlay; a touch outside its anchor closes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tooltipOpensAtItsAnchorAndAnOutsideTouchDismissesIt() {
        val activity = startAndTrack("tour_started")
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
    fun coachmarkOpensAtItsAnchorAndAnOutsideTapDismissesIt() =
        opensAndATapDismisses("cart_tour_started", CoachmarkNudge.CoachmarkView::class.java, "cm1", "nudge_coachmark")
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SpotlightTest : NudgeHost() {
    /**
     * deal_spot's one step, after its 1 s start delay: a spotlight on cart_button over a dimmed screen; a tap on
     * the dim closes it. The event tracked again during the delay starts no second spotlight.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spotlightOpensAtItsAnchorAndATapOnTheDimDismissesIt() =
        opensAndATapDismisses("deal_spot_started", SpotlightNudge.SpotlightView::class.java, "sp1", "nudge_spotlight", tracks = 2)
}
