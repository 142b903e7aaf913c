// Stand-in for React Native's ViewManager and SimpleViewManager (react-android 0.83.6 needs its JNI
// bridge, which no desktop JVM loads): only the members this project calls. createViewInstance is
// public here (protected in React Native) so the host, playing React Native, can make the view and
// then set its props through the manager's @ReactProp methods.
package com.facebook.react.uimanager

import android.view.View

import com.facebook.react.bridge.NativeModule

abstract class ViewManager<T : View, C> : NativeModule {
    abstract fun createViewInstance(reactContext: ThemedReactContext): T
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
