/*
 * Holds optional padding for each side of a survey element and renders it as text, listing the
 * sides alphabetically.
 */
package com.zenmevan.nudgecorev2.experiences.survey.model

import com.zenmevan.nudgecorev2.core.StringBuilderUtils

data class Padding(
    val bottom: Int?,
    val left: Int?,
    val right: Int?,
    val top: Int?
) {
    override fun toString(): String {
        // The field order matches the constructor: bottom, left, right, top.
        return StringBuilderUtils.createBuilder("Padding(bottom=").append(bottom).append(", left=").append(left).append(", right=").append(right).append(", top=").append(top).append(')').toString()
    }
}
