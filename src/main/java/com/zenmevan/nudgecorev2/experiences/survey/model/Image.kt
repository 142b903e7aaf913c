/*
 * Holds optional display settings for an image: asset, size, alignment, roundness, nested margin
 * and padding, and border values.
 */
package com.zenmevan.nudgecorev2.experiences.survey.model

/**
 * Border data comes both as a per-edge Border and as a single borderWidth alongside the hasBorder
 * flag.
 */
data class Image(
    val alignment: String?,
    val asset: String?,
    val autoDimension: Boolean?,
    val border: Border?,
    val borderColor: String?,
    val borderOpacity: Int?,
    val borderWidth: Int?,
    val hasBorder: Boolean?,
    val height: Int?,
    val horiAlignment: String?,
    val margin: Margin?,
    val padding: Padding?,
    val roundness: Int?,
    val verAlignment: String?,
    val width: Int?
)
