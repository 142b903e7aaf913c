// Stand-in for React Native's ReadableMap, ReadableMapKeySetIterator, ReadableArray and ReadableType
// (react-android 0.83.6 backs them with JNI libraries built for Android devices, which no desktop JVM
// loads): only the members this project calls.
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}

interface ReadableMap {
    fun keySetIterator(): ReadableMapKeySetIterator
    fun getType(name: String): ReadableType
    fun getBoolean(name: String): Boolean
    fun getDouble(name: String): Double
    fun getString(name: String): String?
    fun getMap(name: String): ReadableMap?
    fun getArray(name: String): ReadableArray?
}

interface ReadableArray {
    fun size(): Int
    fun getType(index: Int): ReadableType
    fun getBoolean(index: Int): Boolean
    fun getDouble(index: Int): Double
    fun getString(index: Int): String?
    fun getMap(index: Int): ReadableMap?
    fun getArray(index: Int): ReadableArray?
}
