package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class UnifiedExperienceTest {
    private val events = ArrayList<String>()

    /** Starts the host, identifies a user and tracks event; the campaigns are fetched first. */
    private fun start(user: String, event: String): ExampleActivity {
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { events.add(event.action) }
        })
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idleUntil(30_000) { NudgeCentralRepository.requireInstance().getTask("ue_full") != null }
        Nudge.getInstance().userIdentifier(user)
        idleUntil(30_000) { NudgeCentralRepository.requireInstance().userDetails?.uid != null }
        Nudge.getInstance().track(event)
        return activity
    }

    @Test
    fun bottomSheetCampaignOpensThroughTheLaunchPath() {
        start("bea", "ue_sheet_seen")
        idleUntil(30_000) { calls("POST /api/sdk/submit").any { "OPENED" in it && "\"b1\"" in it } }
        assertTrue(events.toString(), "NUDGE_EXPERIENCE_OPEN" in events)
    }

    private fun calls(prefix: String) = stubs.backend.requests.toList().filter { it.startsWith(prefix) }
}
