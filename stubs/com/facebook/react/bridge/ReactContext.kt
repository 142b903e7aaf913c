// Stand-in for React Native's ReactContext, ReactApplicationContext and CatalystInstance
// (react-android 0.83.6 runs them over its JNI bridge, which no desktop JVM loads): only the members
// this project calls. The host, playing React Native and JS, makes ReactApplicationContext(application),
// sets currentActivity, and reads what was sent to JS from getJSModule(...) and catalystInstance.calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import java.util.Collections

open class ReactContext(base: Context) : ContextWrapper(base) {
    /** One instance of each JS or native module class, made on first use. */
    internal open val modules: MutableMap<Class<*>, Any> = HashMap()
    var currentActivity: Activity? = null
    val catalystInstance = CatalystInstance()

    fun <T : Any> getJSModule(jsInterface: Class<T>): T? = module(jsInterface)

    fun <T : Any> getNativeModule(nativeModuleInterface: Class<T>): T? = module(nativeModuleInterface)

    fun runOnNativeModulesQueueThread(runnable: Runnable) = runnable.run()

    private fun <T : Any> module(type: Class<T>): T = synchronized(modules) {
        type.cast(modules.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)

class CatalystInstance {
    /** Every call made into JS, in order: module, method, arguments. */
    val calls: MutableList<Triple<String, String, ReadableArray>> = Collections.synchronizedList(ArrayList())

    fun callFunction(module: String, method: String, arguments: ReadableArray) {
        calls.add(Triple(module, method, arguments))
    }
}
