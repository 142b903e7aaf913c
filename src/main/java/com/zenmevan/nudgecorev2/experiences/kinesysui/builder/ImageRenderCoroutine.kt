/*
 * Builds one image view from an ImageComponent, optionally gives it a slide-in animation from the
 * KinesysUiBuilder, adds it to the container and marks the component id as rendered. Any exception
 * thrown during these steps is logged under the "KINESYS" tag and swallowed, so the caller never
 * sees the failure, and a component that fails is not marked rendered.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ImageComponentBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import kotlin.jvm.internal.Ref

class ImageRenderCoroutine(
    private val context: Context,
    private val imageComponent: ImageComponent,
    private val container: ViewGroup,
    private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
    private val animations: KinesysUiBuilder
) {

    suspend fun render() {
        try {
            // The click listener is read from the ref once, at render time, so this image gets
            // whatever listener the ref held at that moment.
            val image = ImageComponentBuilder(
                context,
                imageComponent,
                container,
                clickListenerRef.element
            ).build()

            // Apply transition animations if needed
            if (imageComponent.props.hasTransition) {
                // The transition value from the component props selects the animation, and the
                // container is passed to slideInAnimation along with it.
                image.animation = this@ImageRenderCoroutine.animations.slideInAnimation(imageComponent.props.transition, container
                )
            }

            // Append the component to the hierarchy
            container.addView(image)
            container.requestLayout() // Request layout update

            // This is reached only if building and adding the view did not throw, because an
            // exception jumps straight to the catch.
            animations.markRendered(imageComponent.id)

        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Image Ui "),
                "KINESYS"
            )
        }

    }
}
