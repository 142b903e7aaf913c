/*
 * On success, reads "ref_code" from the response, stores it on the repository's user details and
 * persists them. Failures, and the case of no stored user, are ignored.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import okhttp3.Response
import org.json.JSONObject

internal class RefCodeCallback(val repository: NudgeCentralRepository): ResponseCallback{
    override fun onFailure(error: String) = Unit

    override fun onSuccess(response: Response) {
        val responseBody = response.body?.string()
        // The JSONObject constructor throws on a body that is not valid JSON, and nothing in this
        // method catches it.
        val jsonObject = JSONObject(responseBody)
        val refCode = JsonUtils.getString("ref_code", jsonObject)
        val userDetails = repository.userDetails
        if (userDetails != null) {
            userDetails.refCode = refCode
            NudgeCentralRepository.saveUserDetails(userDetails)
        }
    }
}
