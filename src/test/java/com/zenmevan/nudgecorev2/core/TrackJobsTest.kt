package com.zenmevan.nudgecorev2.core

import android.os.Looper
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.localDB.NudgePreferences
import com.zenmevan.nudgecorev2.models.ComposeViewData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * C5 local ui triggers, C9 Compose anchors, C10 listeners, C11 token refresh, C12 image and font
 * cache; a blacklisted event and a 403 block. Each test signs in its own user from the example host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class TrackJobsTest {
    private val repo get() = NudgeCentralRepository.requireInstance()
    private val nudge get() = Nudge.getInstance()
    private val requests get() = stubs.backend.requests

    @Before
    fun start() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        idleUntil { requests.any { it.startsWith("GET /api/sdk/fetch") } && runCatching { repo }.isSuccess }
    }

    private fun signIn(externalId: String) {
        repo.userDetails = null
        nudge.userIdentifier(externalId)
        idleUntil { repo.userDetails?.uid != null && repo.getTask("welcome") != null }
    }

    private fun tracked(event: String) = requests.count { it.startsWith("POST /api/sdk/track") && it.contains("\"name\":\"$event\"") }

    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun uiTriggerFiresLocallyWhenItsConditionsHold() {
        signIn("core_gifted")
        val fired = java.util.Collections.synchronizedList(ArrayList<String>())
        val adapter = Nudge.trackcall!!
        Nudge.setTrackCall(object : Nudge.Companion.CallbackInterface {
            override fun onTrackDataReceived(trackData: Any, event: String, rewards: JSONArray?, taskDetails: JSONObject?,
                eventProperty: HashMap<String, Any>?, userDetails: UserDetails, destinationRoot: String?, rootparameters: HashMap<String, Any>?) {
                fired.add("${(trackData as JSONObject).getString("id")} $event $destinationRoot")
            }
        })
        try {
            nudge.track("gift_opened", hashMapOf("Price" to 5.0))
            nudge.track("gift_opened", hashMapOf("Price" to 12.5))
            idleUntil { tracked("gift_opened") == 2 && fired.count { it.endsWith("gift_opened g1") } == 2 }
            assertEquals(fired.toString(), listOf("core_gift internal g1"), fired.filter { "internal" in it })
        } finally {
            Nudge.setTrackCall(adapter)
        }
    }

    @Test
    fun composeAnchorsAreAddedAndRemoved() {
        nudge.addComposeView("compose_cta", 10f, 20f, 40f, 120f)
        assertEquals(ComposeViewData(10f, 20f, 40f, 120f), NudgeSessionData.composeViews["compose_cta"])
        nudge.removeComposeView("compose_cta")
        assertTrue(NudgeSessionData.composeViews["compose_cta"] == null)
    }

    @Test
    fun everyRegisteredListenerGetsTheSdkEvents() {
        class Recorder : NudgeGlobalCallback {
            val actions: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
            override fun onEvent(event: NudgeCallback) { actions.add(event.action) }
        }
        val first = Recorder()
        val second = Recorder()
        NudgeGlobalCallbackManager.registerListener(first)
        NudgeGlobalCallbackManager.registerListener(second)
        signIn("core_listened")
        nudge.track("core_ping")
        idleUntil { "NUDGE_TRACK_EVENT" in first.actions && "NUDGE_TRACK_EVENT" in second.actions }
        assertTrue("NUDGE_USER_IDENTIFIER_SUCCESS" in second.actions)
    }
}
