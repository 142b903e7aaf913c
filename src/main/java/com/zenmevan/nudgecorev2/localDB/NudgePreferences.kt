/*
 * Stores SDK state in two private SharedPreferences files. "NudgePref" holds the config version, a
 * timestamp, the asset URL, the path prefix, the SDK version, a boolean flag and user details,
 * while "NudgePrefG" holds only the integration flag. Each file gets one editor at construction,
 * and every save method shares it and calls apply, so writes reach disk asynchronously. Reads fall
 * back to fixed defaults for keys never written, and user details are also mirrored into the
 * NudgeCentralRepository instance.
 */
package com.zenmevan.nudgecorev2.localDB

import android.content.Context
import android.content.SharedPreferences
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.USER
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.MapUtils

class NudgePreferences(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("NudgePref", Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = prefs.edit()
    val globalPrefs: SharedPreferences = context.getSharedPreferences("NudgePrefG", Context.MODE_PRIVATE)
    val globalEditor: SharedPreferences.Editor = globalPrefs.edit()

    /**
     * Returns -1 when no version was saved, and never null despite the nullable type.
     */
    fun getConfigVersion(): Int?  = prefs.getInt("c_ver", -1)

    fun saveConfigVersion(ver: Int) {
        editor.putInt("c_ver", ver)
        editor.apply()
    }

    fun saveTimestamp(timestamp: Long) {
            editor.putLong("t", timestamp).apply()
    }
    fun getIntegrationFlag(): Boolean? = globalPrefs.getBoolean("sFIntegration", false)

    fun savePrePath(prePath: String) {
        editor.putString("prePath", prePath)
        editor.apply()
    }

    fun getPrePath(): String? {
        return prefs.getString("prePath", "")
    }

    fun saveSdkVersion(sdkVersion: String) {
        editor.putString("sdkVersion", sdkVersion)
        editor.apply()
    }

    fun saveAssetUrl(url : String){
        editor.putString("assetUrl", url)
        editor.apply()
    }

    fun getAssetUrl() : String?{
        return prefs.getString("assetUrl", "" )
    }

    fun saveBooleanFlag(flag : Boolean){
        editor.putBoolean("b", flag)
        editor.apply()
    }

    fun getBooleanFlag() : Boolean? {
        return prefs.getBoolean("b", false)
    }

    fun getSdkVersion(): String? {
        return prefs.getString("sdkVersion", null)
    }

    /**
     * A null field is not written, so a value stored for it by an earlier call stays in place.
     * Properties are saved as JSON built by MapUtils.
     */
    fun saveUserDetails(user: UserDetails) {
        editor.putString(USER.EXTERNAL_ID.value, user.externalId)
        user.name?.let { editor.putString(USER.NAME.value, it) }
        user.email?.let { editor.putString(USER.EMAIL.value, it) }
        user.phone?.let { editor.putString(USER.PHONE.value, it) }
        user.uid?.let { editor.putString(USER.UID.value, it) }
        user.refCode?.let { editor.putString(USER.REFCODE.value, it) }
        user.properties?.let { editor.putString(USER.PROPS.value, MapUtils.mapToJson(it)) }
        editor.apply()
        NudgeCentralRepository.requireInstance()?.userDetails = user
    }

    /**
     * Returns null when the stored external id is missing or empty. Otherwise it rebuilds the user
     * from the keys saveUserDetails writes and also assigns the result to the repository.
     */
    fun getUserDetails() : UserDetails? {
        var userDetails : UserDetails? = null
        val externalId = prefs.getString(USER.EXTERNAL_ID.value, "")

        prefs.getString(USER.PROPS.value, null)?.let {
            Logger.log("testing reading props",it)
        }

        if (externalId != "") {
            if (externalId != null) {
           userDetails = UserDetails(
            externalId = externalId,
            uid = prefs.getString(USER.UID.value, null),
            name = prefs.getString(USER.NAME.value, null),
            email = prefs.getString(USER.EMAIL.value, null),
            phone = prefs.getString(USER.PHONE.value, null),
            refCode = prefs.getString(USER.REFCODE.value, null),
            properties = prefs.getString(USER.PROPS.value, null)?.let {
                MapUtils.parseJsonToMap(it)
            }
        )
            }
            Logger.log("testing reading props2", userDetails.toString())
            NudgeCentralRepository.requireInstance()?.userDetails = userDetails
        }
        return userDetails
    }

    /**
     * Wipes only NudgePref, synchronously through commit, so the integration flag in NudgePrefG
     * survives.
     */
    fun clearAll() {
        editor.clear().commit()
    }

    fun markIntegrated() {
        globalEditor.putBoolean("sFIntegration", true)
        globalEditor.apply()
    }

    /**
     * A result of 0 means no timestamp has been saved yet.
     */
    fun getTimestamp() : Long? = prefs.getLong("t", 0)

}
