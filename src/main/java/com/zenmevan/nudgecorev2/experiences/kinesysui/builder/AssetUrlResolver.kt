/*
 * Returns url unchanged when java.net.URL and its toURI conversion both accept it; otherwise, as
 * for a bare path like images/a.png, prepends the session's base asset URL.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import java.net.URL

internal object AssetUrlResolver {
    fun resolveAssetUrl(url: String): String {
        val isValidUrl = { urlString: String ->
            try {
                URL(urlString).toURI()
                true
            } catch (_: Exception) {
                false
            }
        }
        return if (!isValidUrl(url)) "${NudgeSessionData.baseAssetUrl}$url" else url
    }
}
