/*
 * Creates a single countdown timer view from the timer's props. It can also give the view a click
 * listener and a slide-in animation, and then attaches it to container. After that it reports the
 * timer's id to the shared KinesysUiBuilder as rendered. Any exception is logged instead of
 * thrown.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.CountdownTimerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.CountdownTimer
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONObject

/**
 * Builds one CountdownTimerView into container, then tells builder that timer.id is done.
 */
class CountdownViewBuilder(private val context: Context, private val timer: CountdownTimer, private val builder: KinesysUiBuilder, private val container: ViewGroup, private val clickData: JSONObject?, private val clickListener: View.OnClickListener?) {

    fun build() {
        try {
            var countdownTimerView : CountdownTimerView

            Logger.log("CTIMMER", "3")
            countdownTimerView = CountdownTimerView(context)
            // The listener is passed only when clickData is non-null. With clickData null the view
            // gets null even if clickListener is set, and with clickData set it gets
            // clickListener, which may itself be null.
            if (clickData == null) {
                countdownTimerView.configure(timer.props, container,null)
            } else {
                countdownTimerView.configure(timer.props, container, clickListener)

            }

            if (timer.props.hasTransition) {
                val slideAnimation = builder.slideInAnimation(timer.props.transition, container)
                countdownTimerView.setAnimation(slideAnimation)
            }

            container.addView(countdownTimerView)
            container.requestLayout()
            // This line is reached only if every step above succeeded. Any exception skips it, so
            // a failed timer's id is never marked rendered.
            builder.markRendered(timer.id)
        } catch (e: java.lang.Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("CountdownTimer Ui "), "KINESYS")
        }
    }


}
