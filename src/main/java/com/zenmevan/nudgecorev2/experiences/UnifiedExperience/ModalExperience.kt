package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.zenmevan.nudgecorev2.R
import org.json.JSONObject

/**
 * The modal: a dialog whose containerLayout (popup_dialog_fragment_container) takes the KinesysUi
 * of a root or a target fragment (a survey question). setWidgetId and clearWidgetId are the
 * modal's setWidgetIdAndDismiss and clearWidgetAndDismiss: both close it. A modal closed
 * internally (replaced by the next experience) reports no DISMISSED.
 */
class ModalExperience : DialogFragment() {
    var containerLayout: FrameLayout? = null
    private var targetFragment: Fragment? = null
    private var widgetId: String? = null
    private var internalClose = false
    private var root: JSONObject? = null
    private var campaign: JSONObject? = null

    companion object FragmentLauncher {
        fun createInstance(targetFragment: Fragment?, elementSerialId: String?): ModalExperience =
            ModalExperience().also { it.targetFragment = targetFragment }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.nudge_popup_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        containerLayout = view as FrameLayout
        showTargetFragment(targetFragment)
    }

    override fun onStart() {
        super.onStart()
        // The content draws its own background, across the width of the screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Puts targetFragment into the modal in place of the one shown before.
     */
    fun showTargetFragment(targetFragment: Fragment?) {
        this.targetFragment = targetFragment
        if (targetFragment != null && view != null) {
            childFragmentManager.beginTransaction().replace(R.id.popup_dialog_fragment_container, targetFragment).commit()
        }
    }

    /**
     * The root and campaign this modal shows, for the dismiss event and the DISMISSED report.
     */
    fun bindExperience(root: JSONObject?, campaign: JSONObject?) {
        this.root = root
        this.campaign = campaign
    }

    fun setWidgetId(widgetId: String) {
        this.widgetId = widgetId
        dismissAllowingStateLoss()
    }

    fun clearWidgetId() {
        widgetId = null
        dismissAllowingStateLoss()
    }

    fun dismissDialog() = dismissAllowingStateLoss()

    fun setInternalClose(internalClose: Boolean) {
        this.internalClose = internalClose
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        NudgeFragmentManager.StateReset.clearModalFragment()
        dispatchDismissed(root, campaign, widgetId, "MODAL", !internalClose)
    }
}
