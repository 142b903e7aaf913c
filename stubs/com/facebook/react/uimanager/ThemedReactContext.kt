// Stand-in for React Native's ThemedReactContext (react-android 0.83.6 needs its JNI bridge, which
// no desktop JVM loads): the context views are made with, a themed base (the activity) that shares
// the modules of its ReactApplicationContext.
package com.facebook.react.uimanager

import android.content.Context

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
    override val modules get() = reactApplicationContext.modules
}
