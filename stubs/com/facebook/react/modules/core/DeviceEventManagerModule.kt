// Stand-in for React Native's DeviceEventManagerModule.RCTDeviceEventEmitter (react-android 0.83.6
// sends events to JS over its JNI bridge, which no desktop JVM loads). It keeps every emitted event in
// order, and hands each to the listener that the host, playing JS, registered to answer it.
package com.facebook.react.modules.core

import java.util.Collections

class DeviceEventManagerModule {
    class RCTDeviceEventEmitter {
        /** Event name and payload of every emit, in order. */
        val emitted: MutableList<Pair<String, Any?>> = Collections.synchronizedList(ArrayList())
        var listener: ((eventName: String, data: Any?) -> Unit)? = null

        fun emit(eventName: String, data: Any?) {
            emitted.add(eventName to data)
            listener?.invoke(eventName, data)
        }
    }
}
