/*
 * Holds one survey question as an immutable value, pairing its question text, description and
 * answer options with optional styling, image, call-to-action and skip settings.
 */
package com.zenmevan.nudgecorev2.experiences.survey.model

/**
 * Only description, options and question are non-null, so every other field may be absent;
 * skip_cnds is typed Any?, so readers must cast it themselves.
 */
data class SurveyQuestion(
    val asset: String?,
    val bgColor: String?,
    val bgObjectFit: String?,
    val cta: String?,
    val description: Description,
    val detTh: Int?,
    val hasCta: Boolean?,
    val image: Image?,
    val link: String?,
    val maxValue: Int?,
    val optionProps: OptionProps?,
    val options: List<String>,
    val primaryColor: String?,
    val promTh: Int?,
    val question: Question,
    val roundness: Int?,
    val secondaryColor: String?,
    val skipOption: Boolean?,
    val skip_cnds: Any?,
    val type: Int?,
    val uiType: Int?
)
