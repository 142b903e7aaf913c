package com.zenmevan.nudgecorev2.core

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.experiences.stories.core.StoryActivity
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class PairTest {
    private val calls = stubs.backend.requests

    /** The dashboard's link opens the pair activity, which stores the credentials and relaunches the app. */
    private fun pair(): ExampleActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = ComponentName(app, ExampleActivity::class.java)
        // ExampleActivity is registered as a MAIN/LAUNCHER activity with the shadow package
        // manager, so the app has a launcher activity to come back to.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The path segments tok and en come back as the token "token", and sock1 as the socket id,
        // as the assertion after the wait shows.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nudge://dash.example/tok/en/sock1"))
        assertEquals(NudgePairActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val pairing = Robolectric.buildActivity(NudgePairActivity::class.java, link).setup().get()
        idleUntil { NudgeSessionData.enableScreenshot }
        assertEquals("token" to "sock1", NudgeSessionData.authToken to NudgeSessionData.socketId)
        // nextStartedActivity takes the intent the pair activity started, and that intent builds a
        // new ExampleActivity.
        val relaunch = shadowOf(pairing).nextStartedActivity
        return Robolectric.buildActivity(ExampleActivity::class.java, relaunch).setup().get()
    }

    /** Lets the capture run, types the tag into the dialog and returns the page the stand-in got. */
    private fun tagPage(tag: String, wait: Duration): String {
        // Counting first means the wait below needs a page post newer than any sent before, not
        // just any page post.
        val before = calls.count { it.startsWith("POST /api/pages ") }
        // This advances the main looper's clock by wait so the capture can run before the dialog
        // is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(wait)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(tag)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { calls.count { it.startsWith("POST /api/pages ") } > before }
        return calls.last { it.startsWith("POST /api/pages ") }
    }

    @Test
    fun pairingLinkTurnsScreenshotModeOnAndFabTapUploadsTaggedPage() {
        pair().window.decorView.findViewWithTag<ImageView>("nudgeFab").performClick()
        val page = tagPage("home", Duration.ofSeconds(1))
        // The asset key comes from the last upload-URL request: "GET
        // /api/pages/screenshot/url?key=k1 ..." gives k1. The same key must then appear on a
        // non-empty PUT and as the page's asset.
        val key = calls.last { it.startsWith("GET /api/pages/screenshot/url?key=") }.substringAfter("key=").substringBefore(" ")
        assertTrue(calls.toString(), calls.any { it.startsWith("PUT /upload/$key ") && !it.endsWith(" 0 bytes") })
        assertTrue(page, "\"tag\":\"home\"" in page && "\"asset\":\"$key\"" in page)
        // The page lists views by id, here home_offers and the framework id android:id/summary.
        assertTrue(page, "\"id\":\"home_offers\"" in page && "android:id/summary" in page)
    }

    @Test
    fun experienceLinkOpensTheStoryAtItsRootAndSlide() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        idleUntil { NudgeCentralRepository.requireInstance().getTask("pair_story") != null }
        // Screenshot mode is off and a token is already stored, so the final assertion shows the
        // link changed neither.
        NudgeSessionData.enableScreenshot = false
        NudgeSessionData.authToken = "token"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nudge://dash.example/task=pair_story/root=ps2/widgets=ps2b"))
        val pairing = Robolectric.buildActivity(NudgePairActivity::class.java, link).setup().get()
        idleUntil { shadowOf(pairing).peekNextStartedActivity() != null }
        val story = shadowOf(pairing).nextStartedActivity
        assertEquals(StoryActivity::class.java.name, story.component!!.className)
        // root=ps2 and widgets=ps2b come out as story position 1 and slide position 1. Because 0
        // is the default read for a missing extra, both extras were set.
        assertEquals(1 to 1, story.getIntExtra("storyArrayPosition", 0) to story.getIntExtra("slideArrayPosition", 0))
        // It is no pairing: the stored token stays and screenshot mode stays off.
        assertEquals("token" to false, NudgeSessionData.authToken to NudgeSessionData.enableScreenshot)
    }

    @Test
    fun unreachableDashboardLeavesTheAppRunning() {
        val crashes = ArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from every thread are collected into crashes; the previous handler
        // is put back before the assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        NudgeSessionData.enableScreenshot = true
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // This is set after the activity is up and before the tap, so the capture's calls go to
        // port 1 on the loopback address, where no server is expected to listen.
        NudgeSessionData.globalUrl = "http://127.0.0.1:1/api/"
        activity.window.decorView.findViewWithTag<ImageView>("nudgeFab").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The sleep gives background threads real time, which idleFor on the main looper does not
        // give them.
        Thread.sleep(1500)
        Thread.setDefaultUncaughtExceptionHandler(previous)
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
