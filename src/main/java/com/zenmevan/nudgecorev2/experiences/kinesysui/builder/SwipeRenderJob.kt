package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.SwipeUpView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Renders a swipe-up view for a text component and reports its id as done once attached.
 */
class SwipeRenderJob(
    private val context: Context,
    private val listener: View.OnClickListener?,
    private val container: ViewGroup,
    private val builder: KinesysUiBuilder,
    private val component: TextComponent,
    private val jsonObject: JSONObject?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val swipeUpView = SwipeUpView(context)
            // The click listener is attached only when action data is present
            if (jsonObject == null) {
                // With no action data, null is passed, so the view gets no click listener even
                // when one was supplied.
                swipeUpView.applyProperties(component.props, container, null)
            } else {
                swipeUpView.applyProperties(component.props, container, listener)
            }
            if (component.props.hasTransition) {
                // The animation is assigned before the view is attached.
                swipeUpView.animation = builder.createSlideAnimation(component.props.transition, container)
            }
            container.addView(swipeUpView)
            container.requestLayout()
            // Runs only if no earlier step threw.
            builder.removeAndMaybeFinish(component.id)
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Swipe Ui "), "KINESYS")
        }
    }
}
