// Stand-in for the BuildConfig class that the Android Gradle plugin generates (release build).
package com.zenmevan.nudgecorev2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
