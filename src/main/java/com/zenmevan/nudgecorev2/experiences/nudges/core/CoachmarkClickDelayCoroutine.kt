/*
 * Waits 10 milliseconds, then launches a click on the nudge's coachmark view on the main
 * dispatcher.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun coachmarkClickDelayCoroutine(nudge: CoachmarkNudge) {
    delay(10)
    CoroutineScope(Dispatchers.Main).launch {
        nudge.coachmarkView.callOnClick()
    }
}
