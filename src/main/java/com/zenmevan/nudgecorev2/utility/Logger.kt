package com.zenmevan.nudgecorev2.utility

import android.util.Log
import com.zenmevan.nudgecorev2.models.NudgeSessionData

/**
 * SDK log lines, written only while NudgeSessionData.debugMode is on. The one-letter forms are
 * short names of the same levels: a and d debug, b and e error.
 */
object Logger {
    fun log(tag: String, message: String?) = debug(tag, message)

    fun logMessage(tag: String, message: String?) = debug(tag, message)

    fun a(tag: String, message: String?) = debug(tag, message)

    fun d(tag: String, message: String?) = debug(tag, message)

    fun debug(tag: String, message: String?) {
        if (NudgeSessionData.debugMode) Log.d(tag, "$message")
    }

    fun info(tag: String, message: String?) {
        if (NudgeSessionData.debugMode) Log.i(tag, "$message")
    }

    fun warn(tag: String, message: String?) {
        if (NudgeSessionData.debugMode) Log.w(tag, "$message")
    }

    fun logError(tag: String, message: String?) = error(tag, message)

    fun b(tag: String, message: String?) = error(tag, message)

    fun e(tag: String, message: String?) = error(tag, message)

    fun error(tag: String, message: String?) {
        if (NudgeSessionData.debugMode) Log.e(tag, "$message")
    }
}
