package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.StepperComponentView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Builds a stepper view, fills its inner container with the child widgets through the builder,
 * then attaches the stepper.
 */
class ContainerRenderJob(
    private val context: Context,
    private val component: ContainerComponent,
    private val jsonObject: JsonObject,
    private val containerComponent: ContainerComponent,
    private val container: ViewGroup,
    private val indexRef: Ref.IntRef,
    private val idRef: Ref.ObjectRef<Int?>,
    private val totalCountRef: Int?,
    private val eventHandler: (String, String, String, Int, Boolean) -> Unit,
    private val enabled: Boolean,
    private val builder: KinesysUiBuilder,
    private val visible: Boolean,
    private val map: HashMap<String, String>,
    private val dataJson: JSONObject?,
    private val finalJsonObjData: JSONObject?,
    private val configJson: JSONObject?,
    private val onComplete: () -> Unit,
    private val metaJson: JSONObject?,
    private val clickHandler: (String, String, String, Int, Boolean) -> Unit,
    private val closeHandler: (String, String, String, Int, Boolean) -> Unit,
    private val navigationHandler: (String, String, String, Int, Boolean) -> Unit,
    private val submitHandler: (String, String, String, Int, Boolean) -> Unit,
    private val shareHandler: (String, String, String, Int, Boolean) -> Unit,
    private val toggleHandler: (String, String, String, Boolean, Int, Boolean) -> Unit,
    private val parentStepId: Int?,
    private val isNested: Boolean,
    private val depth: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // indexRef and idRef are read when the job runs, not when it is created, so later
            // updates to them are seen here.
            val stepper = StepperComponentView(context, component.props, jsonObject, containerComponent, container,
                indexRef.element, idRef.element, totalCountRef, eventHandler, enabled)

            // Children go into stepper.linearContainer before the stepper itself is added to the
            // container.
            builder.showStep(enabled, visible, map, idRef.element, totalCountRef, dataJson, finalJsonObjData,
                containerComponent.widgets, configJson, onComplete, context, stepper.linearContainer, metaJson,
                clickHandler, closeHandler, navigationHandler, eventHandler, submitHandler, shareHandler,
                toggleHandler, parentStepId, isNested, depth)

            container.addView(stepper)
            container.requestLayout()
            // Completion is reported under containerComponent.id, not component.id, and only if
            // nothing above threw.
            builder.removeAndMaybeFinish(containerComponent.id)
        } catch (e: Exception) {
            // Exceptions are logged and swallowed; the id is then left unreported.
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Step Ui "), "KINESYS")
        }
    }
}
