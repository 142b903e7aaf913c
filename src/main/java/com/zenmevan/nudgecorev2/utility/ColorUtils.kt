package com.zenmevan.nudgecorev2.utility

import android.graphics.Color

object ColorUtils {
    /**
     * Color.parseColor of color, or black when color is null or not a color.
     */
    fun parseColorOrDefault(color: String?): Int {
        return try {
            Color.parseColor(color)
        } catch (e: Exception) {
            Color.BLACK
        }
    }
}
