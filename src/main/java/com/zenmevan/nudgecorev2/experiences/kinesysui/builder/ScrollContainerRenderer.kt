/*
 * Turns one container component into an ExperienceContainerView, lets
 * KinesysUiBuilder.buildWidgets fill its linear container with the component's widgets, then
 * attaches it to the parent group, applies an optional slide-in transition and finally calls
 * markRendered. Context, props, container, the click listener and isInteractive configure the view
 * itself; the other constructor values are forwarded unchanged to buildWidgets. isInteractive is
 * used both for the view and as the first argument to buildWidgets, and onDismiss is forwarded as
 * one of the five-argument callbacks.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ExperienceContainerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ScrollContainerRenderer(
    private val context: Context,
    private val component: ContainerComponent,
    private val container: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val isInteractive: Boolean,
    private val builder: KinesysUiBuilder,
    private val isNested: Boolean,
    private val styleMap: HashMap<String, String>,
    private val indexRef: Ref.ObjectRef<Int?>,
    private val position: Int?,
    private val styleJson: JSONObject?,
    private val eventJson: JSONObject?,
    private val dataJson: JSONObject?,
    private val onComplete: () -> Unit,
    private val extraJson: JSONObject?,
    private val onSelect: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onDismiss: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onOpen: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onClose: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onTap: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSwipe: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onStateChange: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val count: Int?,
    private val isScrollable: Boolean,
    private val depth: Int
) {
    /**
     * Any exception is logged and swallowed. If buildWidgets throws, nothing is attached. If a
     * later step throws, the view stays attached but markRendered is not called.
     */
    fun render() {
        try {
            // clickListenerRef.element is read once when the view is built, so a listener stored
            // in the ref afterwards is not used by this view.
            val linearComponent =
                ExperienceContainerView(
                    context,
                    component.props,
                    container,
                    clickListenerRef.element,
                    isInteractive
                )

            // Arguments are matched by position, so their order must follow buildWidgets'
            // parameter list; the children go into linearContainer before the view itself is
            // attached to container.
            builder.buildWidgets(
                isInteractive,
                isNested,
                styleMap,
                indexRef.element,
                position,
                styleJson,
                eventJson,
                component.widgets,
                dataJson,
                onComplete,
                context,
                linearComponent.linearContainer,
                extraJson,
                onSelect,
                onDismiss,
                onOpen,
                onClose,
                onTap,
                onSwipe,
                onStateChange,
                count,
                isScrollable,
                depth
            )

            container.addView(linearComponent)
            container.requestLayout()

            Logger.info("UI", "Rendered ${component.id}")

            // The animation is set only when props.hasTransition is true, and only after the view
            // is in container, which slideInAnimation also receives.
            if (component.props.hasTransition) {
                linearComponent.animation =
                    builder.slideInAnimation(component.props.transition, container)
            }

            builder.markRendered(component.id)

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("ScrollContainer Ui "), "KINESYS")
        }
    }
}
