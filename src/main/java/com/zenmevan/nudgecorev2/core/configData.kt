package com.zenmevan.nudgecorev2.core

import android.graphics.Typeface

/**
 * The settings of the last NudgeCore.initialize call. capturingLifecycle turns true once a
 * NudgeLifecycleCapture exists.
 */
internal object configData {
    var _apiKey: String = ""
    var _debugMode: Boolean = false
    var _typeface: HashMap<String, Typeface>? = null
    var _themeColors: HashMap<String, String>? = null
    var _platform: String = ""
    var capturingLifecycle: Boolean = false
}
