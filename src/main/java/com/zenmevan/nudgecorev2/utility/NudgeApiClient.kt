/*
 * Builds OkHttp requests from a JSON API config and sends them in the background through one
 * shared client. buildRequest picks the HTTP method from the config's numeric code. It renders the
 * URL, body values and header values through TemplateProcessor for a task, and lets caller values
 * override only keys the config already has. Type-2 configs also get SDK headers and a token.
 * enqueueRequest then runs the request on IO coroutines unless a stored block flag is active,
 * reports through ResponseCallback, records a timed block when a 403 response asks for one, and
 * sends a trace when the response carries trace headers.
 */
package com.zenmevan.nudgecorev2.utility

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.localDB.NudgePreferences
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.core.NudgeAuthManager
import com.zenmevan.nudgecorev2.core.NudgeTokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

internal object NudgeApiClient {

    /**
     * Shared by every enqueueRequest call so connections are reused; the pool keeps at most 2 idle
     * connections for 5 minutes, and HTTP/2 is offered before HTTP/1.1.
     */
    val httpClient = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .protocols(
            listOf(
                Protocol.HTTP_2,
                Protocol.HTTP_1_1
            )
        )
        .connectionPool(
            ConnectionPool(2, 5, TimeUnit.MINUTES)
        )
        .build()

    /**
     * Returns the request for the first RequestMethods entry whose code matches. A missing or
     * non-Int "method" throws from the cast before any entry is checked.
     */
    fun buildRequest(taskID: String, apiConfig: JSONObject, request: Map<String, Any>?  ): Request {
                // The URL is rendered once before the loop; .first is the rendered text, which the
                // GET branch may extend with a query string.
                val templateRendered = TemplateProcessor.renderTemplateDetailed(taskID, "${JsonUtils.getString("url", apiConfig)}")
                var apiUserData_url =  templateRendered.first
                for(methods in RequestMethods.entries) {
                    // The config stores methods one higher than their ordinals. For
                    // example, a config "method" of 2 matches code 1, which is sent as POST below.
                    if ( (methods.ordinal + 1) == apiConfig.get("method") as Int) {
                        // Headers and body are copied by reparsing their JSON text, so the
                        // rendering and overrides below never change apiConfig itself.
                        val  apiHeaders = JSONObject((apiConfig.get("headers") as JSONObject).toString())
                        val apiRequest = JSONObject(((apiConfig.get("request") as JSONObject).toString()))
                        Log.d("apiHeaders21",apiHeaders.toString())
                        // Each body value is rendered as text and stored back as a string,
                        // whatever its original JSON type.
                        apiRequest.keys().forEach { key ->
                            Logger.log("key and value", key +" " +JsonUtils.getString(key, apiRequest) )
                            val templateRendered = TemplateProcessor.renderTemplateDetailed(taskID,"${JsonUtils.getString(key, apiRequest)}")
                            val apiUserData_request =  templateRendered.first
                            Logger.log("api",templateRendered.second)
                            apiRequest.put(key,apiUserData_request)
                        }

                        // Only string-valued headers are rendered, and .second names the rendered
                        // value's type, which decides how it is stored. A type outside the four
                        // cases leaves the header with its unrendered template text.
                        apiHeaders.keys().forEach { key ->
                            if(JsonUtils.getValueType(key, apiHeaders) == ApiResponse.String){
                                val templateRendered = TemplateProcessor.renderTemplateDetailed(taskID, apiHeaders.get(key).toString())
                                var apiUserData_headers = templateRendered.first
                                val apiHeaderValType = templateRendered.second
                                Log.d("apiHeaders",apiHeaderValType)
                                Log.d("apiHeaders",apiUserData_headers)
                                when (apiHeaderValType) {
                                    "String" -> {
                                        // Matches "{{Q}}" or "{{Q.name}}". The whole header value
                                        // is replaced by the auth key, not just the placeholder.
                                        // For example, "Bearer {{Q.token}}" becomes
                                        // getKey("token"), and "{{Q}}" becomes getKey(""); no key gives "".
                                        val matchResult = Regex("\\{\\{Q(\\.\\w+)?\\}\\}").find(apiUserData_headers)
                                        if (matchResult != null) {
                                            val groupValue = matchResult.groupValues[1]
                                            val key = if (groupValue.isNotEmpty())groupValue.removePrefix(".") else null
                                            apiUserData_headers = NudgeAuthManager.shared.getKey(key ?: "") ?: ""
                                        } else {
                                            Logger.log("apiHeaders", "matchResult null")
                                        }
                                        apiHeaders.put(key, apiUserData_headers)
                                    }
                                    "Int" -> {
                                        Logger.log("api","6")
                                        apiHeaders.put(key, apiUserData_headers.toInt())
                                    }
                                    "Double" -> {
                                        Logger.log("api","7")
                                        apiHeaders.put(key, apiUserData_headers.toDouble())
                                    }
                                    "Boolean" -> {
                                        Logger.log("api","5")
                                        apiHeaders.put(key, apiUserData_headers.toBoolean())
                                    }

                                }

                            }
                        }
                        // Caller values replace only keys the config already defines, in body and
                        // headers alike, and other keys are dropped. A value set here is stored as
                        // given and is not rendered.
                        if (request != null) {
                            for (taskData in request) {
                                taskData.key.let {
                                    if (apiRequest.has(it)) {
                                        apiRequest.put(it, taskData.value)
                                    }
                                }
                                taskData.key.let {
                                    if (apiHeaders.has(it)) {
                                        apiHeaders.put(it, taskData.value)
                                    }
                                }
                            }
                        }
                        var requestBody :RequestBody? = null
                        if(methods == RequestMethods.GET) {
                            // Empty values are skipped and the last character is cut, so {a:"1",
                            // b:""} gives "?a=1&" and then "?a=1". With no values, the lone "?"
                            // becomes an empty string.
                            var params = "?"
                            apiRequest.keys().forEach { key1 ->
                                if(apiRequest.getString(key1) != "") {
                                    params += "${URLEncoder.encode(key1, "UTF-8")}=${URLEncoder.encode(apiRequest.getString(key1), "UTF-8")}&"
                                }
                            }
                            if(params.isNotEmpty())params = params.substring(0, params.length - 1)
                            apiUserData_url += params
                            Logger.log("api","8")
                        } else {
                            Logger.log("api","9")
                            // Every method other than GET sends the rendered body as JSON text.
                            requestBody = apiRequest.toString().toRequestBody("application/json".toMediaTypeOrNull())
                        }
                        Logger.log("api","10")
                        val request = Request.Builder()
                            .url(apiUserData_url)
                            .tag("customApi")
                        Logger.log("api","11")
                        apiHeaders.keys().forEach { key1 ->
                            Logger.log("apiHeaders","key and value $key1 ${apiHeaders.getString(key1)}")
                            // Every header value is sent as text, so the Int, Double and Boolean
                            // conversions above end up as their string forms.
                            request.addHeader(key1, apiHeaders.get(key1).toString())
                        }
                        Logger.log("api","12")
                        // Ordinals 0 to 3 set GET, POST, PUT and DELETE. requestBody is set only
                        // when the entry isn't RequestMethods.GET, so the !! calls depend on GET
                        // not sitting at ordinals 1 to 3.
                        when (methods.ordinal) {
                             0->{
                                 request.get()
                             }
                             1->{
                                 request.post(requestBody!!)
                             }
                             2->{
                                 request.put(requestBody!!)
                             }
                            3->{
                                request.delete(requestBody!!)
                            }
                        }
                        Logger.log("api","13")
                        // Some platforms are sent with a different code in the "p" header
                        var platForm = NudgeSessionData.platformEnum
                        // For example, platformEnum 3 is sent as "p: 7" and 5 as "p: 9"; any other
                        // value is sent unchanged.
                        when (NudgeSessionData.platformEnum) {
                            3->{
                                platForm = 7
                            }
                            5->{
                                platForm = 9
                            }
                            else ->{

                            }
                        }
                        // Only configs with type 2 get these headers. An exception here is logged,
                        // and the request is still built without the headers that come after it.
                        if(JsonUtils.getInt("type", apiConfig)==2){
                            try {
                                NudgeCentralRepository.requireInstance()?.let { nudgeCentralRepository ->
                                    request.addHeader("Content-Type", "application/json")
                                        .addHeader("p", "$platForm")
                                        .addHeader("apikey", nudgeCentralRepository.apiKey)
                                    // When sdkVersions has no "core" entry, the string template
                                    // sends the text "null".
                                    request.addHeader("sdk-ver", "${NudgeCentralRepository.requireInstance()!!.sdkVersions["core"]}")
                                    // The token is added before build() below.
                                    if (NudgeSessionData.isRefreshTokenEnable) runBlocking {
                                        refreshToken(request)
                                    }
                                }
                            }catch (e: Exception) {
                                    ExceptionLogger.logException(e, StringBuilder().append("Exception in adding headers "),"")
                            }
                        }
                                   return request.build()
                }
            }
          // Reached only when no entry matches, for example a "method" of 0 or one above the entry
          // count.
          throw  NoSuchElementException("Array contains no element matching the predicate.")
    }
    /**
     * Adds the valid refresh token, if any, as Authorization.
     */
    private suspend fun refreshToken(request: Request.Builder) {
        // No Authorization header is added when getValidToken returns null.
        NudgeTokenManager.getValidToken("api")?.let { request.addHeader("Authorization", it) }
    }

    /**
     * Uses an empty taskID and no caller overrides.
     */
    fun buildRequest(apiConfig: JSONObject): Request {
        return buildRequest("", apiConfig, null)
    }
    /**
     * Returns at once, and all work runs on Dispatchers.IO. While a block is active, the request
     * is not sent and the callback is never called.
     */
    fun enqueueRequest(request: Request,apiName: String, callback: ResponseCallback)   {
        CoroutineScope(Dispatchers.IO).launch {
            var error = ""
            val context = NudgeSessionData.context!!
            val currentTime = System.currentTimeMillis()
            val timeStamp = NudgePreferences(context).getTimestamp()!!
            // A block lasts until its stored timestamp passes, and then the flag and timestamp are
            // reset. Once the timestamp is 0, this reset runs again on every later call.
            if (currentTime > timeStamp) {
                Logger.log("Block Status", "Unblocked")
                NudgePreferences(context).saveBooleanFlag(false)
                NudgePreferences(context).saveTimestamp(0)
            }
            val isBlockRequired = NudgePreferences(context).getBooleanFlag()
            if (isBlockRequired != true) {
                Logger.log("Block Status", "Unblocked calling api")
            CoroutineScope(Dispatchers.IO).launch{
                try {
                    val traceId = IdGenerator.generate()
                    val client = httpClient
                    // The call runs synchronously on this IO thread;
                    // FirebasePerfOkHttpClient.execute wraps OkHttp's execute so Firebase
                    // Performance Monitoring records it.
                    val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
                    Logger.log("request type", response.protocol.name)
                    // Check for success response
                    if (response.isSuccessful) {
                        CoroutineScope(Dispatchers.IO).launch{
                            try {
                                // The response is handed over unread and unclosed, so the callback
                                // owns its body. An exception thrown by the callback is logged and
                                // not turned into onFailure.
                                callback.onSuccess(response)
                            } catch (e: Exception) {
                                ExceptionLogger.logException(e, StringBuilder().append("Exception in ").append(apiName).append(" : "),"")
                            }
                        }
                    } else {
                        // The body can only be read once, so its text is kept for the block check below
                        var responseText: String? = null
                        if (response.body != null) {
                            responseText = response.body!!.string()
                            // A body that isn't JSON makes JSONObject throw, which sends control
                            // to the outer catch and its onFailure.
                            error = "${JsonUtils.getString("message", JSONObject(responseText))}"
                        }
                        Logger.logError("","Unexpected Code $error")
                        if(response.code == 403){
                            try {
                                val jsonResp = responseText?.let { JSONObject(it) }
                                val resBlockReq = jsonResp?.let { JsonUtils.getBoolean("blocked", it) }
                                val resBlockHrs = jsonResp?.let { JsonUtils.getInt("blockHrs", it) }
                                // Both fields must be present. For example, blocked true with
                                // blockHrs 2 sets the flag and a timestamp 7,200,000 ms ahead, so
                                // later calls skip the network until then.
                                if (resBlockReq == true && resBlockHrs != null) {
                                    val blockContext = NudgeSessionData.context
                                    if (blockContext != null) {
                                        NudgePreferences(blockContext).saveBooleanFlag(true)
                                        val newBlockTimestamp =
                                            System.currentTimeMillis() + TimeUnit.HOURS.toMillis(resBlockHrs.toLong())
                                        Logger.log("Block Status", "Blocking for 5 mins")
                                        NudgePreferences(blockContext).saveTimestamp(
                                            newBlockTimestamp
                                        )
                                    }
                                }
                            }catch (_:Exception){}
                        }
                        CoroutineScope(Dispatchers.IO).launch{
                            callback.onFailure("Something Went Wrong $error")
                        }
                    }
                    val spanId = IdGenerator.generate()
                    // The trace runs after both success and failure, but never for calls named
                    // "traceApi".
                    if(apiName!="traceApi") {
                        // A trace is sent only when the response has both a trace-id and a span-id
                        // header; traceId and spanId are fresh IDs generated for this call.
                        val spanIdStart = response.headers["trace-id"]
                        val traceIdStart = response.headers["span-id"]
                        if (traceIdStart!=null && spanIdStart!=null) {
                            NudgeCentralRepository.requireInstance()?.sendTrace(
                                traceId,
                                spanId,
                                apiName,
                                spanIdStart,
                                traceIdStart
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from execute, body parsing or tracing lands here. error holds
                    // the server message only if it was read before the throw, and a trace failure
                    // after a success also reports onFailure.
                    CoroutineScope(Dispatchers.IO).launch{
                        Logger.logError(apiName,"Something Went Wrong $error")
                        callback.onFailure("Something Went Wrong $error")
                    }
                }
            }
            }
        }
    }
}
