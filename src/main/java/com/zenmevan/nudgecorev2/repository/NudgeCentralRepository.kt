package com.zenmevan.nudgecorev2.repository

import android.content.Context
import android.graphics.Typeface
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import com.zenmevan.nudgecorev2.experiences.RewardDelivery.RewardDeliveryUi
import com.zenmevan.nudgecorev2.localDB.NudgePreferences
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UITriggerData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.utility.DeviceInfoCollector
import com.zenmevan.nudgecorev2.utility.IdGenerator
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NudgeApiClient
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import com.zenmevan.nudgecorev2.utility.VersionRegistry
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends one trace record per call. startTime and endTime are shared references, so their values
 * are read when invoke runs, not when this object is built.
 */
internal class TraceRequestLambda(
    private val api: String,
    private val repository: NudgeCentralRepository,
    private val startTime: Ref.LongRef,
    private val endTime: Ref.LongRef,
    private val traceId: String,
    private val spanId: String
) {
    fun invoke() {
        try {
            val deviceInfo = repository.deviceInfo
            // A null deviceInfo or a missing timezone key is sent as the string "null", because
            // toString on a nullable value does not throw.
            val json = Gson().toJson(
                mutableMapOf(
                    "api" to api,
                    "timezone" to deviceInfo?.get(DEVICE_DETAILS.TIMEZONE.value).toString(),
                    "startTime" to startTime.element,
                    "endTime" to endTime.element,
                    "platform" to repository.platform,
                    "traceId" to traceId,
                    "spanId" to spanId,
                    "session_id" to repository.sessionId,
                    "installed_sdks" to repository.sdkVersions.toString()
                )
            )

            val body = json.toRequestBody("application/json".toMediaTypeOrNull())
            val url = NudgeSessionData.globalUrl + "internal/fe/trace"
            val request = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("apikey", repository.apiKey)
                .addHeader("p", repository.platform.toString())
                .tag("traceApi")
                .url(url)
                .post(body)
                .build()

            NudgeApiClient.enqueueRequest(request, "traceApi", TraceCallback())
        } catch (e: Exception) {
            // Errors while building or enqueueing the request are only logged, so tracing never
            // throws into its caller.
            Logger.debug("traceid", e.message.toString())
        }
    }

    internal class TraceCallback : ResponseCallback {
        override fun onSuccess(response: Response) {
            // The body is never read. Closing the response releases its connection back to OkHttp.
            response.close()
        }

        override fun onFailure(error: String) {
            Logger.debug("traceId", error)
        }
    }
}

/**
 * The SDK's one link to its backend: the session, the stored user and everything the fetch call
 * brought (tasks, assets, reward templates, fonts, custom APIs). Calls go to
 * NudgeSessionData.baseUrl + a path named after what they do.
 */
class NudgeCentralRepository private constructor(val apiKey: String) {
    val sessionId: String = IdGenerator.generate()
    val platform: Int = NudgeSessionData.platformEnum
    val sdkVersions: HashMap<String, String> = VersionRegistry.getSdkVersions()
    var deviceInfo: LinkedHashMap<String, Any>? = null
    var userDetails: UserDetails? = null

    /**
     * The c_ver of the last fetch, -1 when none was ever stored, null after sign-out.
     */
    var localVersion: Int? = null

    /**
     * Event names from the fetch, each a key (value true) so track can look one up.
     */
    var blacklistedEvents: JSONObject? = null
    var apis: JSONObject? = null
    val counters = HashMap<String, Int?>()
    private val tasks = ConcurrentHashMap<String, JSONObject>()
    private var assets: JSONObject? = null
    private var rewardsAssets: JSONObject? = null
    private var rwdTemps: JSONObject? = null
    private var sa: JSONObject? = null

    companion object {
        private var instance: NudgeCentralRepository? = null

        /**
         * Throws IllegalStateException until initialize2 has run.
         */
        @JvmStatic
        fun requireInstance(): NudgeCentralRepository = instance
            ?: throw IllegalStateException("NudgeCentralRepository is not initialized, call Nudge.initialize() first.")

        /**
         * Builds the repository for apiKey, loads the stored user and config version, then sends
         * init, whose answer decides whether to fetch.
         */
        fun initialize2(apiKey: String) {
            val repository = NudgeCentralRepository(apiKey)
            instance = repository
            val context = NudgeSessionData.applicationContext ?: NudgeSessionData.context!!
            repository.deviceInfo = DeviceInfoCollector.collectDeviceInfo(context)
            // Reading the stored user also sets repository.userDetails.
            NudgePreferences(context).getUserDetails()
            repository.localVersion = NudgePreferences(context).getConfigVersion()
            repository.init()
        }

        /**
         * Stores the details in NudgePref, which also makes them the repository's user.
         */
        fun saveUserDetails(userDetails: UserDetails) {
            (NudgeSessionData.applicationContext ?: NudgeSessionData.context)?.let {
                NudgePreferences(it).saveUserDetails(userDetails)
            }
        }

        suspend fun fetchLatest(repository: NudgeCentralRepository, localVersion: Int?, cloudVersion: Int) {
            Logger.debug("Cache Update", "Fetch for version $cloudVersion, local $localVersion")
            repository.fetch(cloudVersion)
        }

        /**
         * Shows each reward of response through the reward template it names.
         */
        fun showRewards(repository: NudgeCentralRepository, response: JSONObject) {
            val rewards = JsonUtils.getArray("rewards", response) ?: return
            for (i in 0 until rewards.length()) {
                val reward = JsonUtils.getObjectAt(rewards, i) ?: continue
                val template = JsonUtils.getString("template", reward)
                    ?.let { name -> repository.rwdTemps?.let { JsonUtils.getObject(name, it) } } ?: continue
                RewardDeliveryUi.showReward(template, reward)
            }
        }

        /**
         * A typeface the app passed at start under fontName, else the downloaded font file named
         * fontName (ff_fv) in the font directory; null when neither exists.
         */
        fun loadTypeface(fontName: String, context: Context): Typeface? {
            NudgeSessionData.typeface[fontName]?.let { return it }
            val file = requireInstance().getFontDirectory(context).listFiles()
                ?.firstOrNull { it.nameWithoutExtension == fontName } ?: return null
            return try {
                Typeface.createFromFile(file)
            } catch (e: Exception) {
                Logger.error("FontText", "Failed to load font ${file.name}: ${e.message}")
                null
            }
        }
    }

    fun getTask(id: String): JSONObject? = tasks[id]

    /**
     * The asset entry for an asset path, looked up in the fetched assets, then in the reward assets.
     */
    fun getAsset(url: String): JSONObject? =
        assets?.let { JsonUtils.getObject(url, it) } ?: rewardsAssets?.let { JsonUtils.getObject(url, it) }

    fun getSaData(): JSONObject? = sa

    /**
     * Whether the referral integration was already applied on this install.
     */
    fun getEnabled(): Boolean? = NudgeSessionData.applicationContext?.let { NudgePreferences(it).getIntegrationFlag() }

    fun getFontDirectory(context: Context): File = File(context.cacheDir, "fonts").apply { mkdirs() }

    fun clearAllData() {
        tasks.clear()
        counters.clear()
        rwdTemps = null
        apis = null
        sa = null
    }

    fun clearAssets() {
        assets = null
        rewardsAssets = null
        NudgeSessionData.baseAssetUrl = ""
    }

    fun clearBlacklistedEvents() {
        blacklistedEvents = null
    }

    /**
     * A request to baseUrl + path with the SDK headers, posting body when given. With refresh
     * tokens on it carries the token as Authorization; no valid token gives no request.
     */
    private suspend fun buildRequest(path: String, body: JSONObject?): Request? {
        val request = Request.Builder()
            .url(NudgeSessionData.baseUrl + path)
            .addHeader("Content-Type", "application/json")
            .addHeader("apikey", apiKey)
            .addHeader("p", platform.toString())
            .addHeader("sdk-ver", sdkVersions["core"].toString())
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaTypeOrNull())) }
        if (NudgeSessionData.isRefreshTokenEnable) {
            request.addHeader("Authorization", NudgeTokenManager.getValidToken(path) ?: return null)
        }
        return request.build()
    }

    private fun send(path: String, body: JSONObject?, apiName: String, callback: ResponseCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            buildRequest(path, body)?.let { NudgeApiClient.enqueueRequest(it, apiName, callback) }
        }
    }

    /**
     * A body holding the user's uid (left out when there is none) and the session id.
     */
    private fun userBody(): JSONObject = JSONObject().put("uid", userDetails?.uid).put("session_id", sessionId)

    fun init() {
        send("init", userBody().put("device", JSONObject(deviceInfo as Map<*, *>? ?: emptyMap<String, Any>()))
            .put("sdk_versions", JSONObject(sdkVersions as Map<*, *>)), "Init", InitCallback(this))
    }

    /**
     * Loads tasks, assets, reward templates, fonts, custom APIs and blacklisted events, then stores
     * version, when given, as the local one. A failed fetch is logged and changes nothing.
     */
    suspend fun fetch(version: Int?) {
        val requestRef = Ref.ObjectRef<Request?>()
        requestRef.element = buildRequest("fetch", null)
        val result = try {
            FetchRequestLambda(this, requestRef)() as FetchResult.Success
        } catch (e: Exception) {
            Logger.error("Fetch Api", e.message)
            return
        }
        val triggers = HashMap<String, UITriggerData>()
        tasks.clear()
        for (i in 0 until (result.tasks?.length() ?: 0)) {
            val task = result.tasks?.let { JsonUtils.getObjectAt(it, i) } ?: continue
            val id = JsonUtils.getString("id", task) ?: continue
            tasks[id] = task
            // A task's ui_trigger {event, conditions?, root?, rewards?, priority?} fires it locally
            // on that event; of two triggers on one event the higher priority wins.
            val trigger = JsonUtils.getObject("ui_trigger", task) ?: continue
            val event = JsonUtils.getString("event", trigger) ?: continue
            val data = UITriggerData(
                JsonUtils.getObject("conditions", trigger), id, task, JsonUtils.getArray("rewards", trigger),
                JsonUtils.getString("root", trigger), JsonUtils.getInt("priority", trigger) ?: 1
            )
            if ((triggers[event]?.priority ?: Int.MIN_VALUE) < data.priority) triggers[event] = data
        }
        synchronized(NudgeSessionData.uiTrigger) {
            NudgeSessionData.uiTrigger.clear()
            NudgeSessionData.uiTrigger.putAll(triggers)
        }
        assets = result.assets
        rewardsAssets = result.rewardsAssets
        rwdTemps = result.rwdTemps
        apis = result.apis
        sa = result.sa
        blacklistedEvents = JSONObject().apply {
            for (i in 0 until (result.blacklistedEvents?.length() ?: 0)) put(result.blacklistedEvents!!.getString(i), true)
        }
        val context = NudgeSessionData.applicationContext ?: NudgeSessionData.context
        result.baseAssetUrl?.let {
            NudgeSessionData.baseAssetUrl = it
            context?.let { c -> NudgePreferences(c).saveAssetUrl(it) }
        }
        // fonts: {prePath, files[]}, each file a path under baseAssetUrl + prePath.
        result.fonts?.let { fonts ->
            JsonUtils.getString("prePath", fonts)?.let {
                NudgeSessionData.fontPrePath = it
                context?.let { c -> NudgePreferences(c).savePrePath(it) }
            }
            val files = Ref.ObjectRef<JSONArray>()
            files.element = JsonUtils.getArray("files", fonts) ?: JSONArray()
            for (i in 0 until files.element.length()) downloadFont(files, i, this)
        }
        if (version != null) {
            localVersion = version
            context?.let { NudgePreferences(it).saveConfigVersion(version) }
        }
        Logger.debug("Fetch Api", "Loaded ${tasks.size} tasks for version $version")
    }

    fun identify(userDetails: MutableMap<String, Any>, referralCode: String?, onResult: Nudge.NudgeResponse?) {
        send("identify", JSONObject(userDetails as Map<*, *>), "Identify", IdentifyCallback(this, onResult, referralCode ?: ""))
    }

    fun track(trackBody: MutableMap<String, Any>, callback: CampaignCallback) {
        CoroutineScope(Dispatchers.IO).launch { TrackEventRequest(trackBody, this@NudgeCentralRepository, callback).execute() }
    }

    fun addLeads(body: HashMap<String, Any>, callback: ResponseCallback) {
        val request = JSONObject(body as Map<*, *>).put("uid", userDetails?.uid).put("session_id", sessionId)
        send("leads", request, "Leads", callback)
    }

    /**
     * The user record the backend holds for uid, as JSON text.
     */
    suspend fun fetchUserDetails(uid: String): String {
        val request = buildRequest("user?uid=$uid", null) ?: throw IllegalStateException("No valid token")
        return suspendCancellableCoroutine { NudgeApiClient.enqueueRequest(request, "UserDetails", ResumeCallback(it)) }
    }

    /**
     * Sends the answers (actions) given to a task; the answer is the task's status and may name a
     * next root and rewards. cb hears the answer when notifyOnSuccess is set.
     */
    fun submitResponse(taskId: String?, payload: JSONArray, cb: ResponseHandler, ikey: String? = null, notifyOnSuccess: Boolean = true) {
        val body = userBody().put("task_id", taskId).put("responses", payload).put("ikey", ikey)
        send("submit", body, "Submit", SubmitCallback(notifyOnSuccess, cb, this))
    }

    /**
     * Keeps the task status a submit answer carries (its "id" names the task), as track does, so
     * the task's next showing reads it.
     */
    fun processNextTask(response: JSONObject) {
        JsonUtils.getString("id", response)?.let { NudgeSessionData.taskStatus[it] = response.toString() }
    }

    fun repairStreak(componentId: String, callback: ResponseHandler) {
        send("streak/repair", userBody().put("task_id", componentId), "StreakRepair", ForwardingCallback(callback))
    }

    fun revealReward(rid: String) {
        send("reward/reveal", userBody().put("rid", rid), "RevealReward", RevealRewardCallback())
    }

    fun fetchReferralCode() {
        val uid = userDetails?.uid ?: return
        send("referral/code?uid=$uid", null, "ReferralCode", RefCodeCallback(this))
    }

    fun applyReferralCode(attributes: HashMap<String, String?>, uid: String) {
        send("referral/apply?uid=$uid", JSONObject(attributes as Map<*, *>), "ApplyReferral", ReferralCallback(this))
    }

    fun fetchCoins() {
        val uid = userDetails?.uid ?: return
        send("coins?uid=$uid", null, "Coins", CoinsCallback(this))
    }

    /**
     * Reports an API call to the trace endpoint under the trace and span ids the backend answered
     * with.
     */
    fun sendTrace(traceId: String, spanId: String, api: String, serverTraceId: String, serverSpanId: String) {
        Logger.debug("traceid", "$api $traceId $spanId")
        val startTime = Ref.LongRef()
        val endTime = Ref.LongRef()
        startTime.element = System.currentTimeMillis()
        endTime.element = startTime.element
        TraceRequestLambda(api, this, startTime, endTime, serverTraceId, serverSpanId).invoke()
    }
}

/**
 * After identify: stores the uid the backend gave, applies a referral code given with it, then
 * refetches (the fetch applies a referral the backend knows of), and loads the user's referral code
 * and coins.
 */
internal suspend fun identifyInBackground(
    repository: NudgeCentralRepository,
    local: UserDetails?,
    referralCode: String,
    uid: String?
) {
    if (uid == null) return
    local?.let { NudgeCentralRepository.saveUserDetails(it) }
    if (referralCode.isNotEmpty()) {
        repository.applyReferralCode(hashMapOf("uid" to uid, "session_id" to repository.sessionId, "ref_code" to referralCode), uid)
    }
    repository.fetch(null)
    repository.fetchReferralCode()
    repository.fetchCoins()
}
