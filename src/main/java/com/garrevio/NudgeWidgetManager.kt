/*
 * Registers NudgeWidget with React Native as NudgeRNWidget and builds each instance around a new
 * NudgeAppComponent.
 */
package com.garrevio

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent

class NudgeWidgetManager : SimpleViewManager<NudgeWidget>() {
    companion object {
        const val REACT_CLASS = "NudgeRNWidget"
    }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): NudgeWidget {
        return NudgeWidget(reactContext).apply {
            val appComponent = NudgeAppComponent(reactContext)
            setContentView(appComponent)
        }
    }

    @ReactProp(name = "label")
    fun setLabel(view: NudgeWidget, label: String) {
        // The label becomes the tag of child 0, which is the app component added in
        // createViewInstance; with no child, the ?. call skips the assignment.
        view.getChildAt(0)?.tag = label
    }
}
