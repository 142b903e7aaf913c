// Stand-in for React Native's Arguments (react-android 0.83.6 makes JNI-backed maps, which no
// desktop JVM loads): only the members this project calls.
package com.facebook.react.bridge

object Arguments {
    fun createMap(): WritableMap = WritableNativeMap()
    fun createArray(): WritableArray = WritableNativeArray()
}
