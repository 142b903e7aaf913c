/*
 * When the root experience JSON in rootRef has the full-screen display type and the widget is not
 * internal, it registers the task as an app component in the shared sessionComponents map and
 * waits 500 ms. In every case it then starts ExperienceOpenCoroutine with all the refs on a fresh
 * IO scope. invoke returns once that job is launched, without waiting for the open to finish.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.experiences.appcomponent.core.AppComponentManager
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ExperienceLaunchCoroutine(
    private val router: UnifiedExperienceRouter,
    private val userDetails: UserDetails,
    private val widgetId: String,
    private val experienceId: String,
    private val sourceTag: String,
    private val sessionComponents: HashMap<String, JSONObject>,
    private val params: HashMap<String, Any>,
    private val rootRef: Ref.ObjectRef<JSONObject?>,
    private val itemsRef: Ref.ObjectRef<JSONArray?>,
    private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
    private val paramsRef: Ref.ObjectRef<HashMap<String, String>?>,
    private val hostRef: Ref.ObjectRef<FullScreenExperienceHost?>,
    private val elementRef: Ref.ObjectRef<JSONObject?>,
    private val items: JSONArray,
    private val taskDetails: JSONObject
) {
    @Suppress("TooGenericExceptionCaught")
    suspend operator fun invoke() {
        try {
            val experience = rootRef.element

            // A null experience makes the let yield null, which never equals the display value, so
            // registration is skipped.
            if (experience?.let { JsonUtils.getInt("type", it) } ==
                DISPLAY_TYPE.Fullscreen.value &&
                widgetId != "internal"
            ) {

                Logger.debug("opening", "its not internal")

                val componentManager = AppComponentManager()

                // widgetId goes in as the event, and experienceId as the task id.
                componentManager.addAppComponentToSession(
                    sessionComponents, widgetId, experienceId, taskDetails.toString()
                )

                delay(500)
            }


            // The new scope is not tied to the caller's job, so cancelling the caller does not
            // cancel the open, and exceptions thrown inside it never reach the catch below.
            CoroutineScope(Dispatchers.IO).launch {

                ExperienceOpenCoroutine(
                    rootRef, itemsRef, router, taskDetails, fragmentRef, experienceId, paramsRef,
                    hostRef, elementRef, params, items, userDetails, sourceTag, widgetId,
                    sessionComponents
                ).run()
            }

        } catch (t: Exception) {
            Logger.error("Error", t.toString())
        }
    }
}
