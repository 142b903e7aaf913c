/*
 * Holds the display settings for a timer element, with a default for every property so that a
 * timer can be built from any subset of them.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

/**
 * closeRoot is the only var and the only nullable Boolean, so it is the one property that can be
 * changed after construction.
 */
data class TimerProps(
    val autoLink: Boolean = false,
    val bgColor: String = "#ffffff",
    val bgOpacity: Int = 100,
    val border: Border = Border(0, 0, 0, 0),
    var closeRoot: Boolean? = false,
    val borderColor: String = "#000000",
    val borderOpacity: Int = 100,
    val clickType: String? = null,
    val color: String = "#000000",
    val endDate: String = "",
    val hasAction: Boolean = false,
    val hasBg: Boolean = false,
    val hasBorder: Boolean = false,
    val hasTransition: Boolean = false,
    val horiAlignment: String = "left",
    val margin: margin = margin(0, 0, 0, 0),
    val padding: padding = padding(0, 0, 0, 0),
    val size: String = "medium",
    val style: String = "solid",
    val target: String? = null,
    val text: String = "",
    val transition: Int = 0,
    val verAlignment: String = "top",
)
