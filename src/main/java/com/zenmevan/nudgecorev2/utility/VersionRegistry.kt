/*
 * Records SDK module versions in a shared map; the core entry appears only after
 * registerCoreVersion, and callers receive the live map itself.
 */
package com.zenmevan.nudgecorev2.utility

import java.util.HashMap

object VersionRegistry {
    private val sdkVersions = HashMap<String, String>()

    fun registerCoreVersion() {
        val coreVersion = "7.0.12"

        sdkVersions["core"] = coreVersion
    }

    fun getSdkVersions(): HashMap<String, String> {
        Logger.info("", "SDKs Versions $sdkVersions")
        return sdkVersions
    }

}
