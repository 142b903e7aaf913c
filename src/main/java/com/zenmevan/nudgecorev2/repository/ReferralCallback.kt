/*
 * Applies a referral response to the stored user. It gathers "ref_by_name" and every entry of the
 * "props_bool", "props_int", "props_text" and "props_float" objects into one flat property map.
 * That map is merged with the user's existing properties, and a new UserDetails built from the
 * result is saved. Exceptions thrown along the way go to ExceptionLogger instead of propagating,
 * and request failures are ignored.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.MapUtils
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import okhttp3.Response
import org.json.JSONObject

internal class ReferralCallback(val repository: NudgeCentralRepository): ResponseCallback {
    override fun onSuccess(response: Response) {
        try{
            Logger.info("Referral", "API Success")
            val responseBody = response.body?.string()
            val jsonObject = JSONObject(responseBody)
            // All four groups share this one flat map, so a key in several groups keeps the value
            // from the group read last (bool, int, text, float). For example, "tier" given as 2 in
            // props_int and as "gold" in props_text ends as "gold".
            val userProperties = HashMap<String, Any?>()
            val refByName = JsonUtils.getString("ref_by_name", jsonObject)

            if (refByName != null) {
                userProperties["ref_by_name"] = refByName
            }

            val propsBool = JsonUtils.getObject("props_bool", jsonObject)
            if (propsBool != null) {
                val keys = propsBool.keys()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // JSONObject.get keeps each value's parsed JSON type instead of converting
                        // it to the group's type, so a props_float value written as 3 is held as
                        // an Integer.
                        val value = propsBool.get(key)
                        userProperties[key] = value
                    }
                }
            }

            val propsInt = JsonUtils.getObject("props_int", jsonObject)
            if (propsInt != null) {
                val keys = propsInt.keys()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = propsInt.get(key)
                        userProperties[key] = value
                        println("Key: $key, Value: $value")
                    }
                }
            }

            val propsText = JsonUtils.getObject("props_text", jsonObject)
            if (propsText != null) {
                val keys = propsText.keys()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = propsText.get(key)
                        userProperties[key] = value
                        println("Key: $key, Value: $value")
                    }
                }
            }

            val propsFloat = JsonUtils.getObject("props_float", jsonObject)
            if (propsFloat != null) {
                val keys = propsFloat.keys()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = propsFloat.get(key)
                        userProperties[key] = value
                        println("Key: $key, Value: $value")
                    }
                }
            }

            val userDetails = repository.userDetails
            if (userDetails != null) {
                // Merge the properties
                val mergedProperties = MapUtils.mergeMaps(userProperties, userDetails.properties).first

                // Create a new UserDetails object
                val updatedUserDetails = UserDetails(
                    userDetails.externalId,
                    uid = userDetails.uid,
                    userDetails.name,
                    userDetails.email,
                    userDetails.phone,
                    userDetails.refCode,
                    mergedProperties?.toMutableMap() as? HashMap<String, Any>
                )

                // Save the updated user details
                NudgeCentralRepository.saveUserDetails(updatedUserDetails)
            }
        }catch (ex: Exception){
            ExceptionLogger.logException(ex, StringBuilder(), "Apply Referral Code")
        }
    }

    override fun onFailure(error: String) {
    }
}
