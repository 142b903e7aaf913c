package com.zenmevan.nudgecorev2.experiences.survey.widgets

import org.json.JSONArray

/**
 * What a question view calls with the chosen answers (texts, a rating, "1"/"0"); SurveyFragment
 * records and submits them.
 */
interface SelectionListener {
    fun onAnswerSelected(jsonArray: JSONArray?)
}
