/*
 * Renders one text component as a StyledEditText. Its props are applied with the container, the
 * view is logged and tagged as "nudge_" plus the component id, added to the container, given an
 * optional slide-in animation and marked rendered through the builder. Exceptions are caught and
 * logged under KINESYS.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.StyledEditText
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.utility.Logger

import org.json.JSONObject

class TextComponentRenderer(
    private val context: Context,
    private val textComponent: TextComponent,
    private val container: ViewGroup,
    private val builder: KinesysUiBuilder,
    private val data: JSONObject?,
    private val listener: View.OnClickListener?
) {

    fun render() {
        try {
            val textView = StyledEditText(context)
            textView.applyProperties(textComponent.props, container)
            Logger.log("Interaction","nudge_"+textComponent.id)
            textView.tag="nudge_"+textComponent.id
            // The click listener is attached only when action data is present.
            if (data != null) textView.setOnClickListener(listener)
            container.addView(textView)
            // The animation is built only when props report a transition, and only after the view
            // is in the container.
            if (textComponent.props.hasTransition) {
                textView.setAnimation(
                    builder.slideInAnimation(
                        textComponent.props.transition,
                        container
                    )
                )
            }
            // If an earlier step throws after addView, the view stays in the container but this
            // mark is skipped.
            builder.markRendered(textComponent.id)
            Logger.log("JDO REV TEXT ","Rendered "+textComponent.id)
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Text Ui ")
                ,"KINESYS"
            )
        }
    }

}
