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
    val variants: Any?,
    val nudgeData: List<QuizQuestion>?
)

/**
 * One question: the texts of its options and the index of the correct one.
 */
data class QuizQuestion(val options: List<String>, val answer: Int)
