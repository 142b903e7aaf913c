package com.zenmevan.nudgecorev2.core

import com.zenmevan.nudgecorev2.utility.Logger

object ExceptionLogger {
    /**
     * Logs the caller's message followed by the exception's message as an error under tag.
     */
    fun logException(e: Throwable, message: StringBuilder, tag: String) {
        Logger.error(tag, message.append(e.message).toString())
    }
}
