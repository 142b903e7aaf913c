/*
 * Builds a ContainerView2 for a ContainerComponent, fills its inner linear container with the
 * component's child widgets through the builder, then attaches it to the parent layout. All data,
 * style, paging and click-callback arguments pass unchanged to buildWidgets along with depth, so
 * child containers are built through the same builder path. The listener and index are held in Ref
 * boxes and read only when render runs, so they reflect any value stored after construction.
 * Failures are logged under the KINESYS tag and leave the id unmarked.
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
 * The five-argument and six-argument callbacks are never called here. They are only forwarded to
 * the builder for the child widgets.
 */
class ContainerRenderer2(
    private val depth : Int,
    private val context: Context,
    private val layout: ViewGroup,
    private val builder: KinesysUiBuilder,
    private val component: ContainerComponent,
    private val totalSize: Int?,
    private val batchSize: Int?,
    private val params: HashMap<String, String>,
    private val onLoaded: () -> Unit,
    private val onActionClickFirst: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickSecond: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickThird: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickFourth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickFifth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickSixth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onComplexActionClick: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val listenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val indexRef: Ref.ObjectRef<Int?>,
    private val dataJson: JSONObject?,
    private val extraJson: JSONObject?,
    private val childJson: JSONObject?,
    private val styleJson: JSONObject?,
    private val showProgress: Boolean,
    private val autoLoad: Boolean,
    private val isInitial: Boolean,
) {
    fun render() {
        try {
            Logger.log("CONTAINER ID", component.id)

            // listenerRef.element is read at this moment and may be null.
            val containerLayout = ContainerView2(
                context,
                component.props,
                layout,
                listenerRef.element,
                showProgress
            )

            containerLayout.tag = "nudge_" + component.id

            // The children go into containerLayout.linearContainer before the container is added
            // to layout, so the filled subtree is attached with a single addView. indexRef.element
            // is read now, so it may be null.
            builder.buildWidgets(showProgress,
                autoLoad,
                params,
                indexRef.element,
                totalSize,
                dataJson,
                extraJson,
                component.widgets,
                childJson,
                onLoaded,
                context,
                containerLayout.linearContainer,
                styleJson,
                onActionClickFirst,
                onActionClickSecond,
                onActionClickThird,
                onActionClickFourth,
                onActionClickFifth,
                onActionClickSixth,
                onComplexActionClick,
                batchSize,
                isInitial,
                depth
            )


            layout.addView(containerLayout)
            layout.requestLayout()

            // The animation is set after the view is already attached, which is the reverse of the
            // order in ButtonRenderer.
            if (component.props.hasTransition) {
                val animation = builder.slideInAnimation(component.props.transition, layout)
                containerLayout.setAnimation(animation)
            }

            // This is reached only if building the widgets and attaching the view did not throw.
            builder.markRendered(component.id)
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Container Ui "),
                "KINESYS"
            )
        }
    }
}
