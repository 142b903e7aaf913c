/*
 * StartTest builds the example activity with no SDK call of its own, then waits for the fetch
 * request and for the welcome task in the central repository. It checks that NUDGE_INITIALISED
 * reached a listener registered beforehand and that an init request was sent. SecondStartTest
 * calls NudgeReactNative.initialise with the application from its configuration, and passes as
 * long as nothing is thrown.
 */
package com.zenmevan.nudgecorev2.core

import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.garrevio.NudgeReactNative
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.models.enums.Region
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class StartTest {
    @Test
    fun nativeStartInitialisesAndFetchesCampaigns() {
        val events = ArrayList<String>()
        // The listener is registered before the activity is built, so it is in place before
        // initialisation reports.
        NudgeGlobalCallbackManager.registerListener(object : NudgeGlobalCallback {
            override fun onEvent(event: NudgeCallback) { events.add(event.action) }
        })
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        idleUntil { stubs.backend.requests.any { it.startsWith("GET /api/sdk/fetch") } }
        idleUntil { NudgeCentralRepository.requireInstance().getTask("welcome") != null }
        // The recorded actions are the failure message, so a failed run shows what did arrive.
        assertTrue(events.toString(), "NUDGE_INITIALISED" in events)
        assertTrue(stubs.backend.requests.any { it.startsWith("POST /api/sdk/init") })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class SecondStartTest {
    /** A host that also starts through the React Native wrapper with its application keeps running. */
    @Test
    fun secondStartWithTheApplicationDoesNotThrow() {
        NudgeReactNative.initialise(RuntimeEnvironment.getApplication(), ExampleApplication.API_KEY, true, Region.IN)
    }
}
