/*
 * Turns a five-argument click callback into a router click. It null-checks the id, click type and
 * target first, then passes them with the captured experience context to handleClick.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class TrackEventCallback(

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

        // Guards Java callers, which can pass null despite the non-null parameter types.
        TrackingValidator.checkTrackingArgs(
            id = id,
            name = "id",
            clickType = clickType,
            clickTypeName = "clicktype",
            target = target,
            targetName = "target"
        )

        with(UnifiedExperienceRouter) {
            // elementRef and rootRef are read per click, and a null modal throws before
            // handleClick runs.
            router.handleClick(
                id, clickType, target, position, flag, data, params, items, userDetails, flowId,
                elementRef.element, modal!!, rootRef.element
            )
        }
    }
}
