/*
 * Prepares a survey question inside a modal: show waits 50 ms, pads the survey container,
 * validates it as a modal for the question, then waits for the modal's view lifecycle owner to
 * bind the stored JSON. The JSON object sits in a shared Ref holder and is read only when binding
 * happens.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.ModalExperience
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SurveyModalDisplayTask(
    private val experience: SurveyFragment,
    private val fragment: ModalExperience?,
    private val renderer: SurveyExperienceHandler,
    private val question: SurveyQuestion,
    private val jsonRef: Ref.ObjectRef<JSONObject>,
    private val json: String
) {
    companion object {
        /**
         * Skips binding when owner or modal is null; json is parsed into a fresh JSONObject each
         * time.
         */
        private fun onOwnerReady(
            modal: ModalExperience?,
            jsonRef: Ref.ObjectRef<JSONObject>,
            json: String,
            owner: LifecycleOwner?
        ) {
            if (owner == null) return
            modal?.bindExperience(jsonRef.element, JSONObject(json))
        }
    }
    suspend fun show()  {
        delay(50)
        // Padding is applied before validation, so validateSurveyView sees the padded container;
        // View.setPadding takes pixels.
        experience.container?.setPadding(30, 30, 30, 30)
        experience.container?.let { SurveyExperienceHandler.validateSurveyView(it, DISPLAY_TYPE.Modal, question) }
        // With no fragment, nothing is observed. Otherwise the observer removes itself once a view
        // owner appears, so it binds only once; it must be called on the main thread.
        fragment?.viewLifecycleOwnerLiveData?.observeForever(object : Observer<LifecycleOwner?> {
            override fun onChanged(owner: LifecycleOwner?) {
                // A null owner is ignored and the observer stays registered.
                if (owner == null) return
                fragment.viewLifecycleOwnerLiveData.removeObserver(this)
                onOwnerReady(fragment, jsonRef, json, owner)
            }
        })
    }
}
