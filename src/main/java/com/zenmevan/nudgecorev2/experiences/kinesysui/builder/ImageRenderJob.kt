package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ImageComponentLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda that builds one image view, attaches it to the container and then reports the
 * component id as done to the builder.
 */
class ImageRenderJob(
    private val context: Context,
    private val component: ImageComponent,
    private val container: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener>,
    private val builder: KinesysUiBuilder
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The listener is read from the ref when the job runs, so a value set after
            // construction is still picked up.
            val imageLayout = ImageComponentLayout(context, component, container, clickListenerRef.element)
            val layout = imageLayout.buildLayout()

            if (component.props.hasTransition) {
                layout.animation = builder.createSlideAnimation(component.props.transition, container)
            }
            Logger.log("imagealignment", component.props.verAlignment)

            container.addView(layout)
            container.requestLayout()

            // Reached only if no earlier step threw; on failure the id is never reported.
            builder.removeAndMaybeFinish(component.id)
        } catch (e: Exception) {
            // Failures are logged and swallowed, so the caller does not see them.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Share Ui "), "KINESYS")
        }
    }
}
