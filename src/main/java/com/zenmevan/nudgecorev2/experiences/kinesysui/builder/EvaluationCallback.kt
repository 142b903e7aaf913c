package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.zenmevan.nudgecorev2.models.NudgeSessionData

/**
 * Receives what JsEvaluator.evaluateForTask hands back and stores its "globalVariables" as the
 * task's global variables.
 */
class EvaluationCallback(private val taskId: String) : (HashMap<String, Any>) -> Unit {
    override fun invoke(result: HashMap<String, Any>) {
        @Suppress("UNCHECKED_CAST")
        (result["globalVariables"] as? HashMap<String, Any>)?.let { NudgeSessionData.globalVars[taskId] = it }
    }
}
