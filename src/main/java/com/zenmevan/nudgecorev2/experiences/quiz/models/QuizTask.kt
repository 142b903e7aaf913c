package com.zenmevan.nudgecorev2.experiences.quiz.models

/**
 * Mirrors a quiz task payload; events, properties and variants stay untyped.
 */
data class QuizTask (
    val display_type: Int,
    val events: Any?,
    val id: String?,
    val properties: Any?,
    val status: Int,
    val type: Int,
    val variants: Any?
)
