package com.zenmevan.nudgecorev2.models.enums

/**
 * The host platform. NudgeSessionData.platformEnum stores the ordinal, and the code compares it as
 * a number (ANDROID 1, FLUTTER 3, REACT_NATIVE 5), so the order of the entries is fixed; WEB, IOS
 * and FLUTTER_IOS only hold their places.
 */
enum class PLATFORM(val value: String) {
    WEB("Web"),
    ANDROID("Android"),
    IOS("iOS"),
    FLUTTER("Flutter"),
    FLUTTER_IOS("FlutterIOS"),
    REACT_NATIVE("ReactNative")
}
