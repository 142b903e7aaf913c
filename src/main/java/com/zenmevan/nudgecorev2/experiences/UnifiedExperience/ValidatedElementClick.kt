package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The bottom sheet's click callback, the counterpart of ClickActionLambdaPrimary (full screen) and
 * TrackEventAction (modal): checks id, clicktype and target, then hands the click with the captured
 * experience state to the router's bottom-sheet handleClick. Refs are read on each click.
 */
class ValidatedElementClick(
    private val router: UnifiedExperienceRouter,
    private val dataObject: JSONObject?,
    private val params: HashMap<String, Any>?,
    private val dataArray: JSONArray?,
    private val userDetails: UserDetails,
    label: String?,
    private val event: String,
    private val elementRef: Ref.ObjectRef<JSONObject?>,
    private val sheet: NudgeBottomDialogFragment,
    private val objectRef: Ref.ObjectRef<JSONObject?>
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(id: String, clicktype: String, target: String, priority: Int, dismissOnClick: Boolean?) {
        TrackingValidator.checkTrackingArgs(id, "id", clicktype, "clicktype", target, "target")
        with(UnifiedExperienceRouter) {
            router.handleClick(
                id, clicktype, target, priority, dismissOnClick,
                dataObject, params, dataArray, userDetails, event, elementRef.element, sheet, objectRef.element
            )
        }
    }
}
