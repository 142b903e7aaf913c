/*
 * Shows full-screen nudge fragments over an activity's content. A container fragment tagged
 * "NudgeEmptyFragment" replaces android.R.id.content, and each shown fragment is added to the
 * container's child fragment manager. A stack records those fragments newest first, and the
 * dismiss and trim methods pop from it to choose what to remove. The container is removed once the
 * stack is emptied. The companion keeps one host for the current activity.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.utility.Logger
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from provider.
 */
class FullScreenExperienceHost private constructor(private val activity: FragmentActivity) {

    /**
     * push and pop both work at the head, so pop returns the most recently pushed fragment.
     */
    private val fragmentStack = ArrayDeque<Fragment>()

    fun showFullScreen(fragment: NudgeFullScreenFragment) {
        // commitNow runs the replace before returning, which lets the lookup below find the
        // container straight away.
        if (activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment") == null) {
            activity.supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, NudgeEmptyFragment(), "NudgeEmptyFragment")
                .commitNow()
        }
        val containerFragment = activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
        // If the tag resolves to some other fragment type, nothing is added or pushed.
        if (containerFragment is NudgeEmptyFragment) {
            val internalManager = containerFragment.childFragmentManager
            internalManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.NudgeFullPageConatainer, fragment, "NudgeFullScreenFragment")
                .commitNow()
            // The stack is pushed right after the add transaction has run through commitNow.
            // The top is always the most recently shown fragment.
            fragmentStack.push(fragment)
        }
    }

    fun dismissAll() {
        val containerFragment = activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
        if (containerFragment is NudgeEmptyFragment) {
            val internalManager = containerFragment.childFragmentManager
            // Fragments are removed newest first, one transaction each.
            while (fragmentStack.isNotEmpty()) {
                val top = fragmentStack.pop()
                internalManager.beginTransaction().remove(top).commitNow()
            }
            // The container is removed here even when the stack was already empty.
            activity.supportFragmentManager.beginTransaction().remove(containerFragment).commitNow()

        }
    }


    // After a short delay, keeps only the topmost fragment and removes all the others.
    fun scheduleStackTrim() {
        // The delay runs on IO, and the fragment work is then dispatched to Main. Each call starts
        // its own timer, and nothing here cancels one.
        CoroutineScope(Dispatchers.IO).launch {
            delay(2000L)
            CoroutineScope(Dispatchers.Main).launch {
                // Skips the trim if the activity was destroyed during the delay.
                if (activity.isDestroyed) return@launch
                Logger.log("STACK SIZE", fragmentStack.size.toString())
                val containerFragment = activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
                if (containerFragment is NudgeEmptyFragment) {
                    val internalManager = containerFragment.childFragmentManager
                    // With the stack C, B, A (C on top), B and A are removed and C is put back as
                    // the only entry.
                    val toKeep = fragmentStack.pop()
                    while (fragmentStack.size>0) {
                        val top = fragmentStack.pop()
                        // This commit does not throw if the activity's state has already been
                        // saved.
                        internalManager.beginTransaction().remove(top).commitNowAllowingStateLoss()
                    }
                    fragmentStack.add(toKeep)
                }
            }
        }


    }



    fun dismissTop() {
        val containerFragment = activity.supportFragmentManager.findFragmentByTag("NudgeEmptyFragment")
        if (containerFragment is NudgeEmptyFragment) {
            val internalManager = containerFragment.childFragmentManager
            if (fragmentStack.isNotEmpty()) {
                val top = fragmentStack.pop()
                internalManager.beginTransaction().remove(top).commitNow()
                // Removing the container only after the last fragment goes means the next
                // showFullScreen rebuilds it.
                if (fragmentStack.isEmpty()) {
                    activity.supportFragmentManager.beginTransaction().remove(containerFragment).commitNow()
                }
            }
        }
    }



    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked read in provider.
         */
        @Volatile
        private var instance: FullScreenExperienceHost? = null

        /**
         * provider(A) twice returns the same host, while provider(B) afterwards drops A's host and
         * builds a new one with an empty stack. The Context must be a FragmentActivity, or the
         * cast throws.
         */
        fun provider(activity: Context): FullScreenExperienceHost {
            // A host bound to a finishing or destroyed activity, or to another activity than the
            // Context passed, is discarded. Otherwise the cached host is returned.
            if (instance?.activity?.isFinishing == true){
                instance = null
            }else if (instance?.activity?.isDestroyed == true){
                instance = null
            }else if (instance != null && instance?.activity !== activity){
                instance = null
            }
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each building a
                // host.
                instance ?: FullScreenExperienceHost(activity as FragmentActivity).also { instance = it }
            }
        }

    }
}
