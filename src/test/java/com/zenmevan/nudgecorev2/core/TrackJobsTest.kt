/*
 * Each test starts from the example activity built in the @Before method, which waits for the
 * fetch request and for the central repository to exist. Helpers work on stubs.backend: tracked
 * counts track posts for one event name, and header reads a header of the last matching call from
 * the same index in the parallel headers list. settle runs the main looper and sleeps, for checks
 * that a call did not happen. Two tests put back shared state they change in finally blocks: the
 * track callback and the token refresh flag.
 */
package com.zenmevan.nudgecorev2.core

import android.os.Looper
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.example.idleUntilQuiet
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
        // If reading repo throws, runCatching makes the check false and the wait goes on.
        idleUntil { requests.any { it.startsWith("GET /api/sdk/fetch") } && runCatching { repo }.isSuccess }
    }

    private fun signIn(externalId: String) {
        // Clearing userDetails first keeps the wait from passing on the uid of a user signed in
        // earlier.
        repo.userDetails = null
        nudge.userIdentifier(externalId)
        idleUntil { repo.userDetails?.uid != null && repo.getTask("welcome") != null }
    }

    private fun tracked(event: String) = requests.count { it.startsWith("POST /api/sdk/track") && it.contains("\"name\":\"$event\"") }

    /**
     * Forty rounds of idling the main looper and sleeping 20 ms, at least 800 ms in all, give
     * background sends time to show up before counts are compared.
     */
    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** The named header of the last call whose line starts with prefix. */
    private fun header(prefix: String, name: String): String? = synchronized(requests) {
        // i is -1 when no call matches, and headers[-1] then throws. The name match ignores case
        // and takes the first value, and the lock keeps requests from changing while the index is
        // found and used.
        val i = requests.indexOfLast { it.startsWith(prefix) }
        stubs.backend.headers[i].entries.firstOrNull { it.key.equals(name, true) }?.value?.first()
    }

    @Test
    fun uiTriggerFiresLocallyWhenItsConditionsHold() {
        signIn("core_gifted")
        val fired = java.util.Collections.synchronizedList(ArrayList<String>())
        // The current track callback is saved here and put back in finally, so later tests get it
        // even if the wait fails.
        val adapter = Nudge.trackcall!!
        Nudge.setTrackCall(object : Nudge.Companion.CallbackInterface {
            override fun onTrackDataReceived(trackData: Any, event: String, rewards: JSONArray?, taskDetails: JSONObject?,
                eventProperty: HashMap<String, Any>?, userDetails: UserDetails, destinationRoot: String?, rootparameters: HashMap<String, Any>?) {
                // Each entry reads id, event name and destination root, for example "core_gift
                // internal g1".
                fired.add("${(trackData as JSONObject).getString("id")} $event $destinationRoot")
            }
        })
        try {
            nudge.track("gift_opened", hashMapOf("Price" to 5.0))
            nudge.track("gift_opened", hashMapOf("Price" to 12.5))
            idleUntil { tracked("gift_opened") == 2 && fired.count { it.endsWith("gift_opened g1") } == 2 }
            // Both tracks give a gift_opened entry, but only one local entry with event internal
            // appears, so the local trigger's conditions held for one of the two prices.
            assertEquals(fired.toString(), listOf("core_gift internal g1"), fired.filter { "internal" in it })
        } finally {
            Nudge.setTrackCall(adapter)
        }
    }

    @Test
    fun composeAnchorsAreAddedAndRemoved() {
        nudge.addComposeView("compose_cta", 10f, 20f, 40f, 120f)
        // The four floats are stored in order under the anchor's name, and removing the name
        // deletes the entry.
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
        // Both recorders are registered before signIn, so each sees the identify success and the
        // track event.
        NudgeGlobalCallbackManager.registerListener(first)
        NudgeGlobalCallbackManager.registerListener(second)
        signIn("core_listened")
        nudge.track("core_ping")
        idleUntil { "NUDGE_TRACK_EVENT" in first.actions && "NUDGE_TRACK_EVENT" in second.actions }
        assertTrue("NUDGE_USER_IDENTIFIER_SUCCESS" in second.actions)
    }

    private fun jwt(exp: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        // Header, payload and signature are each URL-safe Base64 without padding, joined by dots;
        // exp is in seconds since the epoch.
        return listOf("{\"alg\":\"none\"}", "{\"exp\":$exp}", "sig").joinToString(".") { enc.encodeToString(it.toByteArray()) }
    }

    @Test
    fun expiredTokenIsRefreshedThroughTheRegisteredClosure() {
        signIn("core_tokened")
        idleUntilQuiet()
        val now = System.currentTimeMillis() / 1000
        // The first token expired a minute ago and the second is good for an hour. Each call of
        // the closure takes the next one, and it returns null once both are gone.
        val tokens = ArrayDeque(listOf(jwt(now - 60), jwt(now + 3600)))
        NudgeTokenManager.registerRefreshToken { tokens.removeFirstOrNull() }
        try {
            nudge.track("core_token_ping")
            idleUntil { tracked("core_token_ping") == 1 }
            val expired = header("POST /api/sdk/track", "Authorization")
            nudge.track("core_token_ping")
            idleUntil { tracked("core_token_ping") == 2 }
            // The first track carried the expired token and the second carried the fresh one; with
            // the queue empty, the closure ran at least twice.
            assertEquals(jwt(now - 60), expired)
            assertEquals(jwt(now + 3600), header("POST /api/sdk/track", "Authorization"))
            assertTrue(tokens.isEmpty())
        } finally {
            // Refresh is turned off again so it does not carry into later tests.
            NudgeSessionData.isRefreshTokenEnable = false
        }
    }

    @Test
    fun blacklistedEventIsNotSentAndA403BlockStopsLaterCalls() {
        signIn("core_tracker")
        // debug_ping is tracked first but never reaches the track endpoint, as its final count of
        // 0 shows.
        nudge.track("debug_ping")
        nudge.track("core_block_ping")
        idleUntil { tracked("core_block_ping") == 1 }
        // The stand-in blocks this user for 2 hours: the calls after identify get 403.
        signIn("core_blocked_user")
        idleUntilQuiet()
        val prefs = NudgePreferences(NudgeSessionData.context!!)
        // The flag must be true and the stored block time more than one hour (3_600_000 ms) past
        // now.
        assertTrue(prefs.getBooleanFlag() == true && prefs.getTimestamp()!! > System.currentTimeMillis() + 3_600_000)
        nudge.track("core_block_ping")
        settle()
        // After settle, debug_ping counts 0 and core_block_ping stays at the 1 sent before the
        // block.
        assertEquals(listOf(0, 1), listOf(tracked("debug_ping"), tracked("core_block_ping")))
    }

    @Test
    fun imagesAndFontsComeThroughTheLocalCache() {
        signIn("core_fonts")
        val context = NudgeSessionData.context!!
        idleUntil { NudgeCentralRepository.loadTypeface("core_sans", context) != null }
        val url = NudgeSessionData.baseAssetUrl + "images/core_badge.png"
        val first = runBlocking { ImageCacheManager(context).resolveImagePath(url) } as File
        val again = runBlocking { ImageCacheManager(context).resolveImagePath(url) }
        // Resolving the same URL twice gives the same file, and only one GET for the image is
        // recorded, so the second call is served from the cache.
        assertEquals(first, again)
        assertArrayEquals(File("src/test/resources/assets/images/core_badge.png").readBytes(), first.readBytes())
        assertEquals(1, requests.count { it.startsWith("GET /assets/images/core_badge.png") })
        // The font file was also fetched from the asset path while the test waited for
        // loadTypeface.
        assertNotNull(requests.firstOrNull { it.startsWith("GET /assets/fonts/core_sans.ttf") })
    }
}
