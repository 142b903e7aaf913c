package com.zenmevan.nudgecorev2.utility

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.WindowManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData

/**
 * Utility object for scaling UI dimensions based on screen size and session-based scaling factors.
 */
object ScaleUtils {

    /**
     * Scales a height value based on dynamic screen or design reference.
     */
    fun scaleHeight(value: Int, context: Context, isDuration: Boolean): Int {
        val resources = context.resources
        // isDuration picks the nudge-specific scale instead of the screen ratio stored by
        // updateScaleFactors. toInt truncates: 10 * 1.25 = 12.5 gives 12.
        val scaledValue = if (isDuration) {
            value * NudgeSessionData.nudgesheightScale
        } else {
            Log.d("NudgeScalling", "heightScale: ${NudgeSessionData.heightScale}")
            value * NudgeSessionData.heightScale
        }
        val density = resources.displayMetrics.density
        return (scaledValue ).toInt()
    }

    /**
     * Scales a width value based on dynamic screen or design reference.
     */
    fun scaleWidth(value: Int, context: Context, isDuration: Boolean): Int {
        val resources = context.resources
        // Same rule as scaleHeight, using the width scales: 100 * 1.5 gives 150.
        val scaledValue = if (isDuration) {
            value * NudgeSessionData.nudgeswidthScale
        } else {
            value * NudgeSessionData.widthScale
        }
        val density = resources.displayMetrics.density
        return (scaledValue ).toInt()
    }

    /**
     * Scales a font size value based on screen font scale preferences.
     */
    fun toScaledFontPixels(value: Int, context: Context): Int {
        val resources = context.resources
        val scaledValue = value * NudgeSessionData.heightScale
        val density = resources.displayMetrics.scaledDensity
        val fontScale = resources.configuration.fontScale
        val systemScaleFactor = minOf(fontScale, 1.5f)

        Logger.debug("system Scale Factor", density.toString())
        Logger.debug("system Scale Factor", fontScale.toString())
        // Worked example: value 16, heightScale 1.5, scaledDensity 3, fontScale 1.2 gives 24 / 3 *
        // 1.2 = 9.6, truncated to 9.
        return (scaledValue / density * systemScaleFactor).toInt()
    }

    /**
     * Updates global scaling factors based on the current display metrics.
     */
    fun updateScaleFactors(context: Context) {
        val displayMetrics = Resources.getSystem().displayMetrics // Use system resources for display metrics
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) // Get the WindowManager service
        val display = (windowManager as WindowManager).defaultDisplay // Get the default display using WindowManager
        // getMetrics overwrites the shared system DisplayMetrics object in place with the default
        // display's size.
        display.getMetrics(displayMetrics) // Get the metrics (screen width and height)

        val screenWidth = displayMetrics.widthPixels.toFloat()
        val screenHeight = displayMetrics.heightPixels.toFloat()

        Logger.debug("scale ratioD", "$screenWidth $screenHeight")

        // Use 720 and 1440 for scaling factors
        val scaleFactorWidth = screenWidth / 720f
        // A 1080x2400 screen gives widthScale 1.5 and heightScale about 1.667. scaleHeight and
        // scaleWidth read whatever this call last stored.
        val scaleFactorHeight = screenHeight / 1440f

        NudgeSessionData.heightScale = scaleFactorHeight
        NudgeSessionData.widthScale = scaleFactorWidth

    }

    /**
     * Converts dp to pixels.
     */
    fun dpToPx(context: Context, dp: Float): Float {
        // This ignores the session scales: 8dp at density 2.75 gives 22px.
        val density = context.resources.displayMetrics.density
        return dp * density
    }
}
