package com.garrevio

import android.app.Application

import com.zenmevan.nudgecorev2.core.NudgeLifecycleCapture

open class NudgeRNApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Registered in onCreate, so callbacks cover every activity created afterwards, including
        // the first.
        registerActivityLifecycleCallbacks(NudgeLifecycleCapture(this, null, null, true, true, null, null))
    }
}
