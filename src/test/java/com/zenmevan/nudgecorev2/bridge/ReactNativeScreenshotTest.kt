/*
 * Drives screenshot mode through the React Native bridge, with a listener that plays JS. The test
 * turns screenshot mode on, builds the example activity, makes it the React context's current
 * activity and starts the SDK through the module. The listener is set before the FAB tap so it is
 * in place when the SDK asks for components. It answers CAPTURE_COMPONENTS with
 * captureAllComponent, carrying one labelled rectangle and the path of a PNG written beforehand.
 * The test then waits for the upload, checks its size, types a tag into the dialog and checks the
 * posted page.
 */
package com.zenmevan.nudgecorev2.bridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.widget.EditText
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.ExampleRNApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.ScreenshotRepository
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

/**
 * Screenshot mode from React Native: the FAB asks JS for its components, JS answers with
 * captureAllComponent and the screenshot it took; the SDK uploads that file and posts the page with
 * the tag typed into its dialog.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleRNApplication::class)
class ReactNativeScreenshotTest {
    @Test
    fun jsAnswersTheCaptureWithItsComponentsAndTheScreenIsUploaded() {
        val app = RuntimeEnvironment.getApplication() as ExampleRNApplication
        NudgeSessionData.enableScreenshot = true
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        app.react.currentActivity = activity
        app.module.nudgeInitialise(ExampleApplication.API_KEY, true, "in", false, false)
        // JS's own screenshot: a small PNG, much smaller than a capture of the whole screen.
        val shot = java.io.File(activity.cacheDir, "js_shot.png")
        // An 8x8 ARGB bitmap is written as PNG into the activity's cache directory; PNG is
        // lossless, so the quality argument of 100 does not change the output.
        shot.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Every emitted event reaches this lambda, but only CAPTURE_COMPONENTS gets an answer, and
        // its payload is not read.
        app.js.listener = { name, _ ->
            if (name == "CAPTURE_COMPONENTS") app.module.captureAllComponent(WritableNativeMap().apply {
                putArray("props", WritableNativeArray().apply {
                    pushMap(WritableNativeMap().apply {
                        putString("label", "offers_title"); putDouble("x", 0.0); putDouble("y", 120.0)
                        putDouble("width", 360.0); putDouble("height", 40.0)
                    })
                })
                // This hands the SDK the file written above; the byte-count check further down is
                // what shows this file was the one uploaded.
                putString("screenshot_path", shot.path)
            })
        }
        ScreenshotRepository.fab.performClick()
        idleUntil(20_000) {
            // Each check advances the main looper's clock by 200 ms so delayed posts run, then
            // looks for any PUT to /upload/.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            stubs.backend.requests.any { it.startsWith("PUT /upload/") }
        }
        val upload = stubs.backend.requests.first { it.startsWith("PUT /upload/") }
        // Upload lines read as method, path, byte count and the word bytes. For "PUT /upload/k 312
        // bytes", split(' ')[2] is "312", which passes the under-500 check; the line itself is the
        // failure message.
        assertTrue(upload, upload.split(' ')[2].toInt() < 500)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("rn_offers")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The trailing space in the prefix keeps longer paths under /api/pages out of the match.
        idleUntil { stubs.backend.requests.any { it.startsWith("POST /api/pages ") } }
        val page = stubs.backend.requests.last { it.startsWith("POST /api/pages ") }
        assertTrue(page, "rn_offers" in page && "offers_title" in page)
    }
}
