package com.zenmevan.nudgecorev2.models.enums

/**
 * The container a root is shown in: value is the root's "type" (5 is an app component, not one of
 * these).
 */
enum class DISPLAY_TYPE(val value: Int) {
    Modal(1),
    Bottomsheet(2),
    Floater(3),
    Fullscreen(4)
}
