/*
 * Keeps SDK-wide session state as mutable fields of a companion object, so all code in the process
 * shares one set of values without holding an instance; nothing here resets them, and only the
 * full-screen flag notifies observers of changes.
 */
package com.zenmevan.nudgecorev2.models

import android.content.Context
import android.graphics.Typeface

import androidx.lifecycle.MutableLiveData

import com.zenmevan.nudgecorev2.models.enums.Region

import java.util.concurrent.ConcurrentHashMap

class NudgeSessionData {

    companion object {

        /**
         * Both contexts stay null until some caller assigns them, so readers must handle null.
         */
        var context: Context?       = null
        var applicationContext: Context? = null

        var answeredQuestions       = 0
        var skippedQuestions        = 0
        var totalQuestions          = 0
        var enableScreenshot        = false
        var inAppNudgesFlow         = false
        var isRefreshTokenEnable        = false
        var addedStartActivity      = false

        var widthScale              = 1f
        var heightScale             = 1f
        var nudgeswidthScale        = 1f
        var nudgesheightScale       = 1f
        var baseUrl                 = "https://dev-api.sdkvendor.example/api/sdk/"
        var globalUrl               = "https://dev-api.sdkvendor.example/api/"
        var fontPrePath             = ""
        var baseAssetUrl            = ""
        var platform                = "Android"
        var platformEnum            = 1
        var floaterMap              = HashMap<String, String>()
        var composeViews = HashMap<String, ComposeViewData>()
        var debugMode               = true
        var clientLoginUrl          = ""
        var authToken               = ""
        var socketId                = ""
        var appComponents           = HashMap<String, CampaignData>()
        /**
         * Seeded with false so observers get a definite value at once; assigning value directly is
         * allowed only on the main thread.
         */
        val isFullScreenVisible         = MutableLiveData<Boolean>().apply {
            value = false
        }

        var taskStatus              = HashMap<String, String>()
        var nudgeStories            = HashMap<String, String>()

        var typeface                = HashMap<String, Typeface>()
        var colors                  = HashMap<String, String>()
        /**
         * The only concurrent map here, so threads may read and write it without outside locking,
         * though it rejects null keys and values.
         */
        var uiTrigger: MutableMap<String, UITriggerData> = ConcurrentHashMap()

        var globalVars              = HashMap<String, HashMap<String, Any>>()

        /**
         * Declared nullable although it starts empty, so callers must allow for it being set to
         * null.
         */
        var survey_responses        : HashMap<String, Any>? = HashMap()

        var rolloutBucket           = HashMap<String, Int>()
        var region                  = Region.IN
        var errortRACINGData        = HashMap<String, String>()

    }

}
