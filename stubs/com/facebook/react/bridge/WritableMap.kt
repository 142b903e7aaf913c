// Stand-in for React Native's WritableMap and WritableArray (react-android 0.83.6 needs its JNI
// bridge, which no desktop JVM loads): only the members this project calls.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
    fun pushBoolean(value: Boolean)
    fun pushDouble(value: Double)
    fun pushInt(value: Int)
    fun pushMap(map: ReadableMap?)
    fun pushArray(array: ReadableArray?)
}
