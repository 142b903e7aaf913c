/*
 * Holds optional text and layout settings for a description block, including nested margin and
 * padding; every field may be null.
 */
package com.zenmevan.nudgecorev2.experiences.survey.model

data class Description(
    val alignment: String?,
    val constHeight: Int?,
    val constWidth: Int?,
    val fontColor: String?,
    val fontSize: Int?,
    val height: String?,
    val lineHeight: Int?,
    val margin: Margin?,
    val padding: Padding?,
    val ff: String?,
    val fv: String?,
    val text: String?,
    val width: String?,
)
