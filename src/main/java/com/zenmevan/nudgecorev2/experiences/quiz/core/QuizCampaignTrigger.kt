/*
 * Handles campaigns of type 4 by launching the quiz screen. trigger records the entity id as the
 * last campaign id, logs the task details and starts QuizScreenActivity with three JSON string
 * extras. Any exception while building or starting that intent goes to ExceptionLogger instead of
 * propagating. The other NudgeExperience members carry no data: id and token are null, copyWith
 * yields null and getCallback does nothing.
 */
package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.content.Context
import android.content.Intent

import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.NudgeExperience
import com.zenmevan.nudgecorev2.utility.Logger

import org.json.JSONArray
import org.json.JSONObject

/**
 * Quiz experience of type 4. It opens QuizScreenActivity with the task, rewards and campaign JSON
 * as string extras.
 */
class QuizCampaignTrigger : NudgeExperience() {

    private val campaignType: Int = 4

    object CampaignIdHolder {
        /**
         * Exposes the private companion value read-only; it returns the initial value until a
         * trigger call arrives with a non-null entityId.
         */
        val lastCampaignId get() = QuizCampaignTrigger.lastCampaignId
    }

    override fun getCallback(listener: CampaignRouter.NavigationListener?) {
    }

    override val id: String? = null

    override val token: String? = null

    override fun copyWith(id: String?, token: String?): NudgeExperience? {
        return null
    }

    override fun trigger(
        context: Context?,
        moduleName: String?,
        entityId: String?,
        entityType: Int?,
        event: String,
        taskDetails: JSONObject,
        rewards: JSONArray?,
        campaignData: JSONObject?,
        eventProperties: HashMap<String, Any>?,
        userDetails: UserDetails,
        isAppLaunch: String?,
        columns: HashMap<String, Any>?,
    ) {
        // A null entityId leaves the previous id in place, so the holder keeps reporting the last
        // non-null one.
        entityId?.let { lastCampaignId = entityId }
        Logger.log("", "Received Campaign at Quiz Ui$taskDetails")
        try {
            // The intent is built and started from NudgeSessionData.context, not the context
            // argument; when that is null, the safe call skips startActivity without error.
            val screenDrop: Intent = Intent(NudgeSessionData.context, QuizScreenActivity::class.java)
            // QuizScreenActivity parses only the "campaignData" extra into a QuizTask, so
            // taskDetails is what drives the questions; a null rewards or campaignData is sent as
            // the text "null".
            screenDrop.putExtra("campaignData", taskDetails.toString())
            screenDrop.putExtra("rewards", rewards.toString())
            screenDrop.putExtra("taskDetails", campaignData.toString())
            NudgeSessionData.context?.startActivity(screenDrop)
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Quiz UI Error "),
                ""
            )
        }
    }

    override val type: Int get() = campaignType

    companion object {
        private var lastCampaignId: String = ""
    }

}
