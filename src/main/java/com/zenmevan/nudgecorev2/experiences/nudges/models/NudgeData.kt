/*
 * Pairs a size label with the JSON object describing one nudge.
 */
package com.zenmevan.nudgecorev2.experiences.nudges.models

import org.json.JSONObject

data class NudgeData(val size: String,val nudge: JSONObject)
