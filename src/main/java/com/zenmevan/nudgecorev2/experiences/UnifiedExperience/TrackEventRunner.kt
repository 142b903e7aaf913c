/*
 * Relays each click, given as id, click type, target, position and flag, to router.handleClick
 * along with the experience context fixed at construction. It keeps no state between calls.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class TrackEventRunner(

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

        // Runs first, so a null string from a Java caller fails with a NullPointerException naming
        // it before the modal check or any routing.
        TrackingValidator.checkTrackingArgs(
            id = id,
            name = "id",
            clickType = clickType,
            clickTypeName = "clicktype",
            target = target,
            targetName = "target"
        )

        // Current ref contents are sent, not the values at construction. position goes in as
        // priority and flag as dismissOnClick; a null modal throws here.
        with(UnifiedExperienceRouter) {
            // with(UnifiedExperienceRouter) puts the class's companion in scope as implicit
            // receiver around the call.
            router.handleClick(
                id, clickType, target, position, flag, data, params, items, userDetails, flowId,
                elementRef.element, modal!!, rootRef.element
            )
        }
    }
}
