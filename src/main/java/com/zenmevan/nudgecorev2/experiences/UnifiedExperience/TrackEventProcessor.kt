/*
 * Handles one click per invocation by checking id, click type and target for null. It then
 * delegates to router.handleClick together with the data, items, params, user, flow id, modal and
 * the shared element and root refs.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class TrackEventProcessor(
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
        // Positional form: each value is followed by the parameter name reported if that value is
        // null.
        TrackingValidator.checkTrackingArgs(
            id, "id",
            clickType, "clicktype",
            target, "target"
        )

        with(UnifiedExperienceRouter) {
            router.handleClick(
                id, clickType, target, position, flag, data, params, items, userDetails, flowId,
                elementRef.element, modal!!, rootRef.element
            )
        }
    }
}
