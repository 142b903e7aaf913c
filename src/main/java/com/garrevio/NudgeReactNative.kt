/*
 * A thin static facade that forwards initialisation, sign-out, event tracking and user
 * identification to the core library, and tags the platform as ReactNative when initialising.
 */
package com.garrevio

import android.app.Application

import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.core.NudgeCore
import com.zenmevan.nudgecorev2.models.enums.Region

import java.util.HashMap

object NudgeReactNative {
    @JvmStatic
    fun initialise(application: Application?, apiKey: String, debugMode: Boolean, region: Region) {
        // Only this call passes a platform; the other methods reach the core through
        // Nudge.getInstance().
        NudgeCore.initialize(
            application = application,
            apiKey = apiKey,
            debugMode = debugMode,
            platform = "ReactNative",
            region = region
        )
    }

    @JvmStatic
    fun userSignout() {
        Nudge.getInstance().userSignOut()
    }

    @JvmStatic
    fun track(event: String, properties: HashMap<String, Any>? = null) {
        Nudge.getInstance().track(event, properties)
    }

    @JvmStatic
    fun userIdentifier(
        externalId: String,
        name: String? = null,
        email: String? = null,
        phoneNumber: String? = null,
        properties: HashMap<String, Any>? = null,
        referralCode: String? = null
    ) {
        Nudge.getInstance()
            .userIdentifier(externalId, name, email, phoneNumber, properties, referralCode)
    }
}
