package com.zenmevan.nudgecorev2.experiences.survey.model.enums

/**
 * The question type of a survey root: value is props.type of its widget, and the name is what
 * NUDGE_SURVEY_SUBMIT reports as QUESTION_TYPE.
 */
enum class SURVEY_WIDGETS(val value: Int) {
    SINGLE_CORRECT_QUESTION(1),
    MULTIPLE_CORRECT_QUESTION(2),
    RATING(3),
    MOOD_SCALE(4),
    LIKE_DISLIKE(5),
    COMMENT(6),
    THANK_YOU_SCREEN(7)
}
