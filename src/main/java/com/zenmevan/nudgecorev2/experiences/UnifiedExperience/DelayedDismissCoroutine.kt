/*
 * Shows the full-screen fragment's body after a 10 ms pause, if the fragment has been set by then.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun dismissAfterDelay(fragmentRef: Ref.ObjectRef<NudgeFullScreenFragment?>) {
    try {
        delay(10L)
        // The fragment is read only after the delay
        val fragment = fragmentRef.element
        if(fragment!=null){
            fragment.showBody()
        }
    } catch (e : Exception) {
        // Any failure, including cancellation during the delay, is only logged.
        Logger.info("Exception",e.message.toString())
    }
}
