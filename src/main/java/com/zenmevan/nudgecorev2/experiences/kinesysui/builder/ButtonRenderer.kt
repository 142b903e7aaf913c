/*
 * Renders a TextComponent as a PropertyTextView, tags it by component id and appends it to the
 * container. Click handling is wired only when data JSON is present. An optional slide-in
 * animation comes from the builder, and the builder records the id as rendered once the view is
 * attached. Any exception is logged under the KINESYS tag instead of being thrown.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.PropertyTextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextComponent
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONObject

class ButtonRenderer(
    private val context: Context,
    private val listener: View.OnClickListener?,
    private val container: ViewGroup,
    private val builder : KinesysUiBuilder,
    private val textComponent: TextComponent,
    private val dataJson: JSONObject?
) {
    fun render(){
        try {
            val text = PropertyTextView(context)
            // Without data JSON the view gets a null listener, so this renderer attaches no click
            // handler even if one was supplied.
            if (dataJson == null){
                text.applyProperties(textComponent.props, container, null)

            }
            else text.applyProperties(textComponent.props, container, listener)
            // The tag is the prefix plus the id, for example id "cta1" gives the tag "nudge_cta1".
            text.tag = "nudge_" + textComponent.id
            Logger.log("Button", "Button added")
            if (textComponent.props.hasTransition) {
                val animation = builder.slideInAnimation(
                    textComponent.props.transition,
                    container
                )
                text.setAnimation(animation)
            }
            container.addView(text)
            container.requestLayout()
            // This runs only after addView succeeds. If an earlier step throws, the id stays
            // unmarked.
            builder.markRendered(textComponent.id)
        }
        catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Button Ui "), "KINESYS")
        }

    }
}
