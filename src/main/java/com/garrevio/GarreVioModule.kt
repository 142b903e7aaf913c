/*
 * Connects the React Native JS layer to the Nudge core SDK on Android, in both directions. JS
 * calls the @ReactMethod functions to initialise the SDK, identify users, track events, add
 * referral leads and send captured component data. Those bridge maps are turned into plain Kotlin
 * values and either passed to Nudge or dispatched as internal events. In the other direction, the
 * module registers itself as the global listener, and onEvent turns SDK callbacks into device
 * events such as NUDGE_CALLBACKS and CAPTURE_COMPONENTS for JS. Token refresh and auth keys use a
 * round trip: getToken or getAuthToken emits an event and blocks until JS answers through
 * sendRefreshToken or sendAuthKey, with the two deferreds as the state they share.
 */
package com.garrevio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ScrollView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.core.NudgeAuthManager
import com.zenmevan.nudgecorev2.core.NudgeCore
import com.zenmevan.nudgecorev2.core.NudgeLifecycleCapture
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.models.enums.Region

import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.runBlocking

/**
 * Implements NudgeGlobalCallback so the SDK can push events into onEvent; the registration with
 * the manager happens in init below.
 */
class GarreVioModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) , NudgeGlobalCallback {

    /**
     * Last value JS passed to sendRefreshToken, null included; it is kept whether or not a request
     * was waiting for it.
     */
    private var _token: String? = null
    /**
     * Last value JS passed to sendAuthKey, null included.
     */
    private var _key: String? = null
    /**
     * Records the flags passed to optForRefreshToken and optForAuthKey.
     */
    private var _opt: Boolean = false
    private var _keyOpt: Boolean = false
    private var tokenCallback: Callback? = null
    /**
     * A CompletableDeferred completes only once, so each request after an answered one waits on a
     * new one: every refresh gets the token JS sends for it.
     */
    private var tokenDeferred = kotlinx.coroutines.CompletableDeferred<String?>()
    /**
     * Same single-use handshake as tokenDeferred, for the value getAuthToken waits on and
     * sendAuthKey completes.
     */
    private var keyDeferred = kotlinx.coroutines.CompletableDeferred<String?>()

    /**
     * Holds the suspend provider given to registerForToken; until then it yields null.
     */
    private var onExpired: suspend () -> String? = { null }

    /**
     * JS looks this module up under NAME among the native modules.
     */
    override fun getName(): String {
        return NAME
    }

    companion object {
        const val NAME = "Nudgecorev2ReactNative"
        /**
         * Process-wide reference to the instance currently registered with
         * NudgeGlobalCallbackManager, so the next instance can unregister it.
         */
        private var listening: GarreVioModule? = null
    }

    /**
     * The manager keeps one listener per class, so a new instance (a new React context, as after
     * a reload) takes the place of the one before it and receives global events from the moment
     * it is constructed.
     */
    init{
        // The old instance must be unregistered before listening is overwritten, because
        // afterwards no reference to it is left to unregister.
        listening?.let { NudgeGlobalCallbackManager.unregisterListener(it) }
        listening = this
        NudgeGlobalCallbackManager.registerListener(this)
    }
    /**
     * Reads reactApplicationContext on every access instead of caching it.
     */
    internal val context: ReactApplicationContext
        get() = reactApplicationContext

    /////////Token Identifiers /////////
    fun getToken(): String? = runBlocking {
        // Runs on whatever thread the SDK calls the refresh hook from, and runBlocking holds that
        // thread until JS answers; the await has no timeout.
        val ctx = context
        val reactCtx = ctx as? ReactContext
        val params = Arguments.createMap()
        Log.d("RefToken S","Here")
        // The reset must come before the emit, so that a fast reply from JS completes the deferred
        // this call awaits and not an already finished one.
        if (tokenDeferred.isCompleted) tokenDeferred = kotlinx.coroutines.CompletableDeferred()
        reactCtx?.let {
            // The event has no payload; JS is expected to listen for REFRESH_TOKEN and reply
            // through sendRefreshToken.
            it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("REFRESH_TOKEN", null)
        }
        tokenDeferred.await() // waits until sendRefreshToken is called
    }

    /**
     * First call JS makes. Region "us" maps to Region.US and every other string to Region.IN, so
     * "eu" or "" gives IN. The token and auth hooks are installed only when optToken and optKey
     * are true; otherwise null is passed.
     */
    @ReactMethod
    fun nudgeInitialise(apiKey: String , debugMode : Boolean , region : String , optToken: Boolean, optKey: Boolean){
        Log.d("NudgeCore", "NudgeCore Initialised with region: " + region)
        Log.d("NudgeCore", "NudgeCore Initialised with optToken: " + optToken)
        Log.d("NudgeCore", "NudgeCore Initialised with optKey: " + optKey)

          NudgeCore.initialize(
            null,
            apiKey = apiKey,
            debugMode = debugMode,
              platform = PLATFORM.REACT_NATIVE.value,
              region = if(region == "us") Region.US else Region.IN,
              registerRefreshToken =  if(optToken) {
                  // Wraps getToken as a suspend lambda for the SDK; getToken itself blocks with
                  // runBlocking rather than suspending.
                  suspend {
                      getToken()
                  }
              } else null,
              registerAuth = if(optKey) {
                  // An anonymous function, so the bare return statements leave this function and
                  // not nudgeInitialise. A null key, or a null answer from JS, becomes an empty
                  // string.
                  fun(key: String?): String {
                      Log.d("NudgeV2Plugin", "Key: $key")
                      key?.let {
                          getAuthToken(it)?.let { token ->
                              return token
                          }
                      }
                      return ""
                  }
              } else null
          )
    }

    fun registerForToken(onTokenExpired : suspend () -> String?){
        onExpired = onTokenExpired
    }

    /**
     * Calls a function with no arguments on the JS module registered as "global". The promise
     * resolves as soon as the call is handed to the bridge, so it carries no result from the JS
     * function.
     */
    @ReactMethod
    fun invokeJSFunction(functionName: String, promise: Promise) {
        try {
            // Trigger the call using the bridge (native to JS)
            val args = WritableNativeArray()
            reactApplicationContext
                .catalystInstance
                .callFunction("global", functionName, args)

            promise.resolve("Call completed successfully. Await results in JS.")
        } catch (e: Exception) {
            e.printStackTrace()
            // Only a failure to reach the bridge lands here; errors inside the JS function do not
            // reject this promise.
            promise.reject("JS_FUNCTION_ERROR", e.message)
        }
    }

    /**
     * JS reply to REFRESH_TOKEN. The first reply after a request completes the waiting deferred. A
     * later reply before the next request only updates _token, because an already completed
     * deferred is left alone.
     */
    @ReactMethod
    fun sendRefreshToken(token: String?){
        _token = token
        // Logs only whether a token arrived, never its value.
        Log.d("RefToken", if (token == null) "null" else "received")
        if(!tokenDeferred.isCompleted) {
            tokenDeferred.complete(token)

        }
    }

    /**
     * JS reply to AUTH_KEY, with the same complete-once rule as sendRefreshToken.
     */
    @ReactMethod
    fun sendAuthKey(key: String?){
        _key = key
        Log.d("NudgeV2Plugin", if (key == null) "null" else "received")
        if(!keyDeferred.isCompleted) {
            keyDeferred.complete(key)
        }
    }

    /**
     * Registers getToken as the refresh hook with NudgeTokenManager, the same hook nudgeInitialise
     * installs when optToken is true; opt itself is only stored.
     */
    @ReactMethod
    fun optForRefreshToken(opt: Boolean){
        Log.d("RefToken","opted")
        _opt = opt
        NudgeTokenManager.registerRefreshToken(suspend {
            getToken()
        })
    }

    /**
     * Registers the same key-to-token function that nudgeInitialise installs when optKey is true,
     * this time through NudgeAuthManager.shared.
     */
    @ReactMethod
    fun optForAuthKey(opt: Boolean){
        Log.d("NudgeV2Plugin","handleSendKeyOpt: Opt: $opt")
        _keyOpt = opt
        NudgeAuthManager.shared.registerAuth(
        fun(key: String?): String {
            Log.d("NudgeV2Plugin", "Key: $key")
            key?.let {
                getAuthToken(it)?.let { token ->
                    return token
                }
            }
            return ""
        })
        Log.d("NudgeV2Plugin","opted: $_keyOpt")
    }

    /**
     * Emits AUTH_KEY with RESULT true and the key under KEY, then blocks the calling thread until
     * JS answers. The deferred is reset before the emit for the same ordering reason as in
     * getToken.
     */
    private fun getAuthToken(key: String): String? =  runBlocking  {

        Log.d("NudgeV2Plugin","Here, getAuthToken: $key")

        val ctx = context
        val reactCtx = ctx as? ReactContext
        val map = Arguments.createMap().apply {
            putBoolean("RESULT", true)
            putString("KEY", key)
        }
        if (keyDeferred.isCompleted) keyDeferred = kotlinx.coroutines.CompletableDeferred()
        reactCtx?.let {
            it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("AUTH_KEY", map)
        }
        // Like getToken, this blocks until sendAuthKey completes keyDeferred.
        keyDeferred.await() // waits until sendAuthKey is called
    }


    /////////////// FROM 1 to 2 ///////////////

    @ReactMethod
    fun userIdentifier(
        extId: String,
        name: String? = null,
        email: String? = null,
        phone: String? = null,
        referralCode: String? = null,
        props: ReadableMap? = null
    ) {
        // modifyProps can return null even for a non-null map, for example {a: null} or one
        // holding only nested objects, so properties may still reach the SDK as null.
        if (props != null) {
            val propsMap = hashMapOf<String, Any>()
            val map = modifyProps(props)
            Nudge.getInstance().userIdentifier(
                externalId = extId,
                name = name,
                email = email,
                phoneNumber = phone,
                properties = map,
                referral_code = referralCode
            )
        } else {
            Nudge.getInstance().userIdentifier(
                externalId = extId,
                name = name,
                email = email,
                phoneNumber = phone,
                referral_code = referralCode
            )
        }
    }

    /**
     * Builds the whole list first and sends it in one call. The outcome comes back later as a
     * LEAD_ADDITION event, not as a return value.
     */
    @ReactMethod
    fun addLeads(leadsArray: ReadableArray) {

        val nudgeLeads = mutableListOf<Nudge.NudgeReferralLead>()

        for (i in 0 until leadsArray.size()) {
            val leadMap: ReadableMap = leadsArray.getMap(i) ?: continue
            // Null leads and leads without an externalId are skipped silently. The remaining leads
            // keep their order.
            val externalId = leadMap.getString("externalId") ?: continue
            val name = leadMap.getString("name")
            val email = leadMap.getString("email")
            val phoneNumber = leadMap.getString("phoneNumber")

            // Lead properties go through modifyProps, so they follow the same number and type
            // rules as track and userIdentifier.
            val propertiesMap = leadMap.getMap("properties")
            val properties = propertiesMap?.let { modifyProps(it) }

            val lead = Nudge.NudgeReferralLead(
                externalId = externalId,
                name = name,
                email = email,
                phoneNumber = phoneNumber,
                properties = properties
            )

            nudgeLeads.add(lead)
        }

        // Both outcomes emit the same LEAD_ADDITION event; JS tells them apart by RESULT.
        Nudge.getInstance().addLeads(nudgeLeads, object : Nudge.NudgeResponse {
            override fun onSuccess(response: String) {
                Log.d("Lead Api",response)
                val ctx = context
                val reactCtx = ctx as? ReactContext
                // On success, MESSAGE holds the SDK's response string unchanged.
                val map = Arguments.createMap().apply {
                    putBoolean("RESULT", true)
                    putString("MESSAGE", response)
                }
                reactCtx?.let {
                    it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("LEAD_ADDITION", map)
                }
            }

            override fun onFailure(error: String) {
                Log.d("Lead Api",error)
                val ctx = context
                val reactCtx = ctx as? ReactContext
                // On failure, RESULT is false and MESSAGE holds the error string.
                val map = Arguments.createMap().apply {
                    putBoolean("RESULT", false)
                    putString("MESSAGE", error)
                }
                reactCtx?.let {
                    it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("LEAD_ADDITION", map)
                }
            }
        })
    }

    /**
     * Wraps the converted JS data under "components" and dispatches it at once as a "5_TO_1"
     * internal event, with no scrolling, unlike captureComponent.
     */
    @ReactMethod
    fun captureAllComponent(data : ReadableMap) {
     Log.d("RAW", data.toString())

        val componentData = hashMapOf<String, Any?>()
        // Numbers arrive as Double here, for example 12 becomes 12.0, because the converter reads
        // every Number with getDouble.
        val convertedComponentData = convertReadableMapToHashMap(data)
        componentData["components"] = convertedComponentData
        Log.d("COMPONENTS" , componentData.toString())
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("5_TO_1",componentData))
    }

    /**
     * Dispatches "5_TO_1_NUDGES" from the calling thread and "5_TO_1" from the UI thread after a
     * scroll animation. The two dispatches are not ordered against each other.
     */
    @ReactMethod
    fun captureComponent(data: ReadableMap) {
        Log.d("RAW1", data.toString())

        val componentData = hashMapOf<String, Any?>()
        val convertedComponentData = convertReadableMapToHashMap(data)
        componentData["components"] = convertedComponentData
        Log.d("COMPONENTS" , componentData.toString())

        UiThreadUtil.runOnUiThread {
            try {
                val reactCtx = (reactApplicationContext as? ReactContext)
                val activity = reactCtx?.currentActivity
                // Looks for a ScrollView whose tag equals the Integer 2002 under the activity's
                // content root. findViewWithTag compares with equals, so a String tag "2002" does
                // not match.
                val target = activity?.findViewById<ViewGroup>(android.R.id.content)?.findViewWithTag<ScrollView>(2002)

                // Without that view neither the animation nor the "5_TO_1" dispatch happens; the
                // "5_TO_1_NUDGES" dispatch below still runs.
                if (target == null) {
                    Log.d("Nudge", "Target view not found")
                    return@runOnUiThread
                }

                // Scrolls from offset 1000 px down to 0. With the default accelerate-decelerate
                // interpolator, 75 ms into the 150 ms run the offset is 500.
                val animator = ValueAnimator.ofInt(1000, 0)
                animator.addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Int
                    target.scrollTo(0, value)


                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    // Dispatching from onAnimationEnd means the SDK gets the data only once the
                    // scroll view is back at the top.
                    override fun onAnimationEnd(animation: Animator) {
                        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("5_TO_1",componentData))
                    }
                })



                animator.duration = 150
                animator.start()
            } catch (e: Exception) {
            }
        }
        // Runs on the calling thread right after posting the UI block, without waiting for it.
        NudgeGlobalCallbackManager.dispatchEvent(NudgeInternalCallback("5_TO_1_NUDGES",componentData))

    }


    /**
     * Props go through modifyProps; null props, or props left empty after filtering, are sent to
     * track as null.
     */
    @ReactMethod
    fun track(
        name: String,
        props: ReadableMap? = null,
    ){

        val propsMap = hashMapOf<String, Any>()
        val map = props?.let { modifyProps(it) }
        Nudge.getInstance().track(name, map)
    }

    @ReactMethod
    fun userSignOut(){
        // Forwards the sign-out to the SDK; nothing is cleared or emitted on the JS side.
        Nudge.getInstance().userSignOut()
        Log.d("NUDGE", "User signed out")
    }

    /**
     * Every value is sent as a string, for example battery "85%", os_version "33" (the SDK level)
     * and screen_size "1080 x 2340".
     */
    @ReactMethod
    fun getDeviceInformation(promise: Promise) {
       val deviceInfo = mutableMapOf<String, String>()
        val timezone = TimeZone.getDefault().id
        deviceInfo["timezone"] = timezone
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // A null activeNetworkInfo, meaning no network, falls to "Not Connected", as does any type
        // other than Wi-Fi or mobile.
        val internetState = when (networkInfo?.type) {
            ConnectivityManager.TYPE_WIFI -> "Wifi"
            ConnectivityManager.TYPE_MOBILE -> "Cellular Data"
            else -> "Not Connected"
        }
        deviceInfo["internet_state"] = internetState

        deviceInfo["device_model"] = Build.MODEL
        deviceInfo["device_manufacturer"] = Build.MANUFACTURER
        deviceInfo["device_brand"] = Build.BRAND

        // Screen size, device type and orientation from the default display
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // widthPixels and heightPixels follow the current rotation, and the orientation check
        // below relies on that.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        deviceInfo["screen_size"] = "${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}"
        // smallestScreenWidthDp does not change with rotation. For example, 411 gives "Phone" and
        // 800 gives "Tablet".
        deviceInfo["device_type"] = if (context.resources.configuration.smallestScreenWidthDp < 600) "Phone" else "Tablet"
        // Only width strictly less than height counts as Portrait, so a square display reports
        // "Landscape".
        deviceInfo["orientation"] = if (displayMetrics.widthPixels < displayMetrics.heightPixels) "Portrait" else "Landscape"
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName can be null, which is sent as "Unknown", the same as a package lookup
            // failure.
            deviceInfo["app_version"] = packageInfo.versionName ?: "Unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            deviceInfo["app_version"] = "Unknown"
        }


        try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole percentage.
            val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            deviceInfo["battery_level"] = "$batteryLevel%"
        } catch (e: Exception) {
            deviceInfo["battery_level"] = "Unknown"
        }

        deviceInfo["os"] = "Android"
        deviceInfo["os_version"] = Build.VERSION.SDK_INT.toString()
        // Language and country joined by a dash, for example "en-US"; a locale with no country
        // gives "en-".
        deviceInfo["lang"] = Locale.getDefault().language + "-" + Locale.getDefault().country

        // Settings.Secure.ANDROID_ID, a per-device string id read from the content resolver.
        val deviceID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        deviceInfo["device_id"] = deviceID

        // Copies the strings one by one into a bridge map, because the promise needs a
        // WritableMap.
        val writableMap = WritableNativeMap()
        for ((key, value) in deviceInfo) {
            writableMap.putString(key, value)
        }
        promise.resolve(writableMap)
    }


    /********
        * Component Labeling
        *
        * */
    @ReactMethod
    fun addLabel(viewId: Int, label: String) {
        // Sets a String tag on the view with this id in the current activity, on the UI thread.
        // findLabeledViews treats any String tag as a label. With no activity or no matching view,
        // nothing changes.
        UiThreadUtil.runOnUiThread {
            reactApplicationContext.currentActivity?.findViewById<View>(viewId)?.tag = label
        }
    }

    /**
     * One labelled view: width and height in pixels from the view, x and y from its visible
     * rectangle.
     */
    private data class ViewDetails(
        val label: String,
        val width: Int,
        val height: Int,
        val x: Int,
        val y: Int
    )

    /**
     * Depth-first, pre-order walk over root's descendants; root itself is not checked. A labelled
     * group is listed before the labels inside it, and each recursion level logs its own partial
     * list.
     */
    private fun findLabeledViews(root: ViewGroup): List<ViewDetails> {
        val results = mutableListOf<ViewDetails>()
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            val tag = child.tag
            if (tag is String) {
                val location = Rect()
                // The Rect holds only the visible part of the child, so a partly clipped view
                // reports the corner of the part that shows.
                child.getGlobalVisibleRect(location)
                results.add(
                    ViewDetails(
                        label = tag,
                        width = child.width,
                        height = child.height,
                        x = location.left,
                        y = location.top
                    )
                )
            }

            // Recursion also happens when the group itself carried a label, so nested labels are
            // never skipped.
            if (child is ViewGroup) {
                results.addAll(findLabeledViews(child))
            }
        }
        Log.d("all tagged views", results.toString())
        return results
    }


    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimen. The fallback is 24
     * dp in pixels, for example 72 px at density 3.0.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        } else {
            result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics).toInt()
        }
        return result
    }

    /**
     * Constructing this registers a separate NudgeLifecycleCapture with the Application. This
     * class's own callbacks are empty, and it is not itself registered in the shown code.
     */
    class NudgeReactNativeLifecycleCapture(context: Context): Application.ActivityLifecycleCallbacks {

        /**
         * The applicationContext must be an Application; any other type makes the cast throw.
         */
        init {
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                NudgeLifecycleCapture(
                    context,
                    null,
                    null,
                    true,
                    true,
                    null,
                    null
                )
            )
        }

        /**
         * The empty overrides only satisfy the interface.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /////////////////// FROM 1 to 5 ///////////////////
    override fun onEvent(event: NudgeCallback) {
        // Routes SDK events to JS by event type and action string. Internal "RN" events ask JS to
        // capture components, "NUDGE_STORY_VISIBLE" reports a story height, and core and UI events
        // go out as NUDGE_CALLBACKS with TYPE, ACTION and DATA. Actions that match no branch are
        // dropped.
        when (event) {
            is NudgeInternalCallback -> {
                // Within "RN" events, the value under "1_TO_5" in data chooses the request.
                if(event.action == "RN"){
                    val data = event.data
                    
                    // The payload adds the display density as SCALE and the status bar height in
                    // pixels, for example SCALE 2.75 and STATUS_BAR_HEIGHT 66.
                    if(data?.get("1_TO_5") == "capture_component"){
                        Log.d("callback", data.toString())
                        val ctx = context
                        val reactCtx = ctx as? ReactContext
                        val map = Arguments.createMap().apply {
                            putString("1_TO_5", "CAPTURE_COMPONENTS")
                        }
                        reactCtx?.let {
                            val scale = it.resources.displayMetrics.density
                            map.putDouble("SCALE", scale.toDouble())
                            map.putInt("STATUS_BAR_HEIGHT", getStatusBarHeight(it))
                        }

                        reactCtx?.let {
                            it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("CAPTURE_COMPONENTS", map)
                        }
                    }
                    // Same as the previous branch but for one component, with the requested LABEL
                    // added as a string.
                    if(data?.get("1_TO_5") == "capture_target"){
                        Log.d("callback", "capture target")
                        val ctx = context
                        val reactCtx = ctx as? ReactContext
                        val map = Arguments.createMap().apply {
                            putString("1_TO_5", "CAPTURE_COMPONENT")
                        }

                        reactCtx?.let {
                            val scale = it.resources.displayMetrics.density
                            map.putDouble("SCALE", scale.toDouble())
                            map.putInt("STATUS_BAR_HEIGHT", getStatusBarHeight(it))
                            map.putString("LABEL", data?.get("LABEL").toString())
                        }

                        reactCtx?.let {
                            it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("CAPTURE_COMPONENT", map)
                        }
                    }
                    // For "callbacks", NUDGE_CALLBACKS carries the density under TYPE and the
                    // status bar height under KEY.
                    if(data?.get("1_TO_5") == "callbacks"){
                        val ctx = context
                        val reactCtx = ctx as? ReactContext
                        val map = Arguments.createMap()

                        reactCtx?.let {
                            val scale = it.resources.displayMetrics.density
                            map.putDouble("TYPE", scale.toDouble())
                            map.putInt("KEY", getStatusBarHeight(it))
                        }

                        reactCtx?.let {
                            it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("NUDGE_CALLBACKS", map)
                        }
                    }
                }
                // Divides HEIGHT by the density to turn pixels into dp, for example 840 px at
                // density 2.8 gives 300.0. Requires non-null data with an Int HEIGHT; otherwise
                // the !! or the cast throws.
                if(event.action == "NUDGE_STORY_VISIBLE"){

                    
                    Log.d("NudgeCallbackHandler","NUDGE_STORY_VISIBLE CALLBACK FOR FLUTTER")

                    val data  = event.data!!

                    var info = data["HEIGHT"];
                    var infoInDp = this.context.resources?.displayMetrics?.density?.toDouble();

                    var newHeight = (info as Int).toDouble() / infoInDp!!;
                    // The event's own map is changed in place, so after this HEIGHT in it holds dp
                    // and no longer pixels.
                    data.put("HEIGHT",newHeight);

                    // Stays empty unless a React context is available
                    var map: WritableMap = Arguments.createMap()

                    val ctx = context
                    val reactCtx = ctx as? ReactContext

                    reactCtx?.let {
                        map = convertHashMapToWritableMap(data)
                    }

                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("nudge_story_visible", map)
                    }
                }
            }

             is NudgeCoreCallback -> {

                // Here DATA is event.data turned into a string, not a nested map as in the other
                // branches.
                if(event.action == NCM.NUDGE_USER_IDENTIFIER_SUCCESS.name) {

                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    reactCtx?.let {
                        map.putString("TYPE", "CORE")
                        map.putString("ACTION", "NUDGE_USER_IDENTIFIER_SUCCESS")
                        map.putString("DATA", event.data.toString())
                    }
                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }

                }

                else if(event.action == NCM.NUDGE_USER_IDENTIFIER_FAILURE.name){
                    // The failure event carries only TYPE and ACTION, with no DATA.
                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    reactCtx?.let {
                        map.putString("TYPE", "CORE")
                        map.putString("ACTION", "NUDGE_USER_IDENTIFIER_FAILURE")
                    }
                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }

                }

                else if(event.action == NCM.NUDGE_TRACK_EVENT.name){
                    // DATA is the converted event data; a null event.data makes putMap store null.
                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    reactCtx?.let {
                        map.putString("TYPE", "CORE")
                        map.putString("ACTION", "NUDGE_TRACK_EVENT")
                        map.putMap("DATA",  event.data?.let { convertHashMapToWritableMap(it) })
                    }

                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }
                }

                else if(event.action == NCM.NUDGE_REWARD_RECEIVED.name){
                    // Same shape as the track branch, with ACTION NUDGE_REWARD_RECEIVED.
                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    reactCtx?.let {
                        map.putString("TYPE", "CORE")
                        map.putString("ACTION", "NUDGE_REWARD_RECEIVED")
                        map.putMap("DATA",  event.data?.let { convertHashMapToWritableMap(it) })
                    }

                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }

                }
            }

            is NudgeUICallback ->{

                // UI events use the same TYPE, ACTION and DATA shape with TYPE "UI".
                if(event.action == NCM.NUDGE_EXPERIENCE_OPEN.name){
                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    reactCtx?.let {
                        map.putString("TYPE", "UI")
                        map.putString("ACTION", "NUDGE_EXPERIENCE_OPEN")
                        map.putMap("DATA",  event.data?.let { convertHashMapToWritableMap(it) })
                    }

                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }
                }

                else if(event.action == NCM.NUDGE_EXPERIENCE_DISMISS.name){
                    // Same shape, with ACTION NUDGE_EXPERIENCE_DISMISS.
                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    reactCtx?.let {
                        map.putString("TYPE", "UI")
                        map.putString("ACTION", "NUDGE_EXPERIENCE_DISMISS")
                        map.putMap("DATA",  event.data?.let { convertHashMapToWritableMap(it) })
                    }

                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }

                }
                else if(event.action == NCM.NUDGE_EXPERIENCE_HIDDEN.name){
                    // Same shape, with ACTION NUDGE_EXPERIENCE_HIDDEN.
                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    reactCtx?.let {
                        map.putString("TYPE", "UI")
                        map.putString("ACTION", "NUDGE_EXPERIENCE_HIDDEN")
                        map.putMap("DATA",  event.data?.let { convertHashMapToWritableMap(it) })
                    }

                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }

                }
                else if(event.action == NCM.NUDGE_COMPONENT_CTA_CLICK.name){

                    // Same shape for CTA clicks, with ACTION NUDGE_COMPONENT_CTA_CLICK.
                    val ctx = context
                    val reactCtx = ctx as? ReactContext
                    val map = Arguments.createMap()

                    Log.d("eventData for click","callig butto ere")
                    reactCtx?.let {
                        map.putString("TYPE", "UI")
                        map.putString("ACTION", "NUDGE_COMPONENT_CTA_CLICK")
                        map.putMap("DATA",  event.data?.let { convertHashMapToWritableMap(it) })
                    }

                    reactCtx?.let {
                        it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            ?.emit("NUDGE_CALLBACKS", map)
                    }
                    Log.d("eventData for click","callig butto ere")
                }
            }
        }
    }

    /**
     * Deep copy of a bridge map into plain Kotlin values: every Number becomes Double (3 becomes
     * 3.0), nested maps become HashMaps and arrays become Lists. Key order is not kept.
     */
    fun convertReadableMapToHashMap(readableMap: ReadableMap): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        val iterator = readableMap.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (readableMap.getType(key)) {
                ReadableType.Null -> map[key] = null
                ReadableType.Boolean -> map[key] = readableMap.getBoolean(key)
                ReadableType.Number -> map[key] = readableMap.getDouble(key)
                ReadableType.String -> map[key] = readableMap.getString(key)
                ReadableType.Map -> map[key] = convertReadableMapToHashMap(readableMap.getMap(key)!!)
                ReadableType.Array -> map[key] = convertReadableArrayToList(readableMap.getArray(key)!!)
            }
        }
        return map
    }

    /**
     * Array counterpart of the map converter; nested values are handled by mutual recursion.
     */
    fun convertReadableArrayToList(readableArray: ReadableArray): List<Any?> {
        val list = mutableListOf<Any?>()
        for (i in 0 until readableArray.size()) {
            when (readableArray.getType(i)) {
                ReadableType.Null -> list.add(null)
                ReadableType.Boolean -> list.add(readableArray.getBoolean(i))
                ReadableType.Number -> list.add(readableArray.getDouble(i))
                ReadableType.String -> list.add(readableArray.getString(i))
                ReadableType.Map -> list.add(convertReadableMapToHashMap(readableArray.getMap(i)!!))
                ReadableType.Array -> list.add(convertReadableArrayToList(readableArray.getArray(i)!!))
            }
        }
        return list
    }

    /**
     * Reverse direction, from Kotlin values to a bridge map. Any value that is not a String, Int,
     * Double, Boolean, Map or List is sent as its toString text, so a Long 5 becomes "5" and a
     * null becomes "null".
     */
    fun convertHashMapToWritableMap(hashMap: HashMap<String, Any?>): WritableMap {
        val writableMap: WritableMap = Arguments.createMap()

        for ((key, value) in hashMap) {
            when (value) {
                is String -> writableMap.putString(key, value)
                is Int -> writableMap.putInt(key, value)
                is Double -> writableMap.putDouble(key, value)
                is Boolean -> writableMap.putBoolean(key, value)
                is Map<*, *> -> writableMap.putMap(
                    key,
                    convertHashMapToWritableMap(value as HashMap<String, Any?>)
                )

                is List<*> -> writableMap.putArray(key, convertListToWritableArray(value))
                else -> writableMap.putString(key, value.toString())
            }
        }

        return writableMap
    }

    /**
     * Array counterpart with the same type rules, appending items in list order.
     */
    fun convertListToWritableArray(list: List<*>): WritableArray {
        val array: WritableArray = Arguments.createArray()

        for (item in list) {
            when (item) {
                is String -> array.pushString(item)
                is Int -> array.pushInt(item)
                is Double -> array.pushDouble(item)
                is Boolean -> array.pushBoolean(item)
                is Map<*, *> -> array.pushMap(convertHashMapToWritableMap(item as HashMap<String, Any?>))
                is List<*> -> array.pushArray(convertListToWritableArray(item))
                else -> array.pushString(item.toString())
            }
        }

        return array
    }

    /**
     * Flattens props for the SDK. Booleans and strings are kept, null strings are dropped, and
     * whole-number doubles become Int (3.0 becomes 3, 2.5 stays 2.5). Nulls, maps and arrays are
     * dropped.
     */
    private fun modifyProps(props: ReadableMap): HashMap<String, Any>? {
        val propsMap = hashMapOf<String, Any>()
        val keys = props.keySetIterator()
        while (keys.hasNextKey()) {
            val key = keys.nextKey()
            when (props.getType(key)) {
                ReadableType.Boolean -> {
                    propsMap[key] = props.getBoolean(key)
                }
                ReadableType.Number -> {
                    val number = props.getDouble(key)
                    // toInt clamps values out of range: 1e10 gives 2147483647, which does not
                    // equal 1e10, so it stays a Double. NaN gives 0, so it stays a Double as well.
                    if (number.toInt().toDouble() == number) {
                        propsMap[key] = number.toInt()
                    } else {
                        propsMap[key] = number
                    }
                }
                ReadableType.String -> {
                    props.getString(key)?.let {
                        propsMap[key] = it
                    }
                }
                else ->{}
            }
        }
        // An empty result becomes null, so callers pass null instead of an empty map.
        return if (propsMap.isEmpty()) null else propsMap
    }
}
