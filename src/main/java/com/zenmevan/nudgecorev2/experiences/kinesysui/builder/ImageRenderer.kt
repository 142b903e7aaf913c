/*
 * Renders an ImageComponent by building its layout through ImageComponentLayout and adding it to
 * the container, with an optional slide-in animation. It then marks the id as rendered on the
 * builder. The click listener comes from a Ref box read at render time. Exceptions from
 * construction, layout building or attaching are all caught and logged under the KINESYS tag.
 */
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

class ImageRenderer(
    private val context: Context,
    private val imageComponent: ImageComponent,
    private val container: ViewGroup,
    private val listenerRef: Ref.ObjectRef<View.OnClickListener>,
    private val builder: KinesysUiBuilder,
) {
    fun render() {
        try {
            val listener = listenerRef.element
            val imageLayout = ImageComponentLayout(context, imageComponent, container, listener)

            addImageLayoutToContainer(
                imageLayout,
                container,
                builder,
                imageComponent.id
            )
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Copy Ui "), "KINESYS")
        }
    }

    /**
     * render passes in the same container and builder held as fields. Because buildLayout is
     * called here, anything it throws is still caught by render's try block.
     */
    private fun addImageLayoutToContainer(
        imageLayout: ImageComponentLayout,
        container: ViewGroup,
        builder: KinesysUiBuilder,
        id: String
    ) {
        val imageL = imageLayout.buildLayout()
        val props = imageComponent.props

        if (props.hasTransition) {
            val animation = builder.slideInAnimation(props.transition, container)
            // The animation is assigned before the view is added to the container.
            imageL.animation = animation
        }

        Logger.log("imagealignment", props.verAlignment)
        container.addView(imageL)
        container.requestLayout()

        // This is reached only after addView. On failure the id stays unmarked.
        builder.markRendered(id)
    }
}
