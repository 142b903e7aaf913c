package com.zenmevan.nudgecorev2.eventRegistery

/**
 * An SDK event: its action name and the sender's own map, which may hold Any or Any? values.
 */
@Suppress("UNCHECKED_CAST")
open class NudgeCallback(val action: String, data: HashMap<String, out Any?>?) {
    val data = data as HashMap<String, Any?>?
}

/** SDK lifecycle and API results (init, identify, track, rewards). */
class NudgeCoreCallback(action: String, data: HashMap<String, out Any?>?) : NudgeCallback(action, data)

/** What the user saw and did in an experience. */
class NudgeUICallback(event: String, data: HashMap<String, out Any?>?) : NudgeCallback(event, data)

/** Messages between SDK parts and the host bridges; not meant for the app. */
class NudgeInternalCallback(type: String, payload: HashMap<String, out Any?>?) : NudgeCallback(type, payload)

/** Steps of a nudge flow. */
class NudgeNudgesCallback(action: String, data: HashMap<String, out Any?>?) : NudgeCallback(action, data)

/** Story tray events. */
class NudgeStoriesCallback(action: String, data: HashMap<String, out Any?>?) : NudgeCallback(action, data)
