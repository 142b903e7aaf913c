/*
 * Turns one container component into a SelectContainerView, lets KinesysUiBuilder.buildWidgets
 * fill that view's linear container with the component's widgets, and attaches the result to the
 * parent group. Context, props, container, onDismiss, isEditable and label configure the view
 * itself, and the other constructor values are handed on unchanged to buildWidgets. The steps run
 * in a fixed order: build children, attach and relayout, optional slide-in transition, then
 * markRendered. Any exception is logged under the KINESYS tag and swallowed.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.SelectContainerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ContainerRenderer(
    private val component: ContainerComponent,
    private val context: Context,
    private val container: ViewGroup,
    private val onDismiss: () -> Unit,
    private val isEditable: Boolean,
    private val label: String,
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
    private val onOpen: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onClose: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onTap: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onSwipe: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onChange: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onStateChange: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val count: Int?,
    private val isScrollable: Boolean,
    private val depth: Int
) {
    fun render() {
        try {
            Logger.info("CONTAINER ID", component.id)
            val selectComponent =
                SelectContainerView(
                    context,
                    component.props,
                    container,
                    onDismiss,
                    isEditable,
                    label
                )

            // The tag is derived from the component id, so an id of c1 gives nudge_c1, which lets
            // the view be found with findViewWithTag.
            selectComponent.tag = "nudge_${component.id}"

            // Arguments are matched by position, so their order must follow buildWidgets'
            // parameter list; indexRef.element is read once here, so a later change to the ref
            // does not reach this call.
            builder.buildWidgets(
                isEditable,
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
                selectComponent.getLinearContainer(),
                extraJson,
                onSelect,
                onOpen,
                onClose,
                onTap,
                onSwipe,
                onChange,
                onStateChange,
                count,
                isScrollable,
                depth
            )
            // The view is attached only after its children are built, so a failure in buildWidgets
            // leaves nothing in the container.
            container.addView(selectComponent)
            container.requestLayout()

            if (component.props.hasTransition) {
                selectComponent.animation =
                    builder.slideInAnimation(component.props.transition, container)
            }

            // Reached only when every earlier step succeeds; any exception skips it, even one
            // thrown after the view was attached.
            builder.markRendered(component.id)

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Container Ui "), "KINESYS")
        }
    }
}
