/*
 * Shows nudge UI as a bottom-sheet dialog, a modal dialog or a full-screen fragment, all through
 * the support FragmentManager of the activity held in NudgeSessionData.context. The bottom sheet
 * and the modal are cached in companion fields that every NudgeFragmentManager instance shares,
 * and StateReset clears them. The suspend getSurvey methods reuse or create the cached dialog and
 * attach it only when nothing is already registered under the bottom-sheet or modal tags. The
 * static show helpers first queue removal of every tagged nudge fragment and then build a new
 * fragment without caching it. The visibility checks look up fixed tags and post whether a
 * full-screen fragment is present to NudgeSessionData.isFullScreenVisible.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class NudgeFragmentManager {
    /**
     * The mutex belongs to each instance, while the fragments it guards live in the companion, so
     * two manager instances never wait on each other.
     */
    private val mutex: Mutex = Mutex()

    suspend fun getSurveyBottomSheet(
        targetFragment: Fragment?,
        fragmentManager: FragmentManager? = null,
        elementSerialId: String?,
        skipIfVisible: Boolean
    ): NudgeBottomDialogFragment? {
        Log.d("getSurveyBottomSheet", "calling $skipIfVisible")

        // withTimeoutOrNull gives null when the lock is not obtained within 100 ms, and the elvis
        // branch then returns the cached sheet without running the steps below.
        val lockAcquired = withTimeoutOrNull(100) {
            mutex.withLock { true }
        } ?: run {
            Log.d("getSurveyBottomSheet", "Lock not acquired within 50ms, skipping fragment operation")
            return bottomSheetFragment!! // Skip the operation
        }

        // This checks only whether a sheet is cached, not whether it is on screen, so a cached but
        // detached sheet still causes a null return.
        if (skipIfVisible && bottomSheetFragment != null) {
            return null // Indicate to the caller that no action was taken
        }

        // A new sheet receives the target fragment through its factory, while an existing sheet is
        // passed the new target through showFragment and keeps its identity.
        if (bottomSheetFragment == null) {
            Log.d("getSurveyBottomSheet", "Creating new instance of NudgeBottomDialogFragment")
            bottomSheetFragment = NudgeBottomDialogFragment.newInstance(
                targetFragment, elementSerialId
            )
        } else {
            Log.d("getSurveyBottomSheet", "Updating existing instance of NudgeBottomDialogFragment")
            bottomSheetFragment?.showFragment(targetFragment)
        }

        // The cast needs the session context to be a FragmentActivity, and this local manager
        // shadows the fragmentManager parameter.
        val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager
        // Checking both isAdded and the tag lookup stops a second show of the same sheet,
        // including the case where an earlier show transaction has registered the tag but not yet
        // added the fragment.
        if (bottomSheetFragment != null && !bottomSheetFragment!!.isAdded && fragmentManager.findFragmentByTag("NudgeBottomSheetFragment") == null) {
            // Only one bottom sheet or modal is attached at a time; if either tag is present, the
            // sheet stays cached but is not shown.
            if (!hasBottomOrModalVisible()) {
                try {
                    bottomSheetFragment?.show(fragmentManager, "NudgeBottomSheetFragment")
                } catch (e: Exception) {
                    // A failed show is logged, and the cached sheet is still returned to the
                    // caller.
                    ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Error showing bottom sheet: "), "getSurveyBottomSheet")
                }
            }
        }

        return bottomSheetFragment!!
    }

    /**
     * Follows the same steps as getSurveyBottomSheet with the cached modal, a 50 ms lock timeout
     * and the tag NudgeModalFragment.
     */
    suspend fun getSurveyModal(
        targetFragment: Fragment?,
        fragmentManager: FragmentManager? = null,
        elementSerialId: String?,
        skipIfVisible: Boolean
    ): ModalExperience? {
        Log.d("getSurveyModal", "calling")

        val lockAcquired = withTimeoutOrNull(50) {
            mutex.withLock { true }
        } ?: run {
            Log.d("getSurveyModal", "Lock not acquired within 50ms, skipping fragment operation")
            return modalFragment!! // Skip the operation
        }

        // Returns null whenever a modal is cached, whether or not it is currently attached.
        if (skipIfVisible && modalFragment != null) {
            return null // Indicate to the caller that no action was taken
        }

        if (modalFragment == null) {
            Log.d("getSurveyModal", "Creating new instance of NudgePopupDrawer")
            // A new modal receives the target fragment from its launcher, while an existing modal
            // is given the new target through showTargetFragment.
            modalFragment = ModalExperience.FragmentLauncher.createInstance(targetFragment, elementSerialId)
        } else {
            Log.d("getSurveyModal", "Updating existing instance of NudgePopupDrawer")
            modalFragment?.showTargetFragment(targetFragment)
        }

        val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager
        // The modal is shown only if it is not added and no fragment is registered under
        // NudgeModalFragment, and the check below also blocks it while a bottom sheet is present.
        if (modalFragment != null && !modalFragment!!.isAdded && fragmentManager.findFragmentByTag("NudgeModalFragment") == null) {
            if (!hasBottomOrModalVisible()) {
                try {
                    Log.d("getSurveyModal", "Showing NudgePopupDrawer fragment.")
                    modalFragment?.show(fragmentManager, "NudgeModalFragment")
                } catch (e: Exception) {
                    ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Error showing modal: "), "getSurveyModal")
                }
            }
        }

        return modalFragment!!
    }

    companion object {
        /**
         * These references outlive any single manager instance and stay set until StateReset
         * clears them.
         */
        private var modalFragment: ModalExperience? = null
        private var bottomSheetFragment: NudgeBottomDialogFragment? = null

        @JvmStatic
        fun showBottomSheet(fragmentManager: NudgeFragmentManager?): NudgeBottomDialogFragment{
            NudgeFragmentManager()
            // Removal is only scheduled on the main dispatcher here, so the show call below is
            // issued before the removal transaction is built.
            removeExistingFragments()
            val dialogFragment = NudgeBottomDialogFragment.newInstance(null, null)
            val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager
            dialogFragment.show(fragmentManager, "NudgeBottomSheetFragment")
            return dialogFragment
        }

        @JvmStatic
        fun showModal(fragmentManager: NudgeFragmentManager?): ModalExperience {
            NudgeFragmentManager()
            removeExistingFragments()
            val nudgePopupDrawer = ModalExperience.createInstance(null, null)
            val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager
            nudgePopupDrawer.show(fragmentManager, "NudgeModalFragment")
            return nudgePopupDrawer
        }

        @JvmStatic
        fun openFullScreen(): NudgeFullScreenFragment {
            // Opens the full screen with no target fragment, an empty root id and no workflow id.
            return showFullScreen(null, "", null)
        }

        @JvmStatic
        fun showFullScreen(targetFragment: Fragment?, rootId: String ,worfklowId:String?): NudgeFullScreenFragment{
            Logger.log("get", "Survey FullScreen")
            NudgeFragmentManager()
            removeExistingFragments()
            val fullScreenFragment = NudgeFullScreenFragment.FragmentFactory.createFragment(targetFragment, rootId, worfklowId)
            val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, fullScreenFragment, "NudgeFullScreenFragment")
                .commit()
            return fullScreenFragment
        }

        @JvmStatic
        fun showNonSeqFullScreen(id: String): NudgeFullScreenFragment{
            Logger.log("get", "NonSeq FullScreen")
            NudgeFragmentManager()
            removeExistingFragments()
            return NudgeFullScreenFragment.createFragment(null, id, null)
        }

        @JvmStatic
        fun hasNudgeFragmentVisible(): Boolean {
            val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager

            val tagsToCheck = listOf("NudgeBottomSheetFragment", "NudgeModalFragment", "NudgeFullScreenFragment")

            for (tag in tagsToCheck) {
                val fragment = fragmentManager.findFragmentByTag(tag)
                if (fragment != null) {
                    // When only a bottom sheet or modal matches, this posts false unless a
                    // full-screen fragment is also found.
                    NudgeSessionData.isFullScreenVisible.postValue(isFullScreenPresent(fragmentManager))
                    Logger.log("NUDGE SCREEN", "Fragment with tag $tag is present")
                    return true // A fragment with one of the specified tags is present
                }
            }

            // Check for NudgeFullScreenFragment in NudgeEmptyFragment's child fragment manager
            val emptyFragment = fragmentManager.findFragmentByTag("NudgeEmptyFragment")
            // A full-screen fragment can sit inside NudgeEmptyFragment's child manager, which a
            // top-level tag lookup does not reach.
            if (emptyFragment != null) {
                val childFragmentManager = emptyFragment.childFragmentManager
                val fullScreenFragment = childFragmentManager.findFragmentByTag("NudgeFullScreenFragment")
                if (fullScreenFragment != null) {
                    NudgeSessionData.isFullScreenVisible.postValue(true)
                    Logger.log("NUDGE SCREEN", "Fragment with tag NudgeEmptyFragment is present")
                    return true // A fragment with the specified tag is present in the child fragment manager of NudgeEmptyFragment
                }
            }

            // Reached only when none of the tags matches anywhere, so false is posted.
            NudgeSessionData.isFullScreenVisible.postValue(false)
            Logger.log("NUDGE SCREEN", "No fragment with the specified tags is present")
            return false // No fragment with the specified tags is present
        }

        @JvmStatic
        fun hasBottomOrModalVisible(): Boolean {
            val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager

            val tagsToCheck = listOf("NudgeBottomSheetFragment", "NudgeModalFragment")

            for (tag in tagsToCheck) {
                val fragment = fragmentManager.findFragmentByTag(tag)
                if (fragment != null) {
                    NudgeSessionData.isFullScreenVisible.postValue(isFullScreenPresent(fragmentManager))
                    Logger.log("checkNudgeFragment", "Fragment with tag $tag is present")
                    return true // A fragment with one of the specified tags is present
                }
            }

            Logger.log("checkNudgeFragment", "No fragment with the specified tags is present")
            NudgeSessionData.isFullScreenVisible.postValue(isFullScreenPresent(fragmentManager))
            return false // No fragment with the specified tags is present
        }

        /**
         * True for a top-level full-screen fragment or for one nested in NudgeEmptyFragment's
         * child manager.
         */
        private fun isFullScreenPresent(fragmentManager: FragmentManager): Boolean =
            fragmentManager.findFragmentByTag("NudgeFullScreenFragment") != null ||
                fragmentManager.findFragmentByTag("NudgeEmptyFragment")
                    ?.childFragmentManager?.findFragmentByTag("NudgeFullScreenFragment") != null

        @JvmStatic
        fun removeExistingFragments() {
            CoroutineScope(Dispatchers.Main).launch {
                val fragmentManager = (NudgeSessionData.context as FragmentActivity).supportFragmentManager

                // Define the tags of the fragments to remove
                val tagsToRemove = listOf("NudgeBottomSheetFragment", "NudgeModalFragment", "NudgeFullScreenFragment")

                // Start a transaction
                val transaction = fragmentManager.beginTransaction()

                // Mark each existing fragment as closed internally and remove it
                for (tag in tagsToRemove) {
                    val fragment = fragmentManager.findFragmentByTag(tag)
                    if (fragment != null) {
                        Logger.log("removeExistingFragments", "Removing fragment with tag: $tag")
                        // Check if it's a NudgeBottomDialogFragment and handle dismissal
                        if (fragment is NudgeBottomDialogFragment) {
                            // The internal-close flags are set before removal so the dialogs can
                            // tell this removal apart from a user dismissal.
                            fragment.setInternalCloseAndDismiss(true)
                        }
                        if (fragment is ModalExperience){
                            fragment.setInternalClose(true)
                        }
                        transaction.remove(fragment)
                    }
                }

                // Commit the transaction
                if (!transaction.isEmpty) {
                    transaction.commit()
                }
                // The delay runs after the commit and holds only this launched coroutine; the
                // caller has already returned.
                delay(100)
            }
        }
    }

    /**
     * Clearing a reference makes the next matching getSurvey call create a new instance instead of
     * updating the old one.
     */
    object StateReset {
        @JvmStatic
        fun clearModalFragment() {
            modalFragment = null
        }

        @JvmStatic
        fun clearBottomSheetFragment() {
            bottomSheetFragment = null
        }
    }
}
