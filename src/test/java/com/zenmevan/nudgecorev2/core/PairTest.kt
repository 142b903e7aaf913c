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
import org.robolectric.RuntimeEnvironment
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class PairTest {
    /** The dashboard's link opens the pair activity, which stores the credentials and relaunches the app. */
    private fun pair(): ExampleActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = ComponentName(app, ExampleActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nudge://dash.example/tok/en/sock1"))
        assertEquals(NudgePairActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val pairing = Robolectric.buildActivity(NudgePairActivity::class.java, link).setup().get()
        idleUntil { NudgeSessionData.enableScreenshot }
        assertEquals("token" to "sock1", NudgeSessionData.authToken to NudgeSessionData.socketId)
        val relaunch = shadowOf(pairing).nextStartedActivity
        return Robolectric.buildActivity(ExampleActivity::class.java, relaunch).setup().get()
    }

    private fun tagPage(tag: String) {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(tag)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { stubs.backend.requests.any { it.startsWith("POST /api/pages ") } }
    }

    @Test
    fun pairingLinkTurnsScreenshotModeOnAndFabTapUploadsTaggedPage() {
        val activity = pair()
        val fab = activity.window.decorView.findViewWithTag<ImageView>("nudgeFab")
        fab.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tagPage("home")
        val calls = stubs.backend.requests
        val key = calls.first { it.startsWith("GET /api/pages/screenshot/url?key=") }.substringAfter("key=").substringBefore(" ")
        assertTrue(calls.toString(), calls.any { it.startsWith("PUT /upload/$key ") && !it.endsWith(" 0 bytes") })
        val page = calls.first { it.startsWith("POST /api/pages ") }
        assertTrue(page, "\"tag\":\"home\"" in page && "\"asset\":\"$key\"" in page)
        assertTrue(page, "\"id\":\"home_offers\"" in page && "android:id/summary" in page)
    }
}
