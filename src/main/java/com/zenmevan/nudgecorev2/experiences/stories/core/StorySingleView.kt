/*
 * Turns CSS-like color strings into drawables and color ints: a solid rgba color, a
 * linear-gradient with an angle in degrees, or a circle radial-gradient. createLayerDrawableRect
 * picks the parser from the string's prefix and stacks the result under a transparent rounded
 * layer. The gradient parsers pull each rgb or rgba color out of the text, and the linear one maps
 * its angle to one of eight GradientDrawable orientations through getGradientOrientation. Input
 * the regexes do not match falls back to black-and-white gradients or to a transparent color.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.core.content.ContextCompat
import com.zenmevan.nudgecorev2.utility.Logger

/**
 * Holds no state; every method works only from its arguments.
 */
class StorySingleView {


     /**
      * Layer 0 holds the parsed color or gradient, and layer 1 is a transparent rectangle with the
      * same corner radius, inset 2 px on every side. The prefix checks are case-sensitive and only
      * cover "rgba", "linear-gradient" and "radial-gradient", so a string such as "rgb(...)" or a
      * hex color leaves layer 0 without any color.
      */
     fun createLayerDrawableRect(
        context: Context,
        gradientString: String,
        _cornerRadius: Float
    ): LayerDrawable {
        val backgroundProgress =
            ContextCompat.getColor(context, android.R.color.transparent) // Transparent background
        val gradientDrawable = GradientDrawable()
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        gradientDrawable.cornerRadius = _cornerRadius
        Logger.log("gradientString:", " $gradientString")
        // Check if the color is in rgba format
        if (gradientString.startsWith("rgba")) {
            gradientDrawable.setColor(parseRgbaToColor(gradientString))
        } else if (gradientString.startsWith("linear-gradient")) {
            val (colors, orientation) = parseLinearGradient(gradientString)
            gradientDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT
            gradientDrawable.colors = colors
            gradientDrawable.orientation = orientation
        } else if (gradientString.startsWith("radial-gradient")) {
            val colors = parseRadialGradient(gradientString)
            gradientDrawable.gradientType = GradientDrawable.RADIAL_GRADIENT
            gradientDrawable.colors = colors
            // Radial gradients use a fixed 500 px radius whatever the drawable's size.
            gradientDrawable.gradientRadius = 500f
        }

        val progressDrawable = GradientDrawable()
        progressDrawable.shape = GradientDrawable.RECTANGLE
        progressDrawable.setColor(backgroundProgress)
        progressDrawable.cornerRadius = _cornerRadius

        // Combine both drawables into a single LayerDrawable, the second one inset by 2px
        val layerDrawable = LayerDrawable(arrayOf(gradientDrawable, progressDrawable))
        layerDrawable.setLayerInset(1, 2, 2, 2, 2)

        return layerDrawable
    }

    /**
     * Shifts the angle by 180 and sorts the result into 45-degree ranges. Example: 90 becomes 270
     * and gives LEFT_RIGHT, 0 becomes 180 and gives BOTTOM_TOP, and 180 becomes 0 and gives
     * TOP_BOTTOM. Kotlin's % keeps the sign, so an input below -180 gives a negative value that no
     * range holds, and it lands in TL_BR like 315 to 359.
     */
    fun getGradientOrientation(angle: Int): GradientDrawable.Orientation {
        val normalizedAngle = (angle + 180) % 360
        return when {
            normalizedAngle in 0..44 -> GradientDrawable.Orientation.TOP_BOTTOM     // To bottom
            normalizedAngle in 45..89 -> GradientDrawable.Orientation.TR_BL         // To bottom left
            normalizedAngle in 90..134 -> GradientDrawable.Orientation.RIGHT_LEFT   // To left
            normalizedAngle in 135..179 -> GradientDrawable.Orientation.BR_TL       // To top left
            normalizedAngle in 180..224 -> GradientDrawable.Orientation.BOTTOM_TOP  // To top
            normalizedAngle in 225..269 -> GradientDrawable.Orientation.BL_TR       // To top right
            normalizedAngle in 270..314 -> GradientDrawable.Orientation.LEFT_RIGHT  // To right
            else -> GradientDrawable.Orientation.TL_BR                                // To bottom right
        }
    }

    // Helper function to parse linear-gradient
    fun parseLinearGradient(gradient: String): Pair<IntArray, GradientDrawable.Orientation> {
        // The angle must be a whole number followed by "deg,". Anything else, including a gradient
        // given with a direction word instead of an angle, returns black to white from left to
        // right.
        val regex = """linear-gradient\((\d+)deg,\s*(.+)\)""".toRegex(RegexOption.IGNORE_CASE)
        val matchResult = regex.find(gradient) ?: return Pair(
            intArrayOf(Color.BLACK, Color.WHITE),
            GradientDrawable.Orientation.LEFT_RIGHT
        )
        // colorString keeps everything after the first comma up to the last closing parenthesis,
        // because the greedy group runs to the final ")". The color regex below picks each rgb or
        // rgba value out of it and skips colors in other notations such as hex.
        val (angle, colorString) = matchResult.destructured

        // Extract colors
        val colors = """rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)""".toRegex(RegexOption.IGNORE_CASE)
            .findAll(colorString)
            .map { colorMatch ->
                val (r, g, b, a) = colorMatch.destructured
                // A missing alpha counts as 1, so no alpha gives 255, while alpha 0.5 gives 127
                // after truncating 127.5.
                Color.argb(((a.toFloatOrNull() ?: 1f) * 255).toInt(), r.toInt(), g.toInt(), b.toInt())
            }.toList().toIntArray()

        // Determine the orientation based on the angle
        val orientation = getGradientOrientation(angle.toInt())
        return Pair(colors, orientation)
    }

    // Helper function to parse radial-gradient
    fun parseRadialGradient(gradient: String): IntArray {
        // Only the "circle" shape is matched; other shapes or text without a match return black
        // then white.
        val regex = """radial-gradient\(circle,\s*(.+)\)""".toRegex(RegexOption.IGNORE_CASE)
        val matchResult = regex.find(gradient) ?: return intArrayOf(Color.BLACK, Color.WHITE)
        val colorString = matchResult.groupValues[1]

        // Colors are extracted as in parseLinearGradient, then reversed: "circle, rgb(255,0,0),
        // rgb(0,0,255)" yields blue first, then red.
        return """rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)""".toRegex(RegexOption.IGNORE_CASE)
            .findAll(colorString)
            .map { colorMatch ->
                val (r, g, b, a) = colorMatch.destructured
                Color.argb(((a.toFloatOrNull() ?: 1f) * 255).toInt(), r.toInt(), g.toInt(), b.toInt())
            }.toList().reversed().toIntArray()
    }

    fun parseRgbaToColor(rgba: String): Int {
        Logger.log("gradientString:", "color$rgba")
        // Unlike the gradient parsers, this regex is case-sensitive, and with no match the result
        // is fully transparent. Example: "rgba(255, 0, 0, 0.5)" gives red 255 with alpha 127.
        val rgbaRegex = """rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)""".toRegex()
        val matchResult = rgbaRegex.find(rgba) ?: return Color.TRANSPARENT
        val (r, g, b, a) = matchResult.destructured
        return Color.argb(((a.toFloatOrNull() ?: 1f) * 255).toInt(), r.toInt(), g.toInt(), b.toInt())
    }

}
