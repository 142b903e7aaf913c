/*
 * Holds one shared list of global callbacks, adding each instance at most once by identity, and
 * passes every dispatched event to all of them.
 */
package com.zenmevan.nudgecorev2.eventRegistery

object NudgeGlobalCallbackManager {
    private val listeners = mutableListOf<NudgeGlobalCallback>()

    private fun isListenerTypeRegistered(listener: NudgeGlobalCallback): Boolean {
        return listeners.any { it === listener }
    }

     fun dispatchEvent(event: NudgeCallback) {
        // Iterates a copy so a listener can register or unregister while an event is being
        // delivered.
        listeners.toList().forEach { it.onEvent(event) }
    }


    fun registerListener(listener: NudgeGlobalCallback) {
        if (!isListenerTypeRegistered(listener)) {
            listeners.add(listener)
        }
    }

    fun unregisterListener(listener: NudgeGlobalCallback) {
        listeners.remove(listener)
    }

}
