/*
 * A FrameLayout that treats its tag as a task id and asks a fresh AppComponentManager to load that
 * task's UI into itself, once after inflation and again on every setTag call.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.zenmevan.nudgecorev2.utility.Logger

class NudgeAppComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    override fun addView(child: View?) {
        super.addView(child)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // A null tag becomes an empty string, which is still passed on to the manager.
        val taskId = tag?.toString()?:""
        Logger.log("App Component Tag",taskId)
        val manager = AppComponentManager()
        manager.loadSelfUI(taskId,this)
    }

    override fun setTag(tag: Any?) {
        super.setTag(tag)
        val taskId = tag?.toString()?:""
        Logger.log("App Component Tag",taskId)
        val manager = AppComponentManager()
        manager.loadSelfUI(taskId,this)

    }
}
