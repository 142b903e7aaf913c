/*
 * Handles a text tap in an app component by reporting the CTA click with the text id and index,
 * then passing target and click type to the manager's evaluation.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.CampaignData

internal class TextClickHandler(private val data: CampaignData, private val manager: AppComponentManager): (String, String, String, Int, Boolean?) -> Unit {
    override fun invoke(textId: String, clicktype: String, target: String, index: Int, isUnbxType: Boolean?) {
        EventReporter.reportCtaClicked(data.root, index, data.completeJSON, textId)
        manager.clickEvaluter(target, clicktype, data)
    }
}
