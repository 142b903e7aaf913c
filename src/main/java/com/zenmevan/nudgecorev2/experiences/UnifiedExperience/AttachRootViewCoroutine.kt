/*
 * Mounts a prepared FrameLayout into the page container of the fragment held in rootRef, binds the
 * experience details once it is attached, then shows the view and hides the fragment's body. Both
 * refs are read when the coroutine runs, not when it is built.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class AttachRootViewCoroutine(
    private val rootRef: Ref.ObjectRef<NudgeFullScreenFragment?>,
    private val rootView: FrameLayout,
    private val callback: NudgeFullScreenFragment?,
    private val detailsRef: Ref.ObjectRef<JSONObject?>,
    private val taskDetails: JSONObject
) {
    suspend operator fun invoke() {
        try {
            rootRef.element?.let { fragment ->
                try {
                    val pageContainer: ViewGroup? = fragment.pageContainer
                    if (pageContainer != null) {
                        Logger.info("Root View", "RootView Located")
                        pageContainer.addView(rootView)
                        callback?.bindExperience(detailsRef.element, taskDetails)
                    }
                    if (pageContainer == null) {
                        Log.d("Root View", "RootView Not Located")
                    }

                } catch (e: Exception) {
                    // Mounting failures, such as addView rejecting a view that already has a
                    // parent, are only logged here, and the steps below still run.
                    Logger.debug("NudgeFragment", "Root Not Found")
                }

            }
            rootView.visibility = View.VISIBLE
            // With no fragment in rootRef this throws after the view was already made visible, and
            // the error lands in the outer catch.
            rootRef.element!!.hideBody()
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Exception "), "Error")
        }
    }
}
