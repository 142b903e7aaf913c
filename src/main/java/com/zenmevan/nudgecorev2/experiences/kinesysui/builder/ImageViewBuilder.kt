package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ImageComponentLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.VideoComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import kotlin.jvm.internal.Ref

/**
 * Adds either an image view or a video view to container, chosen by the "type" entry in propsRef.
 */
class ImageViewBuilder(
   private val propsRef: Ref.ObjectRef<HashMap<String, Any?>>,
   private val context: Context,
   private val imageComponent: ImageComponent,
   private val container: ViewGroup,
   private val clickListenerRef: Ref.ObjectRef<View.OnClickListener?>,
   private val layoutManager: KinesysUiBuilder
) {

    fun build(){

        try {
            val view : View
            // Only a boxed Int equal to 1 selects video. A missing key, null, or a Long or Double
            // 1 builds an image.
            if (propsRef.element["type"] != 1) {
                Log.d("Image", "Image added")

                val component = ImageComponentLayout(
                    context,
                    imageComponent,
                    container,
                    clickListenerRef.element
                )
                view = component.buildLayout()

                if (imageComponent.props.hasTransition) {
                    val slideAnimation = layoutManager.createSlideAnimation(imageComponent.props.transition, container)
                    view.setAnimation(slideAnimation)
                }
            } else {
                Log.d("Image" , "Video added")
                view = VideoComponent(
                    context,
                    imageComponent,
                    container,
                    propsRef.element["thumbnail"] as String,
                    clickListenerRef.element
                ).createLayout()
                if (imageComponent.props.hasTransition) {
                    val slideAnimation = layoutManager.createSlideAnimation(imageComponent.props.transition, container)
                    view.setAnimation(slideAnimation)
                }
            }

            container.addView(view)
            container.requestLayout()
            // Called only after addView has succeeded for either branch.
            layoutManager.removeAndMaybeFinish(imageComponent.id)
        } catch (e: java.lang.Exception) {
           ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Image Ui "), "KINESYS")
        }
    }

}
