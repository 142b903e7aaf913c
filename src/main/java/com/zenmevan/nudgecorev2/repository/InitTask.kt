/*
 * Handles the init answer by deciding whether the repository must fetch its config again.
 * NudgeCentralRepository.init sends the request; this callback compares the backend's c_ver with
 * localVersion and launches fetch on the IO dispatcher, so onSuccess returns before the fetch
 * finishes. A failed init only logs.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.localDB.NudgePreferences
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONObject

internal class InitCallback(
    private val repository: NudgeCentralRepository
) : ResponseCallback {

    override fun onSuccess(response: Response) {
        val responseBody = response.body?.string()
        val initData = responseBody?.let { JSONObject(it) }

        // No stored core version yet: reset the local version and store the current one
        val context = NudgeSessionData.context!!
        // Clearing localVersion here forces condition 1 below, so the first init with no stored
        // SDK version refetches whatever c_ver is.
        if (NudgePreferences(context).getSdkVersion() == null) {
            repository.localVersion = null
            val context1 = NudgeSessionData.context!!
            NudgePreferences(context1).saveSdkVersion(repository.sdkVersions["core"].toString())
            Logger.debug("Cache Update", "Fetch For Data Migration")
        }

        val frontendVersion = initData?.getInt("c_ver")
        if (frontendVersion != null) {
            // Example: localVersion 3 and c_ver 4 give fetch(4) by condition 2; both 4 with
            // baseAssetUrl empty, as clearAssets leaves it, still fetch by condition 3; both 4
            // with a URL set fetch nothing. A null body skips all three.
            if (repository.localVersion == null) {
                Logger.debug("Nudge API CALL", "Fetch From Condition 1")
                CoroutineScope(Dispatchers.IO).launch { repository.fetch(frontendVersion) }
            } else if (repository.localVersion != frontendVersion) {
                Logger.debug("Nudge API CALL", "Fetch From Condition 2")
                CoroutineScope(Dispatchers.IO).launch { repository.fetch(frontendVersion) }
            } else if (NudgeSessionData.baseAssetUrl == "") {
                Logger.debug("Nudge API CALL", "Fetch From Condition 3")
                CoroutineScope(Dispatchers.IO).launch { repository.fetch(frontendVersion) }
            }
        }
    }

    override fun onFailure(error: String) {
        Logger.error("API CALL", "Error: Track (INIT) $error")
    }
}
