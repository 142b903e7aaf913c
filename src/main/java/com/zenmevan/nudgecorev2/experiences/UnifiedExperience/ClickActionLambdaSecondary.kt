/*
 * Turns a five-argument click into a call to the router's full-screen handleClick, adding the
 * captured campaign data and reading the element, fragment and object refs at click time, so
 * values assigned to those refs after construction are used.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.models.UserDetails
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class ClickActionLambdaSecondary(
    private val router: UnifiedExperienceRouter,
    private val dataObject: JSONObject?,
    private val params: HashMap<String, Any>?,
    private val dataArray: JSONArray?,
    private val userDetails: UserDetails,
    label: String?,
    private val event: String,
    private val elementRef: Ref.ObjectRef<JSONObject?>,
    private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>, // Only for fullscreen
    private val objectRef: Ref.ObjectRef<JSONObject?>
) : (String, String, String, Int, Boolean?) -> Unit {

    override fun invoke(
        id: String,
        clicktype: String,
        target: String,
        priority: Int,
        dismissOnClick: Boolean?
    ) {
        // Call the original function with all required parameters
        val element = elementRef.element
        // A click before the fragment ref is filled throws NullPointerException at the !! below.
        val fragment = fragmentRef.element
        // The companion's handleClick is a member extension, so it is only callable on router
        // inside this scope.
        with(UnifiedExperienceRouter) {
            router.handleClick(
                id, clicktype, target, priority, dismissOnClick,
                dataObject, params, dataArray, userDetails, event, element, fragment!!, objectRef.element
            )
        }
    }
}
