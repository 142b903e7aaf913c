// Stand-in for React Native's UiThreadUtil (react-android 0.83.6 needs its JNI bridge, which no
// desktop JVM loads): only the member this project calls.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

object UiThreadUtil {
    fun runOnUiThread(runnable: Runnable): Boolean = Handler(Looper.getMainLooper()).post(runnable)
}
