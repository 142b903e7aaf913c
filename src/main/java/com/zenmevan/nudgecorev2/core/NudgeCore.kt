/*
 * Sets up the SDK in one call to initialize, which writes the settings into this object, into
 * configData and into NudgeSessionData, then registers the optional token-refresh and key
 * closures. It builds a Picasso image loader backed by an OkHttp disk cache and installs it as the
 * global instance. It then picks how lifecycle tracking starts from the platform string. Android
 * always registers a new NudgeLifecycleCapture. React Native and Flutter register one only while
 * configData.capturingLifecycle is false, and otherwise call Nudge.initialize directly.
 */
package com.zenmevan.nudgecorev2.core

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Typeface
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.models.enums.Region
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.Cache
import okhttp3.OkHttpClient

object NudgeCore {

    private var application: Application? = null
    private var debugMode: Boolean = false
    private var typeface: HashMap<String, Typeface>? = null
    private var themeColors: HashMap<String, String>? = null
    private var apiKey: String = ""
    private var platform: String = PLATFORM.ANDROID.value

    /**
     * A null application skips the disk cache, the Picasso setup and every lifecycle registration,
     * but the settings are still stored and the direct Nudge.initialize path can still run.
     */
    fun initialize(
        application: Application?,
        apiKey: String,
        debugMode: Boolean,
        typeface: HashMap<String, Typeface>? = null,
        themeColors: HashMap<String, String>? = null,
        platform: String = PLATFORM.ANDROID.value,
        region: Region,
        registerRefreshToken: (suspend () -> String?)? = null,
        registerAuth: ((String) -> String)? = null
    ) {
        // Region is written to session data before anything else, so code started later in this
        // call already sees it.
        NudgeSessionData.region = region
        NudgeCore.application = application
        NudgeCore.apiKey = apiKey
        NudgeCore.debugMode = debugMode
        NudgeCore.typeface = typeface
        NudgeCore.themeColors = themeColors
        NudgeCore.platform = platform
        // 1. Register token refresher if provided
        registerRefreshToken?.let {
            NudgeTokenManager.registerRefreshToken(it)
        }
        // Any closure passed here replaces one registered earlier, because NudgeAuthManager keeps
        // only one.
        registerAuth?.let {
            NudgeAuthManager.shared.registerAuth(it)
        }
        // Setup Picasso with both caching and OkHttp3
        val cache = application?.let { Cache(it.cacheDir, 10L * 1024 * 1024) } // 10 MB cache
        val okHttpClient = OkHttpClient.Builder()
            .cache(cache)
            .build()

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha channel, so
        // decoded images take half the memory but lose transparency.
        val picasso = application?.let {
            Picasso.Builder(it)
                .downloader(OkHttp3Downloader(okHttpClient))
                .defaultBitmapConfig(Bitmap.Config.RGB_565)
                .build()
        }
        if (picasso != null) {
            // Picasso.setSingletonInstance throws IllegalStateException if a singleton already
            // exists, so only the first call that has an application installs its instance.
            try {
                Picasso.setSingletonInstance(picasso)
            } catch (e: IllegalStateException) {
                // The rejected instance is shut down so its resources are released; the one
                // already installed keeps serving requests.
                picasso.shutdown()
            }
        }

        // Copies the same settings into configData, which lifecycle and rendering code outside
        // this object reads.
        configData._apiKey = apiKey
        configData._debugMode = debugMode
        configData._typeface = typeface
        configData._themeColors = themeColors
        configData._platform = platform

        // A platform string matching none of the three values sets no session platform and starts
        // no lifecycle tracking, but is still logged below.
        when (platform) {
            // Unlike the other two branches, this one does not look at
            // configData.capturingLifecycle, so each call registers another callback.
            PLATFORM.ANDROID.value -> {
                NudgeSessionData.platform = platform
                NudgeSessionData.platformEnum = PLATFORM.ANDROID.ordinal
                application?.let { app ->
                    application.registerActivityLifecycleCallbacks(
                        NudgeLifecycleCapture(
                            applicationContext = app.applicationContext,
                            apiKey = apiKey,
                            debugMode = debugMode,
                            getDeviceInfo = true,
                            getLifecycleInfo = true,
                            typeface = typeface,
                            themeColors = themeColors
                        )
                    )
                }
            }

            PLATFORM.REACT_NATIVE.value -> {
                NudgeSessionData.platform = platform
                NudgeSessionData.platformEnum = PLATFORM.REACT_NATIVE.ordinal
                // The flag turns true in NudgeLifecycleCapture's init, so the first call with an
                // application registers a capture, and later calls take the true branch.
                when (configData.capturingLifecycle) {
                    false -> {
                        if (application != null) {
                            application.registerActivityLifecycleCallbacks(
                                NudgeLifecycleCapture(
                                    applicationContext = application.applicationContext,
                                    apiKey = apiKey,
                                    debugMode = debugMode,
                                    getDeviceInfo = true,
                                    getLifecycleInfo = true,
                                    typeface = typeface,
                                    themeColors = themeColors
                                )
                            )
                        }
                    }

                    true -> {
                        // A capture is already registered, so the SDK is started directly, with
                        // device and lifecycle info always requested.
                        Nudge.initialize(
                            apiKey = apiKey,
                            debugMode = debugMode,
                            getDeviceInfo = true,
                            getLifecycleInfo = true,
                            typeface = typeface,
                            themeColors = themeColors
                        )
                    }
                }
            }

            // Same as the React Native branch, apart from the platform value stored in session
            // data.
            PLATFORM.FLUTTER.value -> {
                NudgeSessionData.platform = platform
                NudgeSessionData.platformEnum = PLATFORM.FLUTTER.ordinal
                when (configData.capturingLifecycle) {
                    false -> {
                        if (application != null) {
                            application.registerActivityLifecycleCallbacks(
                                NudgeLifecycleCapture(
                                    applicationContext = application.applicationContext,
                                    apiKey = apiKey,
                                    debugMode = debugMode,
                                    getDeviceInfo = true,
                                    getLifecycleInfo = true,
                                    typeface = typeface,
                                    themeColors = themeColors
                                )
                            )
                        }
                    }

                    true -> {
                        Nudge.initialize(
                            apiKey = apiKey,
                            debugMode = debugMode,
                            getDeviceInfo = true,
                            getLifecycleInfo = true,
                            typeface = typeface,
                            themeColors = themeColors
                        )
                    }
                }
            }
        }

        // Runs for every platform value, including ones that matched no branch.
        Logger.info("platform", platform)
    }
}
