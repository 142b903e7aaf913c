package com.zenmevan.nudgecorev2.core

/**
 * Prefixes of SDK log lines, naming the part that logs.
 */
enum class NudgeLoggerEnum {
    CORE,
    NCR,
    NLC,
    SBR,
    PROVIDER,
    IDENTIFIER,
    TRACK,
    USER_SIGNOUT
}
