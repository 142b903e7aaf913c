package com.zenmevan.nudgecorev2.eventRegistery

/**
 * Receives every event dispatched through NudgeGlobalCallbackManager.
 */
interface NudgeGlobalCallback {
    fun onEvent(event: NudgeCallback)
}
