/*
 * Robolectric tests that start the example host activity and drive the SDK's user calls: identify,
 * sign out, leads, user details, and referral with coins. They check the recorded requests in
 * stubs.backend, the user the repository holds, and the global callback actions. The before-step
 * registers a listener that collects action names, then boots the host. signIn signs any previous
 * user out before identifying, so each test gets its own server uid. Most waits poll with
 * idleUntil; settle is a fixed wait for the one check that something was not sent. The last test
 * calls NudgePreferences directly, with no requests.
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
import com.zenmevan.nudgecorev2.localDB.AppDatabase
import com.zenmevan.nudgecorev2.localDB.NudgePreferences
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * C3 identify, C6 sign out, C7 leads, C8 user details, C12 referral and coins, run from the
 * example host against the backend stand-in; and the stored user's round trip.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class UserJobsTest {
    /**
     * Filled by the listener registered in start. It is a synchronized list so that appends from
     * callbacks and reads inside idleUntil conditions do not interleave.
     */
    private val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /**
     * A getter, not a stored value: requireInstance runs on each access, so runCatching { repo }
     * in start can test whether the repository exists yet.
     */
    private val repo get() = NudgeCentralRepository.requireInstance()
    private val nudge get() = Nudge.getInstance()
    private val identifies get() = stubs.backend.requests.filter { it.startsWith("POST /api/sdk/identify") }

    @Before
    fun start() {
        // Registered afresh before each test; it keeps only the action string of each callback.
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { events.add(event.action) }
        })
        // setup() takes the host activity through create, start and resume, which is what starts
        // the SDK on the first run.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // The first start of the process fetches; later tests find the SDK started.
        idleUntil { stubs.backend.requests.any { it.startsWith("GET /api/sdk/fetch") } && runCatching { repo }.isSuccess }
    }

    /**
     * One lambda receives both the success text and the error text, so a wait on the shared
     * variable ends either way, and the exact-string assertions then show the error when a call
     * fails.
     */
    private fun respond(done: (String) -> Unit) = object : Nudge.NudgeResponse {
        override fun onSuccess(response: String) = done(response)
        override fun onFailure(error: String) = done(error)
    }

    /** Signs the previous user out, identifies externalId and waits for the server's uid. */
    private fun signIn(externalId: String, props: HashMap<String, Any>? = null, referral: String? = null): String {
        // Sign out only when a user is held, and wait for its answer, so the following identify
        // does not overlap with clearing the previous user.
        if (repo.userDetails != null) {
            var out: String? = null
            nudge.userSignOut(respond { out = it })
            idleUntil { out != null }
        }
        // The display name is set to the external id; readsUserDetails relies on this when it
        // checks name.
        nudge.userIdentifier(externalId, name = externalId, properties = props, referral_code = referral)
        // Waits for the uid the server assigns; after this wait the !! on the next line cannot
        // fail.
        idleUntil { repo.userDetails?.uid != null }
        return repo.userDetails!!.uid!!
    }

    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun identifiesNewThenChangedUserAndSkipsAnUnchangedOne() {
        val uid = signIn("core_alice", hashMapOf("Plan" to "gold", "Age" to 30))
        idleUntil { "NUDGE_USER_IDENTIFIER_SUCCESS" in events }
        assertTrue(identifies.last(), identifies.last().contains("\"plan\":\"gold\"") && identifies.last().contains("\"age\":30"))

        // Count the identify requests before the change; an identify that really changes something
        // adds exactly one.
        val sent = identifies.size
        nudge.userIdentifier("core_alice", properties = hashMapOf("plan" to "platinum"))
        idleUntil { identifies.size > sent }
        val changed = identifies.last()
        idleUntil { repo.userDetails?.properties?.get("plan") == "platinum" }
        // The second body carries the stored uid and the new value but not age, which appeared
        // only in the first call's properties.
        assertTrue(changed, changed.contains("\"uid\":\"$uid\"") && changed.contains("platinum") && !changed.contains("age"))

        // A repeat with unchanged properties must send nothing. Since the test must prove an
        // absence, it uses settle, about 500 ms, rather than a condition wait, and the count must
        // stay at sent + 1.
        nudge.userIdentifier("core_alice", properties = hashMapOf("plan" to "platinum"))
        settle()
        assertEquals(sent + 1, identifies.size)
    }

    @Test
    fun signOutClearsUserPrefsAndDatabase() {
        signIn("core_sam")
        idleUntilQuiet()
        val db = AppDatabase.getDatabase(NudgeSessionData.context!!).openHelper.writableDatabase
        db.execSQL("INSERT INTO app_action DEFAULT VALUES")
        var result: String? = null
        nudge.userSignOut(respond { result = it })
        idleUntil { result != null }
        assertEquals("User Sign-out Successful", result)
        // Sign-out clears the user in stages, so the checks wait until the task status map is
        // empty.
        idleUntil { NudgeSessionData.taskStatus.isEmpty() }
        // The user must be gone from the repository, from the stored preferences, from the UI
        // triggers, and from the welcome task.
        assertNull(repo.userDetails)
        assertNull(NudgePreferences(RuntimeEnvironment.getApplication()).getUserDetails())
        assertTrue(NudgeSessionData.uiTrigger.isEmpty() && repo.getTask("welcome") == null)
        db.query("SELECT COUNT(*) FROM app_action").use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }

    @Test
    fun addsLeads() {
        signIn("core_rita")
        var result: String? = null
        nudge.addLeads(listOf(Nudge.NudgeReferralLead("core_friend", email = "friend@example.com", properties = hashMapOf("Source" to "app"))),
            respond { result = it })
        idleUntil { result != null }
        assertEquals("Lead Addition Successful", result)
        val sent = stubs.backend.requests.last { it.startsWith("POST /api/sdk/leads") }
        assertTrue(sent, sent.contains("\"ext_id\":\"core_friend\"") && sent.contains("\"source\":\"app\""))
    }

    @Test
    fun readsUserDetails() {
        val uid = signIn("core_dan")
        var details: Map<String, Any>? = null
        nudge.getUserDetails(object : Nudge.NudgeResponseWithData<Map<String, Any>> {
            override fun onSuccess(data: Map<String, Any>) { details = data }
            // A failure is turned into a map as well, so the wait ends and the assertion message
            // prints the error.
            override fun onFailure(error: String) { details = mapOf("error" to error) }
        })
        idleUntil { details != null }
        assertEquals(details.toString(), uid, details!!["uid"])
        assertEquals("core_dan", details!!["name"])
        // The stored client_ext_id is not part of the map returned to the app.
        assertFalse(details!!.containsKey("client_ext_id"))
    }

    @Test
    fun referralCodeApplyReferralAndCoinsAfterIdentify() {
        signIn("core_ref_a")
        // The referral code arrives after the uid, so it gets its own wait.
        idleUntil { repo.userDetails?.refCode != null }
        val code = repo.userDetails!!.refCode!!
        idleUntilQuiet()
        // User B signs in with A's code, which should lead to a referral apply request that
        // carries that code.
        signIn("core_ref_b", referral = code)
        idleUntil { stubs.backend.requests.any { it.startsWith("POST /api/sdk/referral/apply") && it.contains(code) } }
        // The referrer got the data file's referral coins for it; identify loads them. (The referee's stored
        // ref_by_name is not checked: the code and coins calls that run beside the apply may store the user
        // details they read before it, without it.)
        idleUntilQuiet()
        // Signing A in again is what loads A's counters after the referral.
        signIn("core_ref_a")
        idleUntil { repo.counters["coins"] == 50 }
    }

    @Test
    fun storedUserReadsBackAsSaved() {
        val prefs = NudgePreferences(RuntimeEnvironment.getApplication())
        val user = UserDetails("core_pat", "u-pat", "Pat", "pat@example.com", "555", "REFPAT",
            hashMapOf("plan" to "gold", "age" to 30, "vip" to true, "ratio" to 0.1))
        prefs.saveUserDetails(user)
        assertEquals(user, prefs.getUserDetails())
        // A later save without the optional fields keeps the stored ones.
        prefs.saveUserDetails(UserDetails("core_pat", null, null, null, null, null, null))
        assertEquals(user, prefs.getUserDetails())
        // A property of another type (a nested object) is skipped on reading; the others stay.
        prefs.saveUserDetails(user.copy(properties = hashMapOf("plan" to "gold", "address" to hashMapOf("city" to "Oslo"))))
        // Of the two properties saved, only the string plan survives the read.
        assertEquals(mapOf("plan" to "gold"), prefs.getUserDetails()?.properties)
    }
}
