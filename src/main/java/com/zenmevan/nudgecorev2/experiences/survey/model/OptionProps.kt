package com.zenmevan.nudgecorev2.experiences.survey.model

/**
 * Every field is nullable, so a style value that is absent stays null and gets no default here.
 * Border is held both as a nested Border and as flat borderColor and borderOpacity fields.
 */
data class OptionProps(
    val border: Border?,            // Border details
    val borderColor: String?,       // Border color
    val borderOpacity: Int?,        // Border opacity
    val color: String?,             // Option color
    val fontColor: String?,         // Font color for option text
    val fontSize: Int?,             // Font size for option text
    val lineHeight: Int?,           // Line height of text
    val ff: String?,                // Font family of text
    val fv: String?,                // Font variant
    val roundness: Int?,            // Rounded corners of option box
    val selColor: String?,          // Selected option color
    val selFontColor: String?       // Selected option font color
)
