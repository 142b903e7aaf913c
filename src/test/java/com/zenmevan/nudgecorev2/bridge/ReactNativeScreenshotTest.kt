package com.zenmevan.nudgecorev2.bridge

import android.os.Looper
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.ExampleRNApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.ScreenshotRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Screenshot mode from React Native: the FAB asks JS for its components, JS answers with
 * captureAllComponent, and the SDK captures and uploads the screen.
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
        app.js.listener = { name, _ ->
            if (name == "CAPTURE_COMPONENTS") app.module.captureAllComponent(WritableNativeMap().apply {
                putArray("props", WritableNativeArray().apply {
                    pushMap(WritableNativeMap().apply {
                        putString("label", "offers_title"); putDouble("x", 0.0); putDouble("y", 120.0)
                        putDouble("width", 360.0); putDouble("height", 40.0)
                    })
                })
            })
        }
        ScreenshotRepository.fab.performClick()
        idleUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            stubs.backend.requests.any { it.startsWith("PUT /upload/") }
        }
    }
}
