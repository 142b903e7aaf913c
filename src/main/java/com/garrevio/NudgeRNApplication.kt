/*
 * Registers the module's activity lifecycle capture once, when the application process starts.
 */
package com.garrevio

import android.app.Application

open class NudgeRNApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(GarreVioModule.NudgeReactNativeLifecycleCapture(this))
    }
}
