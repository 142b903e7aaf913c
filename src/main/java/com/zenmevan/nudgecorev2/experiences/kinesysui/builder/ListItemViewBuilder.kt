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
 * Builds a ContainerView2 for one list item, has layoutManager fill its linear container with the
 * step's widgets, then adds it to container.
 */
class ListItemViewBuilder(
    private val viewType: Int,
    private val context: Context,
    private val container: ViewGroup,
    private val layoutManager: KinesysUiBuilder,
    private val component: ContainerComponent,
    private val itemId: Int?,
    private val listIndex: Int?,
    private val extras: HashMap<String, String>,
    private val onRemove: (() -> Unit),
    private val onSelectCallback: ((nudgeId: String, slotId: String, userId: String, itemId: Int?, isHost: Boolean) -> Unit),
    private val onShowCallback: ((nudgeId: String, slotId: String, userId: String, itemId: Int?, isHost: Boolean) -> Unit),
    private val onHideCallback: ((nudgeId: String, slotId: String, userId: String, itemId: Int?, isHost: Boolean) -> Unit),
    private val onClickCallback: ((nudgeId: String, slotId: String, userId: String, itemId: Int?, isHost: Boolean) -> Unit),
    private val onLoadCallback: ((nudgeId: String, slotId: String, userId: String, itemId: Int?, isHost: Boolean) -> Unit),
    private val onErrorCallback: ((nudgeId: String, slotId: String, userId: String, itemId: Int?, isHost: Boolean) -> Unit),
    private val onTrackCallback: ((nudgeId: String, slotId: String, userId: String, hasUserResponse: Boolean, itemId: Int?, isHost: Boolean) -> Unit),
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
    fun build(){
        try {
            // The Ref holders are read now, so this view gets the listener and index set at build
            // time. Later reassignments of the refs do not reach it.
            val containerView = ContainerView2(
                context,
                component.props,
                container,
                clickListenerRef.element,
                interactive
            )
            // showStep fills the inner linear container before the outer view is attached. The
            // unnamed arguments are positional, so their order must match showStep's parameter
            // order.
            layoutManager.showStep(
                defaultTap = interactive,
                hasTransition = hasTransitionFlag,
                extras,
                viewIndex = indexRef.element,
                itemId = itemId,
                styleProps,
                contentProps = contentProps,
                component.widgets,
                widgetProps,
                onRemove,
                context,
                stepView = containerView.linearContainer,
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
            Logger.log("Adding to LB", "index: " + indexRef.element)
            // The animation is set only after the view has been added to the container.
            if (component.props.hasTransition) {
                val slideAnimation = layoutManager.createSlideAnimation(
                    component.props.transition,
                    container
                )
                view.setAnimation(slideAnimation)
            }

            // Skipped when any step above throws; the exception is logged and removeAndMaybeFinish
            // is not called for this id.
            layoutManager.removeAndMaybeFinish(component.id)
        } catch (e: java.lang.Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Listitem Ui "), "KINESYS")
        }
    }
}
