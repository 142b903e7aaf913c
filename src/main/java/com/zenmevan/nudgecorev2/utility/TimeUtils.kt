package com.zenmevan.nudgecorev2.utility

import java.time.Instant

object TimeUtils {
    /**
     * The current time in ISO-8601 UTC, for example "2024-05-01T10:15:30.123Z".
     */
    fun now(): String = Instant.now().toString()

    /**
     * The current time in milliseconds, as text for file and page names.
     */
    fun currentTimestamp(): String = System.currentTimeMillis().toString()
}
