/*
 * Holds optional integer values for the bottom, left, right and top edges; each may be null.
 */
package com.zenmevan.nudgecorev2.experiences.survey.model

data class Border(
    val bottom: Int?,
    val left: Int?,
    val right: Int?,
    val top: Int?
)
