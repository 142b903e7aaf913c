package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Click callback that checks its three string arguments for null, then forwards them with the
 * captured experience state to the router.
 */
class TrackEventAction(

    private val router: UnifiedExperienceRouter,
    private val data: JSONObject,
    private val params: HashMap<String, Any>,
    private val items: JSONArray,
    private val userDetails: UserDetails,
    private val flowId: String,
    private val elementRef: Ref.ObjectRef<JSONObject?>,
    private val modal: ModalExperience?,
    private val rootRef: Ref.ObjectRef<JSONObject?>
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(
        id: String,
        clickType: String,
        target: String,
        position: Int,
        flag: Boolean?
    ) {

        TrackingValidator.checkTrackingArgs(
            id = id,
            name = "id",
            clickType = clickType,
            clickTypeName = "clicktype",
            target = target,
            targetName = "target"
        )

        // The element and root are read from their refs on every call, so the latest values go
        // out. position becomes the priority and flag dismissOnClick; modal must be non-null
        // or this throws.
        with(UnifiedExperienceRouter) {
            router.handleClick(
                id, clickType, target, position, flag, data, params, items, userDetails, flowId,
                elementRef.element, modal!!, rootRef.element
            )
        }
    }
}
