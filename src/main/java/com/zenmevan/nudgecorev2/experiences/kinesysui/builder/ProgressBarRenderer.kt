/*
 * Renders one progress bar for a container component. The builder binds a new ProgressBarView into
 * the container, then the component's curCount template is rendered against the label, current
 * progress, items, props and extras, and the result sets the bar's progress. The component id is
 * marked rendered only when no exception occurs; any exception is logged under KINESYS instead.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.ViewGroup

import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ProgressBarView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

class ProgressBarRenderer(
    private val context: Context,
    private val containerComponent: ContainerComponent,
    private val builder: KinesysUiBuilder,
    private val container: ViewGroup,
    private val label: String,
    private val progress: Ref.ObjectRef<Int?>,
    private val items: JSONArray?,
    private val props: JSONObject?,
    private val extras: JSONObject?,
) {

    fun render() {
        try {
            val progressBar = ProgressBarView(context)
            builder.bindProgressBar(container,containerComponent.props,progressBar)
            val tokens = TemplateProcessor.parseTemplateTokens(containerComponent.props.curCount)
            val rendered = TemplateProcessor.renderTemplateDetailed(
                label, containerComponent.props.curCount, progress.element,
                items, props, extras
            )
            val textValue = rendered.first
            val objectName = rendered.second
            // Text that is null or not a plain integer gives 0, so "45" yields 45 but "45%" yields
            // 0.
            progressBar.currentProgress = textValue?.toIntOrNull() ?: 0
            builder.markRendered(containerComponent.id)
        } catch (e: Exception) {
           ExceptionLogger.logException(e,
               StringBuilderUtils.createBuilder("Progress Bar "),
               "KINESYS")
        }
    }
}
