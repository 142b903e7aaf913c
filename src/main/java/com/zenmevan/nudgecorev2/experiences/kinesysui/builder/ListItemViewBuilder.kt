/*
 * Renders one list item. KinesysUiBuilder.buildWidgets receives every callback, props object and
 * list position passed to this class and fills the item's container. The item is then attached
 * with an optional slide-in animation. The click-listener and index Ref holders are read when
 * build runs, not when the builder is created, and the component id is marked rendered as the last
 * step.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView2
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Builds a ContainerView2 for one list item, has builder fill its linear container with the
 * step's widgets, then adds it to container.
 */
class ListItemViewBuilder(
    private val viewType: Int,
    private val context: Context,
    private val container: ViewGroup,
    private val builder: KinesysUiBuilder,
    private val component: ContainerComponent,
    private val itemId: Int?,
    private val listIndex: Int?,
    private val extras: HashMap<String, String>,
    private val onRemove: (() -> Unit),
    private val onSelectCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onShowCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onHideCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onClickCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onLoadCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onErrorCallback: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onTrackCallback: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val indexRef: Ref.ObjectRef<Int?>,
    private val styleProps: JSONObject?,
    private val contentProps: JSONObject?,
    private val widgetProps: JSONObject?,
    private val extraProps: JSONObject?,
    private val interactive: Boolean,
    private val hasTransitionFlag: Boolean,
    private val isLast: Boolean
) {
    /**
     * Everything runs inside one try block. A failure in buildWidgets therefore leaves the item
     * unattached, with the exception logged under "Listitem Ui ".
     */
    fun build(){
        try {
            // The current clickListenerRef.element is passed here by value. Assigning a new
            // listener to the Ref afterwards does not change what this view received.
            val containerView = ContainerView2(
                context,
                component.props,
                container,
                clickListenerRef.element,
                interactive
            )
            // buildWidgets fills the inner linear container before the outer view is attached.
            builder.buildWidgets(
                interactive,
                hasTransitionFlag,
                extras,
                indexRef.element,
                itemId,
                styleProps,
                contentProps,
                component.widgets,
                widgetProps,
                onRemove,
                context,
                containerView.linearContainer,
                extraProps,
                onSelectCallback,
                onShowCallback,
                onHideCallback,
                onClickCallback,
                onLoadCallback,
                onErrorCallback,
                onTrackCallback,
                listIndex,
                isLast,
                viewType
            )

            val view = containerView
            container.addView(view)
            container.requestLayout()
            // indexRef.element is read again here, so the log shows the value after buildWidgets
            // returned. That can differ from the index passed in if the Ref was reassigned
            // meanwhile.
            Logger.log("Adding to LB", "index: " + indexRef.element)
            // The animation is set after addView, using the component's transition measured
            // against container, the same way the other builders do.
            if (component.props.hasTransition) {
                val slideAnimation = builder.slideInAnimation(
                    component.props.transition,
                    container
                )
                view.setAnimation(slideAnimation)
            }

            // Skipped when any step above throws; the exception is logged and markRendered
            // is not called for this id.
            builder.markRendered(component.id)
        } catch (e: java.lang.Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Listitem Ui "), "KINESYS")
        }
    }
}
