package com.zenmevan.nudgecorev2.models.enums

/**
 * Click types as the builders name them from props.onClicks.type.
 */
enum class CLICK_TYPE(val value: String) {
    EXTERNAL("EXTERNAL_URL"),
    DEEPLINK("DEEP_LINK"),
    ROOT("ROOT"),
    CLOSE("CLOSE"),
    EVENT("EVENT"),
    CB("CB")
}
