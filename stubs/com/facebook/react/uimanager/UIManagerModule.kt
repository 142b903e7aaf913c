// Stand-in for React Native's UIManagerModule (react-android 0.83.6 lays out through its JNI
// bridge, which no desktop JVM loads): only the member this project calls. It keeps the last size
// given for each view tag.
package com.facebook.react.uimanager

class UIManagerModule {
    /** View tag to (width, height), as last given. */
    val nodeSizes = HashMap<Int, Pair<Int, Int>>()

    fun updateNodeSize(nodeViewTag: Int, newWidth: Int, newHeight: Int) {
        nodeSizes[nodeViewTag] = newWidth to newHeight
    }
}
