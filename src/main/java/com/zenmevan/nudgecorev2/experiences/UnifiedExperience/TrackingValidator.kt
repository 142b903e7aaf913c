package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import kotlin.jvm.internal.Intrinsics

object TrackingValidator {

    // Throws a NullPointerException naming the parameter when a value is null
    @JvmStatic
    fun checkTrackingArgs(
        id: String?,
        name: String,
        clickType: String?,
        clickTypeName: String,
        target: String?,
        targetName: String
    ) {

        // Checked in the order id, clickType, target, so only the first null argument is reported.
        Intrinsics.checkNotNullParameter(id, name)

        Intrinsics.checkNotNullParameter(clickType, clickTypeName)

        Intrinsics.checkNotNullParameter(target, targetName)
    }
}
