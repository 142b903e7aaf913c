package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenmevan.nudgecorev2.R
import org.json.JSONObject

/**
 * The bottom sheet: the KinesysUi of a root goes into mContainer (bottom_dialog_fragment_container),
 * or a target fragment (a survey question) is put there. Going away reports DISMISSED with the id
 * of the widget that closed it; a sheet closed internally (replaced by the next experience) only
 * dispatches the dismiss event.
 */
class NudgeBottomDialogFragment : BottomSheetDialogFragment() {
    var mContainer: FrameLayout? = null
    private var targetFragment: Fragment? = null
    private var widgetId: String? = null
    private var internalClose = false
    private var root: JSONObject? = null
    private var campaign: JSONObject? = null

    companion object FragmentContainerHelper {
        fun newInstance(targetFragment: Fragment?, elementSerialId: String?): NudgeBottomDialogFragment =
            NudgeBottomDialogFragment().also { it.targetFragment = targetFragment }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.nudge_bottom_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mContainer = view as FrameLayout
        showFragment(targetFragment)
    }

    /**
     * Puts targetFragment into the sheet in place of the one shown before.
     */
    fun showFragment(targetFragment: Fragment?) {
        this.targetFragment = targetFragment
        if (targetFragment != null && view != null) {
            childFragmentManager.beginTransaction().replace(R.id.bottom_dialog_fragment_container, targetFragment).commit()
        }
    }

    /**
     * The root and campaign this sheet shows, for the dismiss event and the DISMISSED report.
     */
    fun showWithDetails(root: JSONObject?, campaign: JSONObject?) {
        this.root = root
        this.campaign = campaign
    }

    fun setWidgetIdAndDismiss(widgetId: String) {
        this.widgetId = widgetId
        dismissAllowingStateLoss()
    }

    fun clearWidgetAndDismiss() {
        widgetId = null
        dismissAllowingStateLoss()
    }

    fun dismissInternally() = dismissAllowingStateLoss()

    fun setInternalCloseAndDismiss(internalClose: Boolean) {
        this.internalClose = internalClose
        dismissAllowingStateLoss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        NudgeFragmentManager.StateReset.clearBottomSheetFragment()
        dispatchDismissed(root, campaign, widgetId, "BOTTOMSHEET", !internalClose)
    }
}
