/*
 * Shows a survey bottom sheet after a short pause: show waits 100 ms, validates the survey
 * container as a bottom sheet for the question, then waits for the dialog fragment's view
 * lifecycle owner and passes the stored JSON to showWithDetails. The fragment and the JSON object
 * live in shared Ref holders and are read only when each step runs, so the caller may fill them
 * after building the task.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeBottomDialogFragment
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SurveyBottomSheetDelayedTask(
    private val experience: SurveyFragment?,
    private val fragmentRef: Ref.ObjectRef<NudgeBottomDialogFragment?>,
    private val renderer: SurveyExperienceHandler,
    private val question: SurveyQuestion,
    private val jsonRef: Ref.ObjectRef<JSONObject>,
    private val json: String
) {
    companion object {
        /**
         * Does nothing when owner is null or the fragment holder is empty; json is parsed into a
         * new JSONObject on every call.
         */
        private fun onOwnerReady(
            fragmentRef: Ref.ObjectRef<NudgeBottomDialogFragment?>,
            jsonRef: Ref.ObjectRef<JSONObject>,
            json: String,
            owner: LifecycleOwner?
        ) {
            owner?.let {
                fragmentRef.element?.showWithDetails(
                    jsonRef.element, JSONObject(json)
                )
            }
        }
    }
    suspend fun show() {
        // Suspends only the calling coroutine for 100 ms before any view work.
        delay(100)
        experience?.container?.let { SurveyExperienceHandler.validateSurveyView(it, DISPLAY_TYPE.Bottomsheet, question) }
        // The observer is removed at the first non-null owner, so showWithDetails is called once.
        // Must be called on the main thread.
        val liveData = fragmentRef.element?.viewLifecycleOwnerLiveData
        liveData?.observeForever(object : Observer<LifecycleOwner?> {
            override fun onChanged(owner: LifecycleOwner?) {
                // A null owner leaves the observer attached and still reaches onOwnerReady, which
                // then does nothing.
                if (owner != null) liveData?.removeObserver(this)
                onOwnerReady(fragmentRef, jsonRef, json, owner)
            }
        })
    }
}
