/*
 * A single test registers a callback recorder, identifies a user, copies the callback manager's
 * listener list and tracks core_route. It then polls until four signs are all present at once: the
 * new listener types, the story and reward callbacks, a started QuizScreenActivity, and the
 * full-screen fragment.
 */
package com.zenmevan.nudgecorev2.core

import android.content.Intent
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.experiences.quiz.core.QuizScreenActivity
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tracked event reaches the stand-in, its tasks come back, and CampaignRouter hands each to
 * the trigger of its type's experience (what each trigger does first is how it shows).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class RouteTest {
    /**
     * This reads the private listeners field of NudgeGlobalCallbackManager by reflection; the cast
     * to List<Any> is unchecked, so renaming or retyping that field breaks this helper.
     */
    @Suppress("UNCHECKED_CAST")
    private fun listeners() = NudgeGlobalCallbackManager::class.java.getDeclaredField("listeners")
        .apply { isAccessible = true }.get(NudgeGlobalCallbackManager) as List<Any>

    @Test
    fun trackedTasksReachTheTriggerOfTheirType() {
        // The list is synchronized so the callback can add from any thread while the poll reads
        // it.
        val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { events.add(event.action) }
        })
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        Nudge.getInstance().userIdentifier("core_router")
        idleUntil { NudgeCentralRepository.requireInstance().userDetails?.uid != null }
        // The copy is taken before tracking, and the poll compares by identity, so only listener
        // objects added after this point count.
        val before = listeners().toList()
        val started = ArrayList<Intent>()

        Nudge.getInstance().track("core_route")
        idleUntil(20_000) {
            // nextStartedActivity removes each intent it returns, so every one is kept in started;
            // otherwise an intent seen in one check would be gone by the next.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { started.add(it) }
            val registered = listeners().filter { l -> before.none { it === l } }.map { it::class.simpleName }
            registered.containsAll(listOf("NudgeFlowController", "SurveyExperienceHandler", "UnifiedExperienceRouter")) &&
                "STORY_DATA_RECEIVED" in events && "NUDGE_REWARD_RECEIVED" in events &&
                started.any { it.component?.className == QuizScreenActivity::class.java.name } &&
                activity.supportFragmentManager.findFragmentByTag("NudgeFullScreenFragment") != null
        }
        assertTrue("NUDGE_TRACK_EVENT" in events)
        assertTrue(stubs.backend.requests.any { it.startsWith("POST /api/sdk/track") && it.contains("\"name\":\"core_route\"") })
    }
}
