package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.PropertyTextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class TextRenderJob(
    private val context: Context,
    private val listener: View.OnClickListener?,
    private val container: ViewGroup,
    private val builder: KinesysUiBuilder,
    private val component: TextComponent,
    private val jsonObject: JSONObject?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Renders one text view and reports its id as done once attached.
            val textView = PropertyTextView(context)
            // The click listener is attached only when action data is present
            if (jsonObject == null) {
                textView.applyProperties(component.props, container, null)
            } else {
                textView.applyProperties(component.props, container, listener)
            }
            // Tag format is "nudge_" plus the id, e.g. id "t1" gives "nudge_t1", so the view can
            // be looked up with findViewWithTag.
            textView.tag = "nudge_${component.id}"
            container.addView(textView)
            if (component.props.hasTransition) {
                // Here the animation is assigned after the view is already attached.
                textView.animation = builder.createSlideAnimation(component.props.transition, container)
            }
            builder.removeAndMaybeFinish(component.id)
            Logger.log("SHB REV TEXT ", "Rendered ${component.id}")

        } catch (e: Exception) {
            // Failures are logged and swallowed; the id is then left unreported.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Text Ui "), "KINESYS")
        }
    }
}
