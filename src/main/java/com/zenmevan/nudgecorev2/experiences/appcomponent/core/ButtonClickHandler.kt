/*
 * Handles a button tap in an app component by reporting the CTA click with the button id and
 * index, then passing target and click type to the manager's evaluation.
 */
package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.CampaignData

internal class ButtonClickHandler(private val data: CampaignData, private val manager: AppComponentManager): (String, String, String, Int, Boolean?) -> Unit {
    override fun invoke(buttonId: String, clicktype: String, target: String, index: Int, isUnbxType: Boolean?) {
        EventReporter.reportCtaClicked(data.root, index, data.completeJSON, buttonId)
        manager.clickEvaluter(target, clicktype, data)
    }
}
