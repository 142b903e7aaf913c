/*
 * Forwards each click it receives as (id, clickType, target, position, flag) to the router's
 * handleClick. The click is merged with the data, params, items, user, flow id, modal and shared
 * refs captured at construction.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class TrackEventHandler(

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

        // Null strings from Java callers throw here, naming the parameter, before anything reaches
        // the router.
        TrackingValidator.checkTrackingArgs(
            id = id,
            name = "id",
            clickType = clickType,
            clickTypeName = "clicktype",
            target = target,
            targetName = "target"
        )

        // elementRef and rootRef are dereferenced per call, so each click sends their current
        // contents. position maps to priority, flag to dismissOnClick; modal must be non-null.
        with(UnifiedExperienceRouter) {
            // handleClick runs on the router instance, with the UnifiedExperienceRouter companion
            // as implicit receiver from the with block. Its result is discarded.
            router.handleClick(
                id, clickType, target, position, flag, data, params, items, userDetails, flowId,
                elementRef.element, modal!!, rootRef.element
            )
        }
    }
}
