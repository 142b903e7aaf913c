/*
 * Exposes NudgeStoryWidget to React Native under the name NudgeRNStoryWidget and maps JS props
 * onto the story tray inside it. createViewInstance places a NudgeStoryTray as the widget's first
 * child. Each prop setter then reaches that tray through getChildAt(0), so the setters depend on
 * that child order.
 */
package com.garrevio

import android.util.Log

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray

class NudgeStoryWidgetManager : SimpleViewManager<NudgeStoryWidget>() {
    companion object {
        const val REACT_CLASS = "NudgeRNStoryWidget"
    }

    /**
     * JS uses the returned name to look up this native component.
     */
    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): NudgeStoryWidget {
        return NudgeStoryWidget(reactContext).apply {
            // Heading and subheading colors start at these values; the color props below set them.
            val tray = NudgeStoryTray(
                context = reactContext,
                headingLColor = "#000000",
                headingDColor = "#FFFFFF",
                subheadingLColor = "#000000",
                subheadingDColor = "#FFFFFF"
            )
            // setContentView both records the tray and adds it, which makes it child 0 for the
            // setters below.
            setContentView(tray)
        }
    }

    /**
     * This manager method takes two arguments, so the one-argument setTag inside apply is called
     * on the tray, not on the manager.
     */
    @ReactProp(name = "label")
    fun setTag(view: NudgeStoryWidget, tag: String) {
        (view.getChildAt(0) as? NudgeStoryTray)?.apply {
            setTag(tag)
        }
    }

    /**
     * If child 0 is not a NudgeStoryTray, the cast gives null and nothing is set, but the log
     * still prints the color.
     */
    @ReactProp(name = "headingLightModeColor")
    fun setHeadingLightModeColor(view: NudgeStoryWidget, color: String) {
        (view.getChildAt(0) as? NudgeStoryTray)?.apply {
            headingLColor = color
        }
        Log.d("NudgeStoryWidgetManager", "Setting headingLightModeColor: $color")
    }

    @ReactProp(name = "headingDarkModeColor")
    fun setHeadingDarkModeColor(view: NudgeStoryWidget, color: String) {
        (view.getChildAt(0) as? NudgeStoryTray)?.apply {
            headingDColor = color
        }
        Log.d("NudgeStoryWidgetManager", "Setting headingDarkModeColor: $color")
    }

    @ReactProp(name = "subheadingLightModeColor")
    fun setSubheadingLightModeColor(view: NudgeStoryWidget, color: String) {
        (view.getChildAt(0) as? NudgeStoryTray)?.apply {
            subheadingLColor = color
        }
        Log.d("NudgeStoryWidgetManager", "Setting subheadingLightModeColor: $color")
    }

    @ReactProp(name = "subheadingDarkModeColor")
    fun setSubheadingDarkModeColor(view: NudgeStoryWidget, color: String) {
        (view.getChildAt(0) as? NudgeStoryTray)?.apply {
            subheadingDColor = color
        }
        Log.d("NudgeStoryWidgetManager", "Setting subheadingDarkModeColor: $color")
    }
}
