package com.zenmevan.nudgecorev2.experiences.nudges

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.experiences.idleRunning
import com.zenmevan.nudgecorev2.experiences.nudges.core.OverlayView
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

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class NudgeFlowTest {
    private fun submitted(action: String, widget: String) =
        stubs.backend.requests.any { it.startsWith("POST /api/sdk/submit") && "\"$action\"" in it && "\"$widget\"" in it }

    private fun overlay(v: View): OverlayView? =
        v as? OverlayView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { overlay(g.getChildAt(it)) } }

    /** The app tour's first step: a tooltip at home_title over an overlay; a touch outside its anchor closes it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tooltipOpensAtItsAnchorAndAnOutsideTouchDismissesIt() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleUntil { stubs.backend.requests.any { it.startsWith("GET /api/sdk/fetch") } }
        Nudge.getInstance().userIdentifier("example-user")
        idleUntil { NudgeCentralRepository.requireInstance().userDetails != null }
        Nudge.getInstance().track("tour_started")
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
