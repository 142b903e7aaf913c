/*
 * Holds one process-wide closure that registerAuth stores, replacing any earlier one, and getKey
 * invokes with its input, returning null until a closure is registered.
 */
package com.zenmevan.nudgecorev2.core

class NudgeAuthManager private constructor() {
    private var getKeyClosure: ((String) -> String)? = null

    // Thread-safe singleton
    companion object {
        val shared: NudgeAuthManager by lazy { NudgeAuthManager() }
    }

    // Method to internally get the key
    internal fun getKey(value: String): String? {
        return getKeyClosure?.invoke(value)
    }

    fun registerAuth(key: (String) -> String) {
        println("Api key sent")
        this.getKeyClosure = key
    }
}
