/*
 * One test of spin-the-wheel, run from the example host. It waits for the full-screen fragment
 * with its "Click Me" button, and calls the WebView client's onPageFinished by hand because the
 * shadow WebView loads no page. It then checks the JavaScript handed to the page, clicks to spin,
 * and checks both the SPINNED submit and the section index passed to stopSpin.
 */
package com.zenmevan.nudgecorev2.experiences.spithewheel

import android.view.ViewGroup
import android.webkit.WebView
import com.zenmevan.example.ExampleApplication
import com.zenmevan.nudgecorev2.experiences.idleRunning
import com.zenmevan.nudgecorev2.experiences.shown
import com.zenmevan.nudgecorev2.experiences.snap
import com.zenmevan.nudgecorev2.experiences.startAndTrack
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SpinTheWheelTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spinSubmitsAndStopsAtTheSectionTheServerPicked() {
        val activity = startAndTrack("spin_opened")
        idleRunning { activity.supportFragmentManager.findFragmentByTag("NudgeFullScreenFragment") != null && shown("Click Me") != null }
        // The WebView is a sibling of the button under the same parent, so that parent's children
        // are searched for it.
        val layout = shown("Click Me")!!.parent as ViewGroup
        val web = shadowOf((0 until layout.childCount).map(layout::getChildAt).filterIsInstance<WebView>().single())
        // This stands in for the page finishing its load; the client sends the section data when
        // it is called, and the null arguments are enough for that.
        web.webViewClient.onPageFinished(null, null)
        // lastEvaluatedJavascript is the most recent string given to evaluateJavascript.
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.startsWith("receiveDataFromAndroid({\"sections\""))
        snap("spin_wheel")
        shown("Click Me")!!.performClick()
        idleRunning { web.lastEvaluatedJavascript.startsWith("stopSpin(") }
        assertTrue(stubs.backend.requests.any { it.startsWith("POST /api/sdk/submit") && "SPINNED" in it && "wheel" in it })
        // The regex accepts only stopSpin(0) or stopSpin(1), which limits the server's pick to one
        // of two sections.
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.matches(Regex("stopSpin\\([01]\\)")))
    }
}
