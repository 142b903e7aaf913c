package com.zenmevan.nudgecorev2.experiences.quiz.models

/**
 * A user's answers to a quiz: iA[i] is the index of the option chosen for question i.
 */
data class QuizResponse(val iA: List<Int>)
