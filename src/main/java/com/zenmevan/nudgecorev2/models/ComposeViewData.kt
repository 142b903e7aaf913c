/*
 * Mutable position and size of a view, kept as x, y, height and width floats, with its own
 * hashCode and toString.
 */
package com.zenmevan.nudgecorev2.models

import com.zenmevan.nudgecorev2.core.StringBuilderUtils

data class ComposeViewData(
    var x : Float,
    var y : Float,
    var height : Float,
    var width : Float
) {

    /**
     * Float.hashCode uses the float's bit pattern, so 0.0f and -0.0f hash differently, which
     * matches the data-class equals that also tells them apart.
     */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + height.hashCode()
        result = 31 * result + width.hashCode()
        return result
    }

    override fun toString(): String {
        return StringBuilderUtils.createBuilder("ComposeViewData(").apply {
            append("x=").append(x).append(", ")
            append("y=").append(y).append(", ")
            append("height=").append(height).append(", ")
            append("width=").append(width)
            append(")")
        }.toString()
    }
}
