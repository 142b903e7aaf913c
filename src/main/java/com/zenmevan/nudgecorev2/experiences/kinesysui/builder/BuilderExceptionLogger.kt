/*
 * Routes builder exceptions to ExceptionLogger with an empty prefix, so only the exception's
 * message is logged under the tag. Both log and the top-level logException make this same call.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils

/**
 * Logs a caught exception under tag through ExceptionLogger.
 */
object BuilderExceptionLogger {
    fun logException(e: Throwable, tag: String) {
        ExceptionLogger.logException(e, StringBuilderUtils.createBuilder(""), tag)
    }

    fun log(e: Throwable, tag: String) = logException(e, tag)
}

fun logException(e: Throwable, tag: String) = BuilderExceptionLogger.logException(e, tag)
