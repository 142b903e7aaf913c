package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ContainerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref

/**
 * Builds a ContainerView from the component and its child widgets and adds it to the given
 * container.
 */
class ScrollContainerRenderer2(
    private val context: Context,
    private val component: ContainerComponent,
    private val container: ViewGroup,
    private val listenerRef: Ref.ObjectRef<View.OnClickListener>,
    private val showProgressBar: Boolean,
    private val indexRef: Ref.ObjectRef<Int>,
    private val autoLoad: Boolean,
    private val builder: KinesysUiBuilder,
    private val depth: Int,
    private val onActionClickFirst: (String, String, String, Int, Boolean) -> Unit,
    private val onActionClickSecond: (String, String, String, Int, Boolean) -> Unit,
    private val onActionClickThird: (String, String, String, Int, Boolean) -> Unit,
    private val onActionClickFourth: (String, String, String, Int, Boolean) -> Unit,
    private val onActionClickFifth: (String, String, String, Int, Boolean) -> Unit,
    private val onActionClickSixth: (String, String, String, Int, Boolean) -> Unit,
    private val onComplexActionClick: (String, String, String, Boolean, Int, Boolean) -> Unit
    ) {


    /**
     * The listener and index are read from their refs here, so values set after construction but
     * before render are the ones used.
     */
    fun render() {
        try {
            // The builder's stepperData and styleJson are passed to the view instead of being
            // taken as constructor arguments.
            val containerView = ContainerView(
                context = context,
                props = component.props,
                relativeLayout = container,
                listener = listenerRef.element,
                showProgressBar = showProgressBar,
                widgets = component.widgets,
                i = indexRef.element,
                autoLoad = autoLoad,
                stepperData = builder.stepperData,
                onActionClickFirst = onActionClickFirst,
                onActionClickSecond = onActionClickSecond,
                onActionClickThird = onActionClickThird,
                onActionClickFourth = onActionClickFourth,
                onActionClickFifth = onActionClickFifth,
                onActionClickSixth = onActionClickSixth,
                onComplexActionClick = onComplexActionClick,
                styleJson = builder.styleJson,
                depth = depth
            )
            container.addView(containerView)
            container.requestLayout()

            Logger.log("UI", "Rendered ${component.id}")
            // The animation is attached after the view has been added to the container.
            if (component.props.hasTransition) {
                val animation = builder.slideInAnimation(component.props.transition, container)
                containerView.setAnimation(animation)
            }
            // Skipped when construction or adding the view throws. The exception is logged and not
            // rethrown.
            builder.markRendered(component.id)
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("ScrollContainer Ui "),
                "KINESYS"
            )
        }
    }
}
