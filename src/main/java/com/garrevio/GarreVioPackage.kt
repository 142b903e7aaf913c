package com.garrevio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The SDK's React Native package, listed by the app: JS reaches GarreVioModule as
 * "Nudgecorev2ReactNative" and the views as "NudgeRNWidget" and "NudgeRNStoryWidget".
 */
class GarreVioPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(GarreVioModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<in Nothing, in Nothing>> =
        listOf(NudgeWidgetManager(), NudgeStoryWidgetManager())
}
