/*
 * Bridges a click callback to router.handleClick. It validates the three string arguments, then
 * forwards them with the experience context captured at construction.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the function type, so an instance can be passed wherever a (String, String, String,
 * Int, Boolean?) -> Unit lambda is expected and called as one.
 */
class TrackEventListener(
    private val router: UnifiedExperienceRouter,
    private val data: JSONObject,
    private val params: HashMap<String, Any>,
    private val items: JSONArray,
    private val userDetails: UserDetails,
    private val flowId: String,
    private val elementRef: Ref.ObjectRef<JSONObject>,
    private val modal: ModalExperience?,
    private val rootRef: Ref.ObjectRef<JSONObject>
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(
        id: String,
        clickType: String,
        target: String,
        position: Int,
        flag: Boolean?
    ) {

        TrackingValidator.checkTrackingArgs(
            id, "id",
            clickType, "clicktype",
            target, "target"
        )

        with(UnifiedExperienceRouter) {
            // modal!! throws when no modal was given, and both refs are read at click time.
            router.handleClick(
                id, clickType, target, position, flag, data, params, items, userDetails, flowId,
                elementRef.element, modal!!, rootRef.element
            )
        }
    }
}
