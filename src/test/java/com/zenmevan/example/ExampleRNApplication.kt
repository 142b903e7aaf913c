package com.zenmevan.example

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ViewManager
import com.garrevio.GarreVioModule
import com.garrevio.GarreVioPackage
import com.garrevio.NudgeRNApplication
import com.zenmevan.nudgecorev2.models.NudgeSessionData

/**
 * The example host as a React Native app: its application extends NudgeRNApplication and lists the
 * SDK's package; it starts the backend stand-in and points the SDK at it as ExampleApplication does,
 * but leaves the start to JS, which calls nudgeInitialise on the package's module. The tests play
 * JS through module (calls) and js (the events JS gets, and its listener answering them).
 */
class ExampleRNApplication : NudgeRNApplication() {
    lateinit var react: ReactApplicationContext
    lateinit var module: GarreVioModule
    lateinit var viewManagers: List<ViewManager<in Nothing, in Nothing>>
    val js get() = react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)!!

    override fun onCreate() {
        super.onCreate()
        val server = ExampleApplication.backend
            ?: stubs.backend.start(0, ExampleApplication.campaigns).also { ExampleApplication.backend = it }
        NudgeSessionData.globalUrl = "http://127.0.0.1:${server.address.port}/api/"
        NudgeSessionData.baseUrl = NudgeSessionData.globalUrl + "sdk/"
        react = ReactApplicationContext(this)
        val sdkPackage = GarreVioPackage()
        module = sdkPackage.createNativeModules(react).single() as GarreVioModule
        viewManagers = sdkPackage.createViewManagers(react)
    }
}
