/*
 * Holds optional integer spacing for the bottom, left, right and top edges; each may be null.
 */
package com.zenmevan.nudgecorev2.experiences.survey.model

data class Margin(
    val bottom: Int?,
    val left: Int?,
    val right: Int?,
    val top: Int?
)
