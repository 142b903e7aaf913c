// Stand-in for React Native's NativeModule, ReactContextBaseJavaModule, ReactMethod, Promise and
// Callback (react-android 0.83.6 needs its JNI bridge, which no desktop JVM loads): only the members
// this project calls. The host, playing JS, calls a module's @ReactMethod methods directly and passes
// its own Promise.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) : NativeModule

annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
}

interface Callback
