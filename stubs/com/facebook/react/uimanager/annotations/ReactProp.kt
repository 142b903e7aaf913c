// Stand-in for React Native's ReactProp annotation (react-android 0.83.6): only the member this
// project uses.
package com.facebook.react.uimanager.annotations

annotation class ReactProp(val name: String)
