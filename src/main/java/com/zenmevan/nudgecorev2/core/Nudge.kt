/*
 * Provides the SDK's single entry point. initialize builds one Nudge whose init block starts the
 * central repository, dispatches an initialised event, copies styling into NudgeSessionData and
 * builds a CampaignRouter on the main thread. userIdentifier merges rapid identity calls into one
 * batch for userIdentifierInternal, which compares them with the stored UserDetails and calls
 * identify only when needed. track drops blacklisted events, may fire a cached UI trigger through
 * the static trackcall, then sends the event with the user's uid or polls until a uid appears.
 * getInstance throws until initialize has run.
 */
package com.zenmevan.nudgecorev2.core

import android.graphics.Typeface
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.experiences.nudges.core.NudgeFlowController
import com.zenmevan.nudgecorev2.experiences.survey.core.SurveyExperienceHandler
import com.zenmevan.nudgecorev2.localDB.AppDatabase
import com.zenmevan.nudgecorev2.localDB.NudgePreferences
import com.zenmevan.nudgecorev2.models.ComposeViewData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignCallback
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.LeadCallback
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.MapUtils
import com.zenmevan.nudgecorev2.utility.TimeUtils
import com.zenmevan.nudgecorev2.utility.UiTriggerUtils
import com.zenmevan.nudgecorev2.utility.VersionRegistry
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the settings passed to initialize; the constructor is private, so instances come only from
 * the companion.
 */
class Nudge private constructor(
    private val apiKey: String,
    private val debugMode: Boolean,
    private val getDeviceInfo: Boolean,
    private val getLifecycleInfo: Boolean,
    private val typeface: HashMap<String, Typeface>?,
    private val themeColors: HashMap<String, String>?
) {

    companion object {
        /**
         * Set by the first successful initialize and never replaced by the code shown, so every
         * later getInstance returns that first object and its settings.
         */
        private var instance: Nudge? = null
        private var debugMode: Boolean = false
        /**
         * Filled from the instance's init block with the key the instance was built with.
         */
        private var apiKey: String? = null
        private var getDeviceInfo: Boolean = false
        private var getLifecycleInfo: Boolean = false
        /**
         * Throws IllegalStateException until initialize has created the instance.
         */
        @JvmStatic
        fun getInstance(): Nudge = instance
            ?: throw IllegalStateException("Nudge is not initialized, call initialize() method first.")

        @JvmStatic
        fun initialize(
            apiKey: String,
            debugMode: Boolean,
            getDeviceInfo: Boolean,
            getLifecycleInfo: Boolean,
            typeface: HashMap<String, Typeface>? = null,
            themeColors: HashMap<String, String>? = null
        ) {
            // A second call, even with a different apiKey or flags, only prints a message and
            // keeps the existing instance.
            if (instance == null) {
                instance = Nudge(apiKey, debugMode, getDeviceInfo, getLifecycleInfo, typeface, themeColors)
            } else {
                println("Nudge is already initialized. Skipping re-initialization.")
            }
        }

        /**
         * Static receiver for campaign data. track hands it both a locally matched UI-trigger task
         * and campaigns returned by the backend; while it is null, both hand-offs are skipped.
         */
        var trackcall: CallbackInterface? = null
        fun setTrackCall(trackcall: CallbackInterface ) {
            Nudge.trackcall = trackcall

        }

        interface CallbackInterface{
            /**
             * event is "internal" for a local UI-trigger match and the tracked event name for a
             * backend response; taskDetails is the task status and destinationRoot is the
             * trigger's rootID or the response's default_root.
             */
            fun onTrackDataReceived(
                trackData: Any,
                event:String,
                rewards: JSONArray?,
                taskDetails: JSONObject?,
                eventProperty: HashMap<String, Any>?,
                userDetails: UserDetails,
                destinationRoot:String?,
                rootparameters: HashMap<String,Any>? = null)

        }



        @JvmField
        var nextCallGlobal: Function? = null

    }

    interface Function {
        fun apply()
    }

    /**
     * String-based result callback used by identify, track, sign-out and lead calls; track's
     * messages name the event.
     */
    interface NudgeResponse {
        fun onFailure(error: String)

        fun onSuccess(response: String)
    }

    /**
     * Typed variant; getUserDetails delivers the parsed user map through it.
     */
    interface NudgeResponseWithData<T> {
        fun onFailure(error: String)

        fun onSuccess(data: T)
    }


    /**
     * Lives as long as the instance and is not cancelled anywhere in the code shown, so debounced
     * identify jobs are not tied to any screen.
     */
    private val coroutineScope =
        CoroutineScope(Dispatchers.IO) // Single coroutine scope for all debounced calls
    /**
     * Only the most recent scheduled identify job; each userIdentifier call cancels it before
     * scheduling a new one.
     */
    private var debounceJob: Job? = null // Job for the pending debounced call
    /**
     * Guards the latest* fields, collectedProperties and debounceJob. It is taken both when a call
     * is recorded and when the debounced job takes the batch.
     */
    private val lock = Any() // Lock object for thread safety
    /**
     * The latest* fields hold values from calls inside the current debounce window. A null
     * argument keeps the earlier value, and all of them except latestExternalId are reset once the
     * batch is sent.
     */
    private var latestExternalId: String? = null
    private var latestName: String? = null
    private var latestEmail: String? = null
    private var latestPhoneNumber: String? = null
    private var latestReferralCode: String? = null
    private var latestOnResult: NudgeResponse? = null
    /**
     * Union of properties from all calls in the window; for the same key, the later call's value
     * wins.
     */
    private val collectedProperties: ConcurrentHashMap<String, Any> = ConcurrentHashMap()


    init {

        // Registers the core version before the repository or any callback is touched.
        VersionRegistry.registerCoreVersion()
        // A repository failure is only logged and the instance is still created. Later code
        // reaches the repository through requireInstance() with safe calls and skips the work when
        // it yields null.
        try {
            NudgeCentralRepository.initialize2(apiKey)

        } catch (e: Exception) {
            Logger.error(
                "",
                "${NudgeLoggerEnum.NCR}: Initialised Failed"
            )

        }
        // Payload of the NUDGE_INITIALISED event sent to global callback listeners.
        val data = hashMapOf<String, Any>(
          "sdk_version" to "7.0.12"
        )

        // A failing listener is logged and does not stop initialisation.
        try {
            val event = NCM.NUDGE_INITIALISED.name
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeCoreCallback(event , data)
            )
        } catch (e: Exception) {
            Logger.error("", "CALLBACK FAILED IN SDK INIT")
        }

        Logger.info(
            "",
            "${NudgeLoggerEnum.CORE}: Initialised Version: 7.0.12"
        )
        // Copies the key into the companion, where it outlives this constructor call.
        Nudge.apiKey = this.apiKey


        NudgeSessionData.debugMode = debugMode
        // Only non-null styling maps overwrite NudgeSessionData, so whatever it already holds
        // stays when initialize gets no typeface or colors.
        if(typeface != null){
            NudgeSessionData.typeface = typeface!!
        }
        if(themeColors != null){
            NudgeSessionData.colors = themeColors!!
        }
        // A stored user without a uid has not been given one by the backend. Passing the stored
        // fields through userIdentifier sends identify again via the debounce path.
        val userDetails = NudgeCentralRepository.requireInstance()?.userDetails
        Logger.info("", "0")
        if (userDetails != null && userDetails.uid == null) {
            userIdentifier(
                userDetails.externalId,
                userDetails.name,
                userDetails.email,
                userDetails.phone,
                userDetails.properties
            )

        }
        Logger.info("", "1")
        // The router gets the application context from NudgeSessionData and both experience
        // handlers. Nudge does not keep the router object, and a failure while building it is only
        // logged.
        CoroutineScope(Dispatchers.Main).launch {
           try {
               Logger.info(
                   "", "${NudgeLoggerEnum.PROVIDER}: Initialised"
               )
               CampaignRouter(
                   context = NudgeSessionData.applicationContext,
                   experiences = listOf(
                       // Register implementations
                       NudgeFlowController(),
                       SurveyExperienceHandler(),
                        )
               )
           } catch (e: Exception) {
               Logger.error(
                   "", "${NudgeLoggerEnum.PROVIDER}: Initialised Failed"
               )
           }



        }

    }

    /**
     * Stores the view's bounds in NudgeSessionData under label; calling again with the same label
     * replaces the earlier bounds.
     */
    fun addComposeView(label: String, x: Float, y: Float, height: Float, width: Float) {
        val view = ComposeViewData(x, y, height, width)
        NudgeSessionData.composeViews.put(label , view)

    }

    /**
     * Single hand-off from the debounced job to userIdentifierInternal, passing the batched values
     * through unchanged.
     */
    private fun callUserIdentifier(
        externalId: String,
        name: String?,
        email: String?,
        phoneNumber: String?,
        properties: HashMap<String, Any>?,
        referral_code: String?,
        onResult: NudgeResponse?

    ) {
        Log.d("External Id Final", "${externalId}")
        userIdentifierInternal(externalId, name, email, phoneNumber, properties,referral_code, onResult)
    }


    /**
     * Builds the identify payload and picks one of three paths based on the stored UserDetails.
     * With no stored user, it saves the user and identifies. If the details changed, it merges
     * properties, saves and identifies. If they are unchanged, it identifies only when there is no
     * uid or a referral code is given. An exception is only logged, and onResult is not called.
     */
    private fun userIdentifierInternal(
        externalId: String,
        name: String? = null,
        email: String? = null,
        phoneNumber: String? = null,
        properties: HashMap<String, Any>? = null,
        referral_code: String? = null,
        onResult: NudgeResponse? = null
    )
     {

         Logger.info(
             "",
             "User Identifier Called with properties: ${properties}"
         )
         Logger.debug(
             "Apply Referral Code",
             "${referral_code}"
         )
        try {

            // Keys are lowercased first, so "Plan" and "plan" become one key; when two keys differ
            // only by case, which value survives depends on HashMap iteration order.
            val lowerCaseProperties = convertKeysToLowercase(properties)

            // Splits properties by value type into the maps sent as props_int, props_text,
            // props_bool and props_float.
            val categorizedProperties = UiTriggerUtils.categorizeProperties(lowerCaseProperties)



            // ext_id and the four typed property maps are always present; name, email, phone,
            // session_id and uid are added only when they have values.
            val userJSONObject = mutableMapOf(
                "ext_id" to externalId,
                "props_int" to categorizedProperties.intProperties,
                "props_text" to categorizedProperties.textProperties,
                "props_bool" to categorizedProperties.booleanProperties,
                "props_float" to categorizedProperties.floatProperties

            )
            // An empty string counts as absent, so a blank name, email or phone is simply not
            // sent.
            if (name != null && name != "") {
                userJSONObject["name"] = name
            }

            if (email != null && email != "") {
                userJSONObject["email"] = email
            }

            if (phoneNumber != null && phoneNumber != "") {
                userJSONObject["phone"] = phoneNumber
            }

             // Attaches the repository's current session id when one exists.
             val sessionID = NudgeCentralRepository.requireInstance()?.sessionId

             if (sessionID != null)
             {
                 userJSONObject["session_id"] = sessionID
             }

            val userDetails = NudgeCentralRepository.requireInstance()?.userDetails
            Logger.debug("User Details103","$userDetails")
            // No stored user: the local record is written first with no uid and no refCode, then
            // identify sends every property from this batch.
            if (userDetails == null) {

                val userDetails = UserDetails(
                    externalId,
                    null,
                    name,
                    email,
                    phoneNumber,
                    null,
                    lowerCaseProperties
                )
                 // saveUserDetails is called on the companion but only when a repository instance
                 // exists.
                 if(NudgeCentralRepository.requireInstance() != null) {
                     NudgeCentralRepository.saveUserDetails(userDetails)
                 }

                (NudgeCentralRepository.requireInstance())?.identify(userDetails = userJSONObject,referral_code,
                   onResult
                )
                 Logger.info(
                     "",
                     "${NudgeLoggerEnum.IDENTIFIER}: User Identifier For New User: $externalId Successful"
                 )

            } else {


                Logger.info(
                    "",
                    "u identifier 1"
                )

                // mergeMaps returns a pair. first becomes the stored property map, and second is
                // the source for the typed property maps in the payload.
                val mergedProperties =   MapUtils.mergeMaps(lowerCaseProperties,userDetails.properties)
                val mergedMap = mergedProperties.first
                val updatedProperties =   mergedProperties.second

                // Compares this call's fields and lowercased properties with the stored record;
                // only a change leads to saving and sending the merged data.
                if (
                    UiTriggerUtils.hasUserDetailsChanged(
                        externalId,
                        name,
                        email,
                        phoneNumber,
                        lowerCaseProperties,
                        userDetails
                    )
                ) {


                    Logger.info(
                        "",
                        "u identifier 2 ${updatedProperties}"
                    )

                    // uid and refCode carry over from the stored record. name, email and phone
                    // take this call's values even when they are null.
                    val details = UserDetails(
                        externalId,
                        uid = userDetails.uid,
                        name,
                        email,
                        phoneNumber,
                        refCode = userDetails.refCode,
                        properties = mergedMap?.toMutableMap() as? HashMap<String, Any>
                    )


                    // The payload keys were all set when it was built, so each check below passes
                    // and every typed map is replaced with the one built from the pair's second
                    // map.
                    val categorizedProperties =
                        UiTriggerUtils.categorizeProperties(updatedProperties?.toMutableMap() as? HashMap<String, Any>)

                    if (userJSONObject.containsKey("props_int")) {
                        userJSONObject["props_int"] = categorizedProperties.intProperties
                    }

                    if (userJSONObject.containsKey("props_text")) {
                        userJSONObject["props_text"] = categorizedProperties.textProperties
                    }

                    if (userJSONObject.containsKey("props_bool")) {
                        userJSONObject["props_bool"] = categorizedProperties.booleanProperties
                    }

                    if (userJSONObject.containsKey("props_float")) {
                        userJSONObject["props_float"] = categorizedProperties.floatProperties
                    }

                    // A known uid is sent alongside ext_id.
                    if (userDetails.uid != null){
                        userJSONObject["uid"] = userDetails.uid!!
                    }

                    Logger.debug(
                        "User Details103","$details"
                    )
                    if(NudgeCentralRepository.requireInstance() != null) {
                        NudgeCentralRepository.saveUserDetails(details)
                    }

                    (NudgeCentralRepository.requireInstance())?.identify(
                        userDetails = userJSONObject,referral_code,
                        onResult

                    )
                } else {

                    // Unchanged details without a uid are sent again; track waits for a uid before
                    // it sends events.
                    if (userDetails.uid == null){

                        Logger.info(
                            "",
                            "${NudgeLoggerEnum.IDENTIFIER}: UserIdentifier Internal"
                        )
                        (NudgeCentralRepository.requireInstance())?.identify(
                            userDetails = userJSONObject,referral_code,
                            onResult
                        )

                    } else {
                        // With a uid and unchanged details, identify runs only when a referral
                        // code is given. Otherwise nothing is sent and onResult is not invoked.
                        if(referral_code != null)
                        {
                            Logger.info(
                                "",
                                "${NudgeLoggerEnum.IDENTIFIER}: UserIdentifier With Referral Code"
                            )
                            (NudgeCentralRepository.requireInstance())?.identify(
                                userDetails = userJSONObject,referral_code,
                                onResult
                            )
                        }
                    }


                }

            }


        } catch (e: Exception) {
            Logger.error(
                "",
                "${NudgeLoggerEnum.IDENTIFIER}: Failed"
            )

        }

    }

    /**
     * Drops the bounds stored by addComposeView; an unknown label has no effect.
     */
    fun removeComposeView(label: String) {

        NudgeSessionData.composeViews.remove(label)
    }

    /**
     * Recursively converts a JSONObject. Nested objects become maps, JSON null becomes the text
     * "null", and arrays are kept as JSONArray instances.
     */
    private fun jsonToMap(jsonObject: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)
            map[key] = when (value) {
                is JSONObject -> jsonToMap(value)
                JSONObject.NULL -> "null"
                else -> value
            }
        }
        return map
    }


    /**
     * User Identifier API
     *
     * This function identifies and updates the user's information locally. It checks if the user information exists locally,
     * and if not, calls the user identification API.
     * If the user information is the same as the one sent previously, the API is not called.
     * Calls made within a short window are combined into a single identification.
     *
     * @param externalId : This is a unique identification associated with the user.
     * @param name: Name of the user.
     * @param email: Email of the user.
     * @param phoneNumber: Phone number of the user.
     * @param properties: Additional user metadata in HashMap<String, Any> format. Optional.
     * @param referral_code: Referral code to apply. Optional.
     * @param onResult: Callback for success and failure. Optional.
     *
     * @return This method does not return any specific destination object.
     */
    fun userIdentifier(
        externalId: String,
        name: String? = null,
        email: String? = null,
        phoneNumber: String? = null,
        properties: HashMap<String, Any>? = null,
        referral_code: String? = null,
        onResult: NudgeResponse? = null)
    {
        // Calls within 50 ms merge into one identify. For example, userIdentifier("a", name = "X")
        // followed 20 ms later by userIdentifier("b", email = "e") cancels the first job. One
        // identify then goes out with ext_id "b", name "X" and email "e".
        synchronized(lock) { // Ensure thread safety
            try {

                Log.d("External Id", "${externalId}")
                // Collect properties across debounced calls
                properties?.forEach { (key, value) ->
                    collectedProperties[key] = value
                }

                // externalId always takes the newest value, while null arguments keep values from
                // earlier calls in the window.
                latestExternalId = externalId
                latestName = name ?: latestName
                latestEmail = email ?: latestEmail
                latestPhoneNumber = phoneNumber ?: latestPhoneNumber
                latestReferralCode = referral_code ?: latestReferralCode
                latestOnResult = onResult ?: latestOnResult

                // Cancel the previous debounce job
                debounceJob?.cancel()
                // Schedule the new debounce job
                debounceJob = coroutineScope.launch(CoroutineName(externalId)) {
                    // A newer call cancels this job while it is in the delay below, so only a job
                    // that waits 50 ms with no later call runs the batch.
                    Log.d("Debounce", "Starting new job: ${coroutineContext[Job]?.hashCode()}")
                    delay(50) // 50ms debounce window for all calls

                    // Taking the lock again stops a concurrent call from adding to the batch while
                    // it is copied and cleared.
                    synchronized(lock) { // Ensure thread safety during data execution
                        try {

                            // Grab the current collected properties and call the action
                            val finalProperties =
                                collectedProperties.toMap(HashMap()) // Make a copy of the collected data
                            val finalExternalId = latestExternalId ?: "NA"
                            val finalName = latestName
                            val finalEmail = latestEmail
                            val finalPhoneNumber = latestPhoneNumber
                            val finalReferralCode = latestReferralCode
                            val finalOnResult = latestOnResult

                            // Clear collected properties for the next batch
                            collectedProperties.clear()
                            // Fields are reset after copying so the next window starts empty;
                            // latestExternalId is kept for the next batch.
                            latestName = null
                            latestEmail = null
                            latestPhoneNumber = null
                            latestReferralCode = null
                            latestOnResult = null

                            // Execute the final action with combined properties
                            callUserIdentifier(
                                externalId = finalExternalId,
                                name = finalName,
                                email = finalEmail,
                                phoneNumber = finalPhoneNumber,
                                referral_code = finalReferralCode,
                                properties = finalProperties,
                                onResult = finalOnResult
                            )
                        }  catch (e: Exception) {
                            // A failure in the batch is only logged, and the caller's onResult is
                            // not told.
                            Log.d("Debounce", "Debounce failed")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d("Nudge", "Exception in userIdentifier ${e.message}")

            }
        }
    }




    /**
     * Returns null for null input. For example, {"Plan": "pro", "AGE": 3} becomes {"plan": "pro",
     * "age": 3}.
     */
    fun convertKeysToLowercase(properties: HashMap<String, Any>?): HashMap<String, Any>? {
        return properties?.mapKeys { it.key.lowercase() }?.toMap(hashMapOf()) as HashMap<String, Any>?
    }



    /**
     * User Track API
     *
     * This function tracks an event for the current user. If the user is not identified yet,
     * the event is tracked once the user becomes available.
     *
     * @param event : Event Name.
     * @param properties: HashMap of Object “parameter”
     * @param onResult: Callback for success and failure. Optional.
     *
     * @return This method does not return any specific destination object. Instead, the success or error handling depends on the implementation.
     */

    fun track(event: String, properties: HashMap<String, Any>? = null, onResult: NudgeResponse? = null) {

        // An empty event name is only logged; onResult is not called.
        if (event.isNotEmpty()) {
            Logger.info(
                "",
                "User Track Called"
            )
            try {

                val lowerCaseProperties = convertKeysToLowercase(properties)

                // optString falls back to the text "null" for events not listed, so only events
                // present in blacklistedEvents are dropped.
                val blackListedEvent =
                    (NudgeCentralRepository.requireInstance())?.blacklistedEvents?.optString(
                        event,
                        "null"
                    )
                if (blackListedEvent != "null" && blackListedEvent != null) {
                    Logger.info(
                        "",
                        "${NudgeLoggerEnum.TRACK}: Track for Event $event is Blacklisted"
                    )

                } else {
                    // The cached UI-trigger check runs before any network call, so a matching
                    // trigger fires right away with the cached task, apart from the backend
                    // response below.
                    val triggerConditionsMet = UiTriggerUtils.checkUiTriggerConditions(event, lowerCaseProperties)
                    // The trigger is read under the map's own monitor and looked up by the exact
                    // event name.
                    val uiTrigger = synchronized(NudgeSessionData.uiTrigger) {
                        NudgeSessionData.uiTrigger[event]
                    }

                    val userSDK = NudgeCentralRepository.requireInstance()?.userDetails
                    // All five conditions must hold. With no identified user or no trackcall, the
                    // local trigger is skipped, but the event itself is still sent or queued
                    // below.
                    if (triggerConditionsMet && trackcall != null && uiTrigger != null && userSDK != null && userSDK.uid != null) {

                        val task =
                            uiTrigger.taskId?.let {
                                NudgeCentralRepository.requireInstance()
                                    ?.getTask(it)
                            }


                        if (task != null) {
                            // The stored status text for the task, if any, is parsed back into a
                            // JSONObject and passed as taskDetails, with "internal" as the event
                            // name.
                            trackcall!!.onTrackDataReceived(
                                task,
                                "internal",
                                uiTrigger.rewards,
                                if (NudgeSessionData.taskStatus[uiTrigger.taskId] != null) (NudgeSessionData.taskStatus[uiTrigger.taskId])?.let {
                                    JSONObject(it)
                                } else null,
                                lowerCaseProperties,
                                userSDK,
                                uiTrigger.rootID,

                            )
                        }
                    }
                    // Polls 100 ms apart, with 30 counted retries. A retry is counted only on
                    // polls that find user details, so counted polls cover about 3000 ms.
                    var maxRetries = 30

                    // The same typed split as identify, sent with the event.
                    val properties = UiTriggerUtils.categorizeProperties(lowerCaseProperties)

                    val user = userSDK

                    // Without a uid the event is not dropped. A background loop polls the
                    // repository and calls track again once a uid exists and localVersion is not
                    // -1.
                    if (user == null || user.uid == null) {

                        if (user == null) Logger.info("", "User is null")
                        // Wait until the user has a uid, then track again
                        CoroutineScope(Dispatchers.IO).launch {
                            while (maxRetries > 0) {

                                val nextUser = NudgeCentralRepository.requireInstance()?.userDetails
                                val local_version =
                                    NudgeCentralRepository.requireInstance()?.localVersion

                                if (nextUser != null) {
                                    if (nextUser.uid != null && (local_version == null || local_version != -1)) {
                                        // Logs 3000 - maxRetries * 100; with 25 retries left it
                                        // logs 500.
                                        Logger.debug("track remaining","Track Api Called With Time Left ${3000 - (maxRetries * 100)} ms")
                                        // The retried call passes no onResult, so the original
                                        // caller's callback is not invoked for a deferred event.
                                        // The call runs the blacklist and UI-trigger checks again.
                                        track(event, lowerCaseProperties)
                                        break // Exit the loop once the event is tracked successfully
                                    }
                                    Logger.debug("Retries Left", "$maxRetries")
                                    maxRetries--
                                }
                                delay(100) // Wait for 100ms before retrying
                            }
                        }
                    } else {

                        // The event payload is keyed by the backend uid rather than the external
                        // id.
                        val event_json = mutableMapOf(
                            "uid" to user.uid,
                            "name" to event,
                            "props_int" to properties.intProperties,
                            "props_text" to properties.textProperties,
                            "props_bool" to properties.booleanProperties,
                            "props_float" to properties.floatProperties



                        )
                        // The timestamp is taken when the payload is built, not when the retry
                        // loop first saw the event.
                        event_json["occurred_at"] = TimeUtils.now()






                        NudgeCentralRepository.requireInstance()?.track(
                            event_json as MutableMap<String, Any>,
                            object : CampaignCallback {
                                // data must contain "id". When status is present it is stored as
                                // text under that id and supplies bucket and triggered; when it is
                                // null, any stored status for the id is removed.
                                override fun onSuccess(data: JSONObject, rewards:JSONArray?, status:JSONObject?) {
                                    val defaultRoot = JsonUtils.getString("default_root",data)
                                    Logger.debug("defaultroot","$defaultRoot")

                                    // A null status removes any stored status for the task.
                                    // getString throws if data has no "id".
                                    if (status != null) NudgeSessionData.taskStatus[data.getString("id")] =  status.toString()
                                    else NudgeSessionData.taskStatus.remove(data.getString("id"))
                                    // Bucket defaults to 0 when status is null or has no bucket;
                                    // for example, {"bucket": 7} stores 7.
                                    NudgeSessionData.rolloutBucket[data.getString("id")] =
                                         (
                                            if (status != null) {
                                                JsonUtils.getInt("bucket",status) ?: 0
                                            } else {
                                                 0
                                                 }

                                                 )

                                    // A campaign counts as triggered unless status explicitly
                                    // carries triggered = false; a missing status or key means
                                    // true.
                                    val campaignStatus = if (status != null) {
                                        JsonUtils.getBoolean("triggered",status) ?: true
                                    } else {
                                        true
                                    }

                                    Logger.debug("campaign status","$campaignStatus")
                                    if (campaignStatus) {

                                        if (trackcall != null)
                                        {
                                            trackcall!!.onTrackDataReceived(
                                                data,
                                                event,
                                                rewards,
                                                status,
                                                lowerCaseProperties,
                                                user,
                                                defaultRoot
                                            )

                                        }

                                    }

                                    // Success is reported whether or not the campaign triggered or
                                    // trackcall was set.
                                    onResult?.onSuccess("Event Tracking for $event is Successful")

                                }

                                // Backend failure is logged and passed to onResult with the event
                                // name and message.
                                override fun onSomethingWentWrong(message: String) {
                                    Logger.info(
                                        "API CALL",
                                        "Track Result: $message"
                                    )
                                    onResult?.onFailure("Event Tracking for $event is Failed for $message")
                                }
                            }

                        )

                    }
                }


            } catch (e: Exception) {
                // Errors thrown while building or sending the event are only logged; onResult is
                // not called.
                Logger.error(
                    "",
                    "${NudgeLoggerEnum.TRACK}: Failed"
                )
            }
        } else {
            Logger.info(
                "",
                "${NudgeLoggerEnum.TRACK}: Event is Empty"
            )
        }

    }

/**
 * User SignOut API
 *
 * This function sets the current user to null and clears the locally stored user data, triggers and app components.
 *
 * @return This method does not return any specific destination object but updates the sign-out state locally.
 */
    fun userSignOut(onResult: NudgeResponse? = null) {
        // Runs on IO. It clears the repository's user, data, assets, blacklist and localVersion,
        // then the session's triggers and components, the preferences and the local database, and
        // reports the result on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                (NudgeCentralRepository.requireInstance())?.userDetails = null
                (NudgeCentralRepository.requireInstance())?.clearAllData()
                (NudgeCentralRepository.requireInstance())?.clearAssets()
                (NudgeCentralRepository.requireInstance())?.clearBlacklistedEvents()
                (NudgeCentralRepository.requireInstance())?.localVersion = null
                // Replaced with new empty maps rather than cleared in place.
                NudgeSessionData.uiTrigger = hashMapOf()
                NudgeSessionData.appComponents = hashMapOf()
                // Preferences use applicationContext while the database uses
                // NudgeSessionData.context; if either context is null, that store is left
                // untouched.
                NudgeSessionData.applicationContext?.let { NudgePreferences(it).clearAll() }
                val dao =NudgeSessionData.context?.let { AppDatabase.getDatabase(it) }

                dao?.getDao()?.clearAll()

                // Launch a coroutine in the IO thread
                CoroutineScope(Dispatchers.IO).launch {
                    // Task status and rollout buckets are reset in a separate coroutine that is
                    // not awaited, so onSuccess can reach the caller before they are cleared.
                    userSignOutCleanup()
                }


                withContext(Dispatchers.Main) {
                    Logger.info(
                        "${NudgeLoggerEnum.USER_SIGNOUT}",
                        "Successful"
                    )
                    // Delivered on the main thread once the synchronous clearing above has
                    // finished.
                    onResult?.onSuccess("User Sign-out Successful")

                }

            } catch (e: Exception) {
                Logger.error(
                    "",
                    "${NudgeLoggerEnum.USER_SIGNOUT}: Failed"
                )
                // Any exception during clearing is reported on the main thread after logging.
                withContext(Dispatchers.Main) {
                    onResult?.onFailure("User Sign-out Failed")

                }

            }
        }


    }



    /**
     * Clears what the backend told about the signed-out user's campaigns: task status and
     * rollout buckets.
     */
    private fun userSignOutCleanup() {
        NudgeSessionData.taskStatus = HashMap()
        NudgeSessionData.rolloutBucket = HashMap()
    }

    /**
     * One lead for addLeads; its properties go through the same lowercase and typing steps as
     * identify.
     */
    data class NudgeReferralLead(
        val externalId: String,
        val name: String? = null,
        val email: String? = null,
        val phoneNumber: String? = null,
        val properties: HashMap<String, Any>? = null
    )

    /**
     * User addLeads API
     *
     * This function adds referral leads for the current user.
     *
     * @param leads: the leads to add
     * @param onResult: returns the callback for onsuccess and onFailed
     */

    fun addLeads(leads: List<NudgeReferralLead>, onResult: NudgeResponse? = null) {
        /**
         * Each lead becomes one entry under "referees". Unlike identify, empty strings for name,
         * email or phone are still sent; only null is left out.
         */
        try {

            val body: HashMap<String, Any> = hashMapOf()

            val referralsJSONArray = mutableListOf<Map<String, Any?>>()

            for (referral in leads) {

                val lowerCaseProperties = convertKeysToLowercase(referral.properties)
                val properties = UiTriggerUtils.categorizeProperties(lowerCaseProperties)

                val referralMap = mutableMapOf(
                    "ext_id" to referral.externalId,
                    "props_int" to properties.intProperties,
                    "props_text" to properties.textProperties,
                    "props_bool" to properties.booleanProperties,
                    "props_float" to properties.floatProperties


                )

                referral.name?.let { referralMap["name"] = it }
                referral.email?.let { referralMap["email"] = it }
                referral.phoneNumber?.let { referralMap["phone"] = it }

                referralsJSONArray.add(referralMap)
            }

            body["referees"] = referralsJSONArray

            // LeadCallback receives onResult, which may be null.
            val callback = LeadCallback(onResult)

            (NudgeCentralRepository.requireInstance())?.addLeads(body,callback)

        } catch (e: Exception) {
            // Handle any exceptions
            Logger.error(
                "",
                "Lead Addition: Failed"
            )
        }

    }

    /**
     * Without a stored uid, an empty string is passed to fetchUserDetails. A null repository
     * throws at !! and ends in onFailure, and an empty response yields an empty map.
     */
    fun getUserDetails(onResult: NudgeResponseWithData<Map<String, Any>>? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val uid = NudgeCentralRepository.requireInstance()!!.userDetails?.uid ?: ""
                val userDetails = NudgeCentralRepository.requireInstance()!!.fetchUserDetails(uid)
                var map: Map<String, Any>
                // Convert to Map using Gson
                if (userDetails.isNotEmpty()) {
                    // Gson maps JSON numbers to Double, so an integer field arrives as, for
                    // example, 3.0. client_ext_id is then removed from the map before it is
                    // returned.
                    map = Gson().fromJson(userDetails, object : TypeToken<Map<String, Any>>() {}.type)

                    // Remove "client_ext_id"
                    map = map.minus("client_ext_id") // Kotlin has a built-in minus function for maps
                } else {
                    map = mapOf()
                }





                // Both success and failure reach the caller on the main thread.
                withContext(Dispatchers.Main) {
                    onResult?.onSuccess(map)
                }
            } catch (e: Exception) {
                val errorMessage ="Failed to fetch user details: ${e.message}"
                withContext(Dispatchers.Main) {
                    onResult?.onFailure(errorMessage)
                }
            }
        }
    }

    /**
     * Typed property buckets; fractional values are held as Double.
     */
    data class CategorizedProperties(
        val textProperties: Map<String, String>,
        val intProperties: Map<String, Int>,
        val floatProperties: Map<String, Double>,
        val booleanProperties: Map<String, Boolean>
    )


}
