package com.zenmevan.nudgecorev2.core

object StringBuilderUtils {
    /**
     * A new StringBuilder that starts with start.
     */
    fun createBuilder(start: String): StringBuilder = StringBuilder(start)
}
