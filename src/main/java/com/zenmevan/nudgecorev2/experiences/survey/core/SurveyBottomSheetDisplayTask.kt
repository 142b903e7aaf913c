/*
 * Prepares a survey question inside a full-screen fragment: show waits 50 ms, validates the survey
 * container as a bottom sheet, then waits for the fragment's view lifecycle owner to bind the
 * stored JSON and hide the body. The fragment and the JSON object live in shared Ref holders that
 * are read when each step runs, not when the task is built.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFullScreenFragment
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SurveyBottomSheetDisplayTask(
    private val experience: SurveyFragment,
    private val fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment>,
    private val renderer: SurveyExperienceHandler,
    private val question: SurveyQuestion,
    private val jsonRef: Ref.ObjectRef<JSONObject>,
    private val json: String
) {
    companion object {
        /**
         * Binding comes before hideBody; both act on the fragment held in fragmentRef at that
         * moment, and json is parsed anew on each call.
         */
        private fun onOwnerReady(
            fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment>,
            jsonRef: Ref.ObjectRef<JSONObject>,
            json: String,
            owner: LifecycleOwner?
        ) {
            if (owner == null) return
            fragmentRef.element.bindExperience(jsonRef.element, JSONObject(json))
            fragmentRef.element.hideBody()
        }
    }
    suspend fun show() {
        delay(50)
        experience.container?.let { SurveyExperienceHandler.validateSurveyView(it, DISPLAY_TYPE.Bottomsheet, question) }
        // The observer removes itself once a view owner appears, so it binds only once.
        fragmentRef.element.viewLifecycleOwnerLiveData.observeForever(object : Observer<LifecycleOwner?> {
            override fun onChanged(owner: LifecycleOwner?) {
                // A null owner is ignored and keeps the observer registered until the view exists.
                if (owner == null) return
                fragmentRef.element.viewLifecycleOwnerLiveData.removeObserver(this)
                onOwnerReady(fragmentRef, jsonRef, json, owner)
            }
        })
    }
}
