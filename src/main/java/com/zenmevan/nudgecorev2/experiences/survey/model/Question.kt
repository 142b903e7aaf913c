package com.zenmevan.nudgecorev2.experiences.survey.model

/**
 * Size is held two ways: height and width as strings, constHeight and constWidth as integers. This
 * class does not choose between them, and any field, including text, may be null.
 */
data class Question(
    val alignment: String?,        // Text alignment
    val constHeight: Int?,         // Constant height
    val constWidth: Int?,          // Constant width
    val fontColor: String?,        // Font color for question text
    val fontSize: Int?,            // Font size for the question text
    val height: String?, // Height of the question box
    val lineHeight: Int?,          // Line height of text
    val margin: Margin?,            // Margin for the question
    val ff: String?,                // Font family for the question text
    val fv: String?,                // Font variant
    val padding: Padding?,          // Padding of the question
    val text: String?,              // Question text
    val width: String?    // Width of the question box
)
