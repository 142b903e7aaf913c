/*
 * Renders a scrollable ContainerComponent by constructing a ContainerView from the component's
 * props and widgets and attaching it to the given container. Unlike ContainerRenderer2, it never
 * calls buildWidgets itself. The widgets, the builder's jsonMap and configJson, the depth and all
 * seven action callbacks are handed to ContainerView instead. The listener and index are read from
 * their Ref boxes at render time. After the view is attached, an optional slide-in animation is
 * applied and the id is marked rendered. Any exception is logged under the KINESYS tag.
 */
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
 * Holds only what ContainerView needs. The click callbacks are passed through and never invoked
 * here.
 */
class ScrollContainerRenderer2(
    private val context: Context,
    private val component: ContainerComponent,
    private val container: ViewGroup,
    private val listenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val showProgressBar: Boolean,
    private val indexRef: Ref.ObjectRef<Int?>,
    private val autoLoad: Boolean,
    private val builder: KinesysUiBuilder,
    private val depth: Int,
    private val onActionClickFirst: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickSecond: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickThird: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickFourth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickFifth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickSixth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onComplexActionClick: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit
    ) {


    fun render() {
        try {
            // The builder's widget map (jsonMap) and root JSON (configJson) are passed to the view
            // instead of being taken as constructor arguments.
            val containerView = ContainerView(
                context,
                component.props,
                container,
                listenerRef.element,
                showProgressBar,
                component.widgets,
                indexRef.element,
                autoLoad,
                builder.jsonMap,
                depth,
                onActionClickFirst,
                onActionClickSecond,
                onActionClickThird,
                onActionClickFourth,
                onActionClickFifth,
                onActionClickSixth,
                onComplexActionClick,
                builder.configJson
            )
            // The view is attached before its animation is set.
            container.addView(containerView)
            container.requestLayout()

            // The log records the id as rendered before markRendered runs.
            Logger.log("UI", "Rendered ${component.id}")
            if (component.props.hasTransition) {
                val animation = builder.slideInAnimation(component.props.transition, container)
                containerView.setAnimation(animation)
            }
            // markRendered runs last and is skipped if anything above threw.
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
