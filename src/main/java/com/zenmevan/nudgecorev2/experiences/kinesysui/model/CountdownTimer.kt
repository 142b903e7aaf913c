/*
 * Holds a timer component's id and props, with its type code defaulting to 21.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

data class CountdownTimer(
    val id: String,
    val props: TimerProps,
    val type: Int = 21
)
