package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zenmevan.nudgecorev2.R
import org.json.JSONObject

/**
 * A full-screen page: the KinesysUi of a root goes into pageContainer (NudgeFullPage), or a target
 * fragment (a survey question) is put there. The loading body (shimmerView) covers the page from
 * showBody until hideBody; either may come before the view exists.
 */
class NudgeFullScreenFragment : Fragment(R.layout.fragment_nudge_full_screen) {
    var pageContainer: FrameLayout? = null
    private var shimmer: View? = null
    private var loading = false
    private var targetFragment: Fragment? = null
    private var root: JSONObject? = null
    private var campaign: JSONObject? = null

    companion object FragmentFactory {
        fun createFragment(targetFragment: Fragment?, rootId: String, workflowId: String?): NudgeFullScreenFragment =
            NudgeFullScreenFragment().also { it.targetFragment = targetFragment }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The page takes every touch, so nothing of the app underneath reacts.
        view.isClickable = true
        pageContainer = view.findViewById(R.id.NudgeFullPage)
        shimmer = view.findViewById(R.id.shimmerView)
        if (loading) showBody() else hideBody()
        targetFragment?.let { childFragmentManager.beginTransaction().add(R.id.NudgeFullPage, it).commit() }
    }

    /**
     * The root and campaign this page shows, for the dismiss event and the DISMISSED report.
     */
    fun bindExperience(root: JSONObject?, campaign: JSONObject?) {
        this.root = root
        this.campaign = campaign
    }

    fun showBody() {
        loading = true
        shimmer?.visibility = View.VISIBLE
    }

    fun hideBody() {
        loading = false
        shimmer?.visibility = View.GONE
    }

    /**
     * A CLOSE click on the widget widgetId closes this page.
     */
    fun applyBottomSheetState(widgetId: String, dismissOnClick: Boolean?) {
        dismissSheet(widgetId)
    }

    /**
     * Reports the dismissal, then removes the page: from the host's stack when the host shows it,
     * else from the activity.
     */
    fun dismissSheet(widgetId: String? = null) {
        dispatchDismissed(root, campaign, widgetId, "FULLSCREEN", true)
        if (parentFragment is NudgeEmptyFragment) {
            FullScreenExperienceHost.provider(requireActivity()).dismissTop()
        } else {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }
}
