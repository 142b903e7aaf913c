/*
 * Tracks the app's activities through Android lifecycle callbacks and starts the SDK when the
 * first activity is created. It keeps a count of live activities, the current activity, and the
 * context in NudgeSessionData. While an activity is resumed, a local broadcast receiver turns
 * story broadcasts into internal "STORY" events. As a global callback listener, it answers
 * screenshot events by loading a given screenshot file, or by scheduling a capture, for upload
 * with the current activity's views. Building an instance registers it as a listener and sets
 * configData.capturingLifecycle.
 */
package com.zenmevan.nudgecorev2.core

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.rive.runtime.kotlin.core.Rive
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.repository.ScreenshotRepository
import com.zenmevan.nudgecorev2.utility.Logger
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * apiKey and debugMode are nullable; if either is null, creating the first activity does not start
 * the SDK.
 */
open class NudgeLifecycleCapture(
    private val applicationContext: Context,
    private val apiKey: String?,
    private val debugMode: Boolean?,
    private val getDeviceInfo: Boolean,
    private val getLifecycleInfo: Boolean,
    private val typeface: HashMap<String, Typeface>?,
    private val themeColors: HashMap<String, String>?
) :
    Application.ActivityLifecycleCallbacks, NudgeGlobalCallback {

    /**
     * Counts activities created but not yet destroyed. For example, A is created (1, app opened),
     * B is created (2), A is destroyed (1), then B is destroyed (0, app closed).
     */
    private val activityStartCount = AtomicInteger(0)
    /**
     * Set to the most recently created activity and cleared only when that same activity is
     * destroyed; onEvent does nothing while it is null.
     */
    private var currentActivity: Activity? = null
    val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only broadcasts with type 0 are handled; a missing type reads as -1 and is ignored.
            if (intent.getIntExtra("type", -1) == 0) {
                try {
                    // A missing extra makes !! throw, and invalid JSON makes the JSONObject
                    // constructor throw; both are caught and logged below, and no event is
                    // dispatched.
                    val stringStoryObject = intent.getStringExtra("storyJsonObject")!!
                    val storyJsonObject = JSONObject(stringStoryObject)
                    // Defaults to position 0 when the broadcast carries no position.
                    val storyArrayPosition = intent.getIntExtra("storyArrayPosition", 0)
                    val storyInfoMap: HashMap<String, Any> = HashMap()
                    storyInfoMap["storyJsonObject"] = storyJsonObject.toString()
                    storyInfoMap["storyArrayPosition"] = storyArrayPosition
                    NudgeGlobalCallbackManager.dispatchEvent(
                        NudgeInternalCallback("STORY", storyInfoMap)
                    )
                } catch (e: Exception) {
                    Logger.error(
                        "",
                        "${NudgeLoggerEnum.NLC} ${NudgeLoggerEnum.SBR}: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Setting this flag makes NudgeCore call Nudge.initialize directly, instead of registering a
     * second capture, on React Native and Flutter.
     */
    init {
        configData.capturingLifecycle = true
        Logger.info("NLC", "application onCreate")
        NudgeSessionData.applicationContext = applicationContext.applicationContext
        NudgeGlobalCallbackManager.registerListener(this)
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch;
            // either failure is only logged and construction goes on without Rive.
            Rive.init(applicationContext)
        } catch (e: UnsatisfiedLinkError) {
            Logger.error("RiveInit", "Native lib load failed: ${e.localizedMessage}")
        } catch (e: Exception) {
            Logger.error("RiveInit", "Unexpected error: ${e.localizedMessage}")
        }
    }
    /**
     * Runs when the live-activity count drops to 0; it only logs the session id, and any exception
     * while reading it is passed to ExceptionLogger.
     */
    private fun onAppClosed(activity: Activity) {
        Logger.info("testing", "app close")
        try {
            // Handle app closed event
            Logger.debug("LIFECYCLE", "App Has Been Closed ${NudgeCentralRepository.requireInstance()?.sessionId}")
        }catch(e: Exception){
            ExceptionLogger.logException(e, StringBuilder("Error: "), "APP CLOSED")
        }
    }

    /**
     * Runs when the count goes from 0 to 1, so the SDK is started again each time the app's first
     * activity is created after all were destroyed.
     */
    private fun onAppOpened(activity: Activity) {
        Logger.info("testing", "nudgev2 initialise in app open")
        if(apiKey != null && debugMode != null){
            Nudge.initialize(
                apiKey = apiKey,
                debugMode = debugMode,
                getDeviceInfo = getDeviceInfo,
                getLifecycleInfo = getLifecycleInfo,
                typeface = typeface,
                themeColors = themeColors
            )
            Logger.debug("LIFECYCLE", "App Has Been Opened ${NudgeCentralRepository.requireInstance()?.sessionId}")
        }
    }

    /**
     * Only internal events with action "5_TO_1" or "3_TO_1" are handled; every other event returns
     * at once.
     */
    override fun onEvent(event: NudgeCallback) {
        if (event !is NudgeInternalCallback) return
        if(event.action == "5_TO_1" ||   event.action == "3_TO_1") {

            Logger.info("SS_CLBK" , "data: ${event.data}")
            val data = event.data

            // Returns without logging if the data is null, has no "components" entry, or that
            // entry is not a HashMap.
            val components = data?.get("components") ?: return
            val componentsMap = components as? HashMap<*, *> ?: return
            val props = componentsMap["props"]

            Logger.info("SS_CLBK", "${props}")

            if(currentActivity == null){
                return
            }
            if (props != null) {
                Logger.info("SS_CLBK", "${props}")

                val screenshotPath = componentsMap["screenshot_path"] as? String
                // `as? Int` gives null when the size is stored as another numeric type, such as
                // Long or Double, and the null is passed on as it is.
                val screenshotHeight = componentsMap["ss_height"] as? Int
                val screenshotWidth = componentsMap["ss_width"] as? Int

                Logger.info("SS_CLBK", "screenshotPath: $screenshotPath")
                Logger.info("SS_CLBK", "screenshotHeight: $screenshotHeight")
                Logger.info("SS_CLBK", "screenshotWidth: $screenshotWidth")

                // Views are collected from the current window before the screenshot file is read,
                // so both come from the same activity.
                val rootView = currentActivity!!.window.decorView.rootView
                val collectedViews = ScreenshotRepository.collectViews(currentActivity!!, rootView)


                if (!screenshotPath.isNullOrEmpty()) {
                    val imageUri = Uri.parse(screenshotPath)
                    Logger.info("SS_CLBK", "Content URI: $imageUri")

                    val filePath = imageUri.path ?: ""
                    val file = File(filePath)

                    if(file.exists()){
                        try {
                            val inputStream = FileInputStream(file)
                            // decodeStream returns null instead of throwing when the bytes are not
                            // an image, which leads to the else branch below.
                            val bitmap = BitmapFactory.decodeStream(inputStream)
                            inputStream.close()

                            if (bitmap != null) {
                                // Hands the URI, the decoded bitmap, the collected views, the
                                // activity, an empty string, the props and the optional size to
                                // ScreenshotRepository.getUploadUrl.
                                ScreenshotRepository.getUploadUrl(
                                    imageUri,
                                    bitmap,
                                    collectedViews,
                                    currentActivity!!,
                                    "",
                                    props,
                                    screenshotHeight,
                                    screenshotWidth
                                )
                            } else {
                                Logger.info("SS_CLBK", "Error decoding bitmap from stream")
                            }
                        } catch (e: IOException) {
                            Logger.error("SS_CLBK", "Error decoding bitmap: ${e.message}")
                        }
                    } else {
                        Logger.info("SS_CLBK", "File does not exist at path: ${imageUri.path}")
                    }

                } else {
                    Logger.info("screenshotPath", "no screenshot path sent")

                    // With no file supplied, ScreenshotRepository.scheduleCapture is called with
                    // the activity, ScreenshotRepository.fab and the props.
                    ScreenshotRepository.scheduleCapture(currentActivity!!, ScreenshotRepository.fab, props)
                }
            }
        }
    }

    /**
     * Called on create, start and resume, so session data holds the activity that most recently
     * reached any of these states.
     */
    private fun captureContext(activity: Activity) {
        NudgeSessionData.context = activity
        Logger.info("Lifecycle", "Current Context: ${activity.localClassName}")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity

        Logger.info("NLC", "activity onCreate")
        captureContext(activity)
        // Counting happens on create and destroy, not on start and stop, so sending the app to the
        // background with activities still alive does not count as closing it.
        if (activityStartCount.incrementAndGet() == 1) {
            // App has been opened
            onAppOpened(activity)
        }
        // The floating button is set up on each created activity while screenshot mode is on.
        if(NudgeSessionData.enableScreenshot){
            Logger.info("ScreenShotMode", "called")
            ScreenshotRepository.setupFab(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if(activity == currentActivity){
            currentActivity = null
        }
        // Uses the same counter as onActivityCreated, so the close callback runs only after the
        // last live activity is destroyed.
        if (activityStartCount.decrementAndGet() == 0) {
            // App has been closed
            onAppClosed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.info("NLC", "activity onPause")
        // Paired with the registration in onActivityResumed, so only a resumed activity receives
        // story broadcasts, and the receiver is not left registered while paused.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.info("NLC", "activity onResume")
        captureContext(activity)
        // LocalBroadcastManager is one instance per process, so pausing any activity removes this
        // single receiver, and the next resume adds it back.
        LocalBroadcastManager.getInstance(activity)
            .registerReceiver(mMessageReceiver, IntentFilter("Nudge-Broadcast-Listener"))
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Activity is started
        captureContext(activity)
        Logger.info("NLC", "activity onStart")
    }

    override fun onActivityStopped(activity: Activity) {
        // Activity is stopped
        Logger.info("NLC", "activity onStop")
    }
}
