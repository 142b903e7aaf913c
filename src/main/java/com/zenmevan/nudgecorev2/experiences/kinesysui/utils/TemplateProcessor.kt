/*
 * Resolves double-brace template tokens, such as {{variable}}, against several runtime data
 * sources and writes the results into strings and Gson prop objects. parseTemplateTokens turns
 * each matched token into a ParsedData entry, or a null placeholder, so the entries stay in step
 * with the regex matches that both render methods walk by a shared index. renderTemplate follows a
 * key path through a JSON document held in customData and returns the last typed value it reaches.
 * renderTemplateDetailed instead rewrites the input text in place, one token at a time, with a
 * fallback taken from after "=" in the token. templateProps and mergeStateProps apply this to a
 * component's "props" object and always work on a deep copy.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.utils

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ApiResponse
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.MapUtils
import com.zenmevan.nudgecorev2.utility.VariantVars
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Matcher

/**
 * Holds no fields, so calls don't interact with each other; the only shared data read is the
 * NudgeCentralRepository instance and VariantVars.
 */
object TemplateProcessor {

    /**
     * Returns the raw value that a token path reaches, not a substituted string, paired with the
     * ApiResponse kind of that value. taskid is not read here.
     */
    fun renderTemplate(
        taskid: String,
        input: String,
        customData: HashMap<String, String>,
    ): Pair<Any?, ApiResponse> {
        Logger.debug("inputString", input)
        // Stays Unknown with a null result when there are no tokens, when no token passes the
        // source check, or when the last step taken resolves to nothing.
        var responseType = ApiResponse.Unknown

        // The entries are consumed by position; entry n describes match n of the same regex over
        // the same input.
        val parsedData = parseTemplateTokens(input)
        Logger.debug("Parsed Data", parsedData.toString())

        val regex = Regex("")
        val matches = regex.findAll(input)
        // Advances once per match even when the entry is null, keeping entries and matches
        // aligned.
        var index = 0

        // Is overwritten by every token and step that resolves, so with several tokens the pair
        // describes the last one.
        var result: Any? = null

        if (parsedData.isEmpty()) {
            // No template placeholders to parse
        } else {
            for (match in matches) {
                val rawVarName = match.groupValues[1].trim()
                val escapedVarName = Regex.escape(rawVarName)

                // Adjust regex to match original template token, e.g. {{variable}}
                val specificRegex = Regex("\\{\\{$escapedVarName\\}\\}")

                // The entry is read by position and can be null; the safe call below then compares
                // null with the tag, which is false, and the token is skipped.
                val item = parsedData[index]

                // Only tokens whose dataSource equals this tag walk a customData path; all others
                // leave result unchanged.
                if (item?.dataSource == "") {
                    // Split variableName by | and iterate over each step
                    val keys = item.variableName.split("|")
                    // methodOrIndex names the customData entry whose JSON text is the root; with
                    // no name or no entry, source is null and every step ends as Unknown.
                    val method = item.methodOrIndex
                    val baseSource: JSONObject? = method?.let {
                        // JSONObject(str) throws JSONException on text that is not a JSON object,
                        // and that exception leaves this method.
                        val str = customData[it]
                        if (str != null) JSONObject(str) else null
                    }
                    var source: JSONObject? = baseSource
                    // Walks the path steps in order. Each step looks its key up in the current
                    // source, and only object results move source deeper. For example, with the
                    // path "orders*1|total", element 1 of the orders array becomes the source and
                    // total is then read from it.
                    keys.forEach { rawKey ->

                        val (key, index) = parseKeyIndex(rawKey)
                        val valueType = source?.let { JsonUtils.getValueType(key, it) }

                        // Array step: an index is used only when the step carries a number that
                        // passes the range check below; otherwise the whole array is the answer.
                        if (valueType == ApiResponse.JSONArray) {
                            var arraySource: JSONArray? = null
                            if (source != null) {
                                arraySource = JsonUtils.getArray(key, source)
                            }

                            val idx = if (arraySource != null) {
                                if ((index != null) && (index <= arraySource.length())) {
                                    index
                                } else {
                                    null
                                }
                            } else {
                                null
                            }

                            if (arraySource != null) {
                                if (idx == null) {
                                    // For example, the step "orders" with no "*n" suffix returns
                                    // the JSONArray itself as result.
                                    result = arraySource // No usable index: use the array directly
                                    responseType = ApiResponse.JSONArray
                                    // return@forEach ends only this step; later steps still run
                                    // against the unchanged source and can overwrite this result.
                                    return@forEach
                                } else {
                                    // continue down to the object in array
                                    val arrVal = JsonUtils.getValueTypeAt(arraySource, idx)
                                    // An object element becomes both the result and the new
                                    // source, so the next step reads inside it.
                                    if (arrVal == ApiResponse.JSONObject) {
                                        responseType = ApiResponse.JSONObject
                                        source = JsonUtils.getObjectAt(arraySource, idx)
                                        result = JsonUtils.getObjectAt(arraySource, idx)
                                        return@forEach
                                    }
                                    // A primitive element sets the result but leaves source as it
                                    // was, so any further step still looks keys up in the
                                    // enclosing object.
                                    if (arrVal == ApiResponse.String) {
                                        responseType = ApiResponse.String
                                        result = JsonUtils.getStringAt(arraySource, idx)
                                        return@forEach
                                    }
                                    if (arrVal == ApiResponse.Int) {
                                        responseType = ApiResponse.Int
                                        result = JsonUtils.getIntAt(arraySource, idx)
                                        return@forEach
                                    }
                                    if (arrVal == ApiResponse.Boolean) {
                                        responseType = ApiResponse.Boolean
                                        result = JsonUtils.getBooleanAt(arraySource, idx)
                                        return@forEach
                                    }
                                    if (arrVal == ApiResponse.Double) {
                                        responseType = ApiResponse.Double
                                        result = JsonUtils.getDoubleAt(arraySource, idx)
                                        return@forEach
                                    }
                                    // The element's type matched none of the cases, so the token
                                    // resolves to nothing unless a later step sets a value.
                                    responseType = ApiResponse.Unknown
                                    result = null
                                }
                            }

                        } else if (valueType == ApiResponse.JSONObject) {
                            // Descends into the nested object and records it as the current
                            // result, so a path that ends on an object returns that object.
                            if (source != null) {
                                source = JsonUtils.getObject(rawKey, source)
                                result = source
                                responseType = ApiResponse.JSONObject
                            }
                            Logger.debug("TEMPLATING", "source: $source $rawKey")
                        } else if (valueType == ApiResponse.String) {
                            if (source != null) {
                                // The primitive branches read the value by the parsed key and keep
                                // source where it is.
                                result = JsonUtils.getString(key, source).toString()
                                responseType = ApiResponse.String
                            }
                        } else if (valueType == ApiResponse.Int) {
                            if (source != null) {
                                result = JsonUtils.getInt(key, source)
                                responseType = ApiResponse.Int
                            }
                        } else if (valueType == ApiResponse.Boolean) {
                            if (source != null) {
                                result = JsonUtils.getBoolean(key, source)
                                responseType = ApiResponse.Boolean
                            }
                        } else if (valueType == ApiResponse.Double) {
                            if (source != null) {
                                result = JsonUtils.getDouble(key, source)
                                responseType = ApiResponse.Double
                            }
                        } else {
                            // Covers a null source as well as an unrecognised type; it clears any
                            // value set by earlier steps.
                            responseType = ApiResponse.Unknown
                            result = null
                        }
                    }


                }
                // Must run for every match, including skipped or null entries, to keep entries
                // aligned with matches.
                index++
            }
        }

        Logger.debug("Nudge Api Data type", "$result $responseType")
        Logger.debug("TemplatingResult", "$input : $result")
        return Pair(result, responseType)
    }

    /**
     * Substitutes each token in input with text from one of several sources and returns the
     * rewritten text with a type name. limitParam defaults to 10, and the other sources default to
     * null or empty.
     */
    fun renderTemplateDetailed(
        taskid: String,
        input: String,
        dataCarousel: Int? = null,
        users: JSONArray? = null,
        props: JSONObject? = null,
        leaderboardUser: JSONObject? = null,
        customData: HashMap<String, String> = hashMapOf(),
        limitParam: Int = 10
    ): Pair<String, String> {

        // Accumulates the output. Each source block below replaces the current token's pattern in
        // this running text, so later blocks see the text that earlier blocks produced.
        var result = input
        Logger.debug("inputString", input)

        // Holds the type name that the last resolving block reported; it is only returned when the
        // input has a single match.
        var responseType = "String"

        val parsedData = parseTemplateTokens(input)
        Logger.debug("Parsed Data", parsedData.toString())

        val regex = Regex("")
        val matches = regex.findAll(input)
        var index = 0
        if(parsedData.isEmpty()){
            result = input
            responseType = "String"
        } else{
            for (match in matches) {
                val rawVarName = match.groupValues[1].trim()
                val escapedVarName = Regex.escape(rawVarName)

                // Adjust regex to match original template token, e.g. {{variable}}
                val specificRegex = Regex("\\{\\{$escapedVarName\\}\\}")
                Logger.debug("Temp Regex", specificRegex.toString())
                // The entries come from a fresh parse, so the mutation of variableName below
                // changes only this call's copy.
                val item = parsedData[index]
                if (item != null) {
                    // Text after the first "=" is the fallback used when a source yields no value.
                    // For example, "score=0" becomes the name "score" with fallback "0", and for
                    // "a=b=c" the fallback is "b".
                    val sp = item.variableName.split("=")
                    item.variableName = sp[0]
                    Logger.debug("Sp Size1", sp.size.toString())
                    Logger.debug("Sp Size2", item.variableName)
                    val valFall = if (sp.size > 1) sp[1] else ""
                    val methodOrIndex = item.methodOrIndex
                    // Each block that follows checks dataSource against its own tag; a token goes
                    // through every block whose tag it matches, in order.
                    if (item.dataSource == "") {
                        if (methodOrIndex != null) {
                            // A numeric methodOrIndex picks an element of users; otherwise
                            // dataCarousel picks it.
                            val intValue = methodOrIndex.toIntOrNull()
                            if (intValue != null) {
                                val idx = intValue.toInt()
                                // JSONArray.getJSONObject throws JSONException when idx is outside
                                // users or the element is not an object, and the exception is not
                                // caught here.
                                val body = users?.getJSONObject(idx)
                                // An absent user yields the pair (ApiResponse.Null, null), so the
                                // token gets the fallback and the reported type is Null.
                                val pData = if (body != null) JsonUtils.getTypedValue(item.variableName, body) else Pair(ApiResponse.Null, null)
                                val (fieldType, value) = pData
                                Logger.debug("Type Of Text1", "$fieldType for $value")
                                responseType = fieldType.name
                                result = if (value != null) {
                                    // quoteReplacement escapes "$" and "\" so the value is
                                    // inserted literally instead of being read as group
                                    // references.
                                    specificRegex.replace(result, Matcher.quoteReplacement(value.toString()))
                                } else {
                                    specificRegex.replace(result, valFall)
                                }

                            }else {
                                // With no dataCarousel there is no body, and the fallback is used.
                                val body = if (dataCarousel != null) users?.getJSONObject(dataCarousel) else null
                                Logger.debug("",body.toString())
                                val pData = if (body != null) JsonUtils.getTypedValue(item.variableName, body) else Pair(ApiResponse.Null, null)
                                val (fieldType, value) = pData
                                responseType = fieldType.name
                                Logger.debug("", "$fieldType for $value and Index $dataCarousel")
                                if (value != null) {
                                    Logger.debug("", "$fieldType for $value and here")
                                    result = specificRegex.replace(result, Matcher.quoteReplacement(value.toString()))
                                    Logger.debug("", "$fieldType for $value and Response $result")
                                } else {
                                    result = specificRegex.replace(result, valFall)
                                }
                            }
                        }
                    }

                    if (item.dataSource == "") {
                        Logger.debug("LeaderboardTemplating", props.toString())
                        if (methodOrIndex != null) {
                            val intStringParams = methodOrIndex.toIntOrNull()
                            if (intStringParams != null) {
                                // Same element choice as the block above, but the array is the
                                // "users" member of props instead of the users parameter.
                                val idx = methodOrIndex.toInt()
                                val idField = "users"
                                val ls = props?.let {
                                    JsonUtils.getArray(idField, it)
                                }
                                val body = ls?.getJSONObject(idx)
                                Logger.debug("",body.toString())
                                // JSONObject.getString throws when the key is missing, so the
                                // fallback only applies when props, the array, or the element is
                                // absent.
                                val value = body?.getString(item.variableName)
                                result = if (value != null) {
                                    specificRegex.replace(result, Matcher.quoteReplacement(value))
                                } else {
                                    specificRegex.replace(result, valFall)
                                }
                            } else {
                                val idField = "users"
                                val ls = props?.let {
                                    JsonUtils.getArray(idField, it)
                                }
                                val body = if (dataCarousel != null) ls?.getJSONObject(dataCarousel) else null
                                Logger.debug("",body.toString())
                                val value = body?.getString(item.variableName)
                                result = if (value != null) {
                                    specificRegex.replace(result, Matcher.quoteReplacement(value))
                                } else {
                                    specificRegex.replace(result, valFall)
                                }
                            }

                        }
                          }

                    // Reads profile data from the repository singleton; when it has a properties
                    // map, that map supplies the value and its type name.
                    if (item.dataSource == "") {
                        val contextProps =
                            NudgeCentralRepository.requireInstance()?.userDetails?.properties

                        Logger.debug("User Details", contextProps.toString())

                        if (contextProps != null) {
                            responseType = JsonUtils.getTypeName(item.variableName, contextProps)
                            val variableValue = contextProps[item.variableName]
                            Logger.debug("User Props101", variableValue.toString())
                            var value = variableValue


                            // "uid" is always taken from userDetails.uid, replacing anything that
                            // properties holds under that name.
                            if (item.variableName == "uid") {
                                value = NudgeCentralRepository.requireInstance()?.userDetails?.uid.toString()
                                responseType = "String"
                            }
                            if (item.variableName == "") {
                                value =
                                    NudgeCentralRepository.requireInstance()?.userDetails?.externalId.toString()
                                responseType = "String"
                            }
                            result = if (value != null) {
                                specificRegex.replace(
                                    result,
                                    Matcher.quoteReplacement(value.toString())
                                )
                            } else {
                                specificRegex.replace(result, valFall)
                            }
                        } else {
                                // Without properties, only name, phone, email and the explicit
                                // special names below resolve, and each missing field defaults to
                                // an empty string.
                                val name = NudgeCentralRepository.requireInstance()?.userDetails?.name ?: ""
                                val phone = NudgeCentralRepository.requireInstance()?.userDetails?.phone ?: ""
                                val email = NudgeCentralRepository.requireInstance()?.userDetails?.email ?: ""
                                val userDetailsMap = hashMapOf("name" to name, "phone" to phone, "email" to email)
                                var value = userDetailsMap[item.variableName]


                                if (item.variableName == "uid") {
                                    value = NudgeCentralRepository.requireInstance()?.userDetails?.uid.toString()
                                }
                                if (item.variableName == "name") {
                                    value = NudgeCentralRepository.requireInstance()?.userDetails?.name
                                }
                                if (item.variableName == "email") {
                                    value = NudgeCentralRepository.requireInstance()?.userDetails?.email
                                }
                                if (item.variableName == "phone") {
                                    value = NudgeCentralRepository.requireInstance()?.userDetails?.phone
                                }
                                if (item.variableName == "") {
                                    value =
                                        NudgeCentralRepository.requireInstance()?.userDetails?.externalId.toString()
                                }
                                if (value != null) {
                                    result = specificRegex.replace(
                                        result,
                                        Matcher.quoteReplacement(value)
                                    )
                                    // This branch always reports "String", whether the value or
                                    // the fallback was used.
                                    responseType = "String"
                                } else {
                                    responseType = "String"
                                    result = specificRegex.replace(result, valFall)
                                }
                        }
                    }

                    if (item.dataSource == "") {
                        // Looks the name up in the repository counters and reports "Int" whenever
                        // the counters are present.
                        val user = NudgeCentralRepository.requireInstance()?.counters
                        if (user != null) {
                            val value = user.get(item.variableName)
                            if (value != null) {
                                result = specificRegex.replace(
                                    result,
                                    Matcher.quoteReplacement((value).toString())
                                )
                                responseType = "Int"
                            } else {
                                responseType = "Int"
                                result = specificRegex.replace(result, valFall)
                            }
                        } else {
                            // With no counters, the fallback is substituted and responseType keeps
                            // its earlier value.
                            result = specificRegex.replace(result, valFall)
                        }

                    }
                    if (item.dataSource == "") {
                        // Without methodOrIndex, the value comes straight from leaderboardUser;
                        // with it, methodOrIndex names the leaderboardUser field to match against
                        // each user.
                        if (methodOrIndex == null) {
                            val key = leaderboardUser?.let { JsonUtils.getString(item.variableName, it) }
                            result = if (key != null) {
                                specificRegex.replace(result, Matcher.quoteReplacement(key!!))
                            } else {
                                specificRegex.replace(result, valFall!!)
                            }
                        } else {
                            if (users != null) {
                                for (i in 0 until users.length()) {
                                    // The cast throws ClassCastException if an element of users is
                                    // not a JSONObject.
                                    val user: JSONObject? = users.get(i) as JSONObject?
                                    if (user != null) {
                                        val userId = user.optString("")
                                        val refId: String? = leaderboardUser?.let {
                                            JsonUtils.getString(
                                                methodOrIndex,
                                                it
                                            )
                                        }
                                        // Every user whose id equals refId replaces the token, but
                                        // after the first replacement the pattern is gone, so only
                                        // the first match has an effect. If no user matches, the
                                        // token stays in the text unreplaced.
                                        if (userId == refId) {
                                            val key = JsonUtils.getString(item.variableName, user)
                                            result = specificRegex.replace(
                                                result,
                                                Matcher.quoteReplacement(key.toString())
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (item.dataSource == "") {
                        // Reads from the "user" object inside props. A missing key takes the
                        // fallback, but a missing object replaces the token with an empty string,
                        // not the fallback.
                        val mapping = props?.let { JsonUtils.getObject("user", it) }
                        result = if (mapping != null) {
                            val value = mapping.get(item.variableName)
                            val safeData = Matcher.quoteReplacement((value?.toString() ?: valFall).toString())
                            specificRegex.replace(result, safeData)
                        } else {
                            specificRegex.replace(result, "")
                        }
                    }

                    if (item.dataSource == "") {
                        // Uses the repository refCode when present and otherwise the fallback.
                        val referralCode=NudgeCentralRepository.requireInstance()?.userDetails?.refCode
                        result =  referralCode?.let { specificRegex.replace(result, it) } ?: specificRegex.replace(result, valFall)
                    }

                    // to read from custom objects
                    if (item.dataSource == ""){

                        // Same "|" path walk as renderTemplate, but each step produces text and
                        // the final text replaces the token.
                        val sp = item.variableName.split("|")
                        val method = item.methodOrIndex
                        val baseSource: JSONObject? = method?.let {
                            val str = customData[it]
                            if (str != null) JSONObject(str) else null
                        }
                        var source: JSONObject? = baseSource
                        var value = ""
                        // value holds the text from the last step that set it; steps that descend
                        // into an object leave it unchanged.
                        sp.forEach { rawKey ->

                            val (key, index) = parseKeyIndex(rawKey)
                            val valueType = source?.let { JsonUtils.getValueType(key, it) }
                            Logger.debug("JSONP", "$key , $rawKey and $valueType $source")
                            if (valueType == ApiResponse.JSONArray) {
                                var arraySource: JSONArray? = null
                                if (source != null) {
                                    arraySource = JsonUtils.getArray(key, source)
                                }

                                // Picks the element position: a valid "*n" index first, then
                                // dataCarousel, then 0. For example, "items" with dataCarousel 3
                                // reads element 3, and "items" with no carousel reads element 0.
                                val idx = if (arraySource != null) {
                                    if ((index != null) && (index <= arraySource.length())) {
                                        Logger.debug("Array", "Index: ${index} and ${arraySource.length()}")
                                        index
                                    } else if(dataCarousel != null) {
                                        dataCarousel
                                    }else
                                        0
                                } else {
                                    0
                                }

                                // There is no whole-array result here; the walk always steps into
                                // a single element.
                                if (arraySource != null) {
                                    // continue down to the object in array
                                    val arrVal = JsonUtils.getValueTypeAt(arraySource, idx)
                                    if (arrVal == ApiResponse.JSONObject) {
                                        // The object element becomes the new source, and the next
                                        // step reads inside it.
                                        source = JsonUtils.getObjectAt(arraySource, idx)
                                        Logger.debug("Array1", "Index: ${idx} and ${arraySource.length()}")
                                        Logger.debug("Array1",  "${source}")
                                        return@forEach
                                    }
                                    if (arrVal == ApiResponse.String) {
                                        value = JsonUtils.getStringAt(arraySource, idx).toString()
                                        return@forEach
                                    }
                                    if (arrVal == ApiResponse.Int) {
                                        value = JsonUtils.getIntAt(arraySource, idx).toString()
                                        return@forEach
                                    }
                                    if (arrVal == ApiResponse.Boolean) {
                                        value = JsonUtils.getBooleanAt(arraySource, idx).toString()
                                        return@forEach
                                    }
                                    if (arrVal == ApiResponse.Double) {
                                        value = JsonUtils.getDoubleAt(arraySource, idx).toString()
                                        return@forEach
                                    }
                                    // The element's type is not handled, so the fallback becomes
                                    // the value.
                                    value = valFall
                                }

                            } else if (valueType == ApiResponse.JSONObject) {
                                Logger.debug("Object1",  "${source}")
                                if (source != null) {
                                    // A nested object only moves source; it is never written into
                                    // the text itself.
                                    source = JsonUtils.getObject(rawKey, source)

                                }
                                Logger.debug("TEMPLATING", "source: $source $rawKey")
                            } else if (valueType == ApiResponse.String) {
                                if (source != null) {
                                    value = JsonUtils.getString(key, source).toString()
                                }
                            } else if (valueType == ApiResponse.Int) {
                                if (source != null) {
                                    value = JsonUtils.getInt(key, source).toString()
                                    Logger.debug("JSONP", "$key , $rawKey and $value $source")
                                }
                            } else if (valueType == ApiResponse.Boolean) {
                                if (source != null) {
                                    value = JsonUtils.getBoolean(key, source).toString()
                                }
                            } else if (valueType == ApiResponse.Double) {
                                if (source != null) {
                                    value = JsonUtils.getDouble(key, source).toString()
                                }
                            } else {
                                // Also reached when source is null, for example when the
                                // customData entry is missing, so the fallback is used.
                                value = valFall
                            }
                        }
                        Logger.debug("Api Result", "Result: $value for $item")
                        // Escapes the assembled text so that "$" or "\" in data is not read as a
                        // replacement reference.
                        val safeData = Matcher.quoteReplacement(value.toString())
                        result = specificRegex.replace(result, safeData)
                    }



                    if (item.dataSource == "") {
                        // Looks up an experiment variant value keyed by taskid and the variable
                        // name, and substitutes its first component when that is non-null.
                        val value = VariantVars.getVariantAndValue(
                            taskid,
                            item.variableName
                        )
                        result = if (value.first != null) {
                            specificRegex.replace(
                                result,
                                Matcher.quoteReplacement(value.first.toString())
                            )
                        } else {
                            specificRegex.replace(result, valFall!!)
                        }

                    }

                    if (item.dataSource == "") {
                        // "rootParameters" in customData holds JSON text that MapUtils turns into
                        // a map, which is then searched for the variable name.
                        val parametersString = customData["rootParameters"]
                        val parameters =
                            parametersString?.let { it -> MapUtils.parseJsonToMap(it) }
                        val value = parameters?.get(item.variableName)
                        val type = parameters?.let {
                            JsonUtils.getTypeName(
                                item.variableName,
                                it
                            )
                        }
                        result = if (value != null) {
                            specificRegex.replace(
                                result,
                                Matcher.quoteReplacement(value.toString())
                            )
                        } else {
                            specificRegex.replace(
                                result,
                                valFall!!
                            )
                        }

                    }
                    if (item.dataSource == "") {
                        // "page" is always substituted as "0" and "limit" as limitParam, and both
                        // report "Int".
                        if (item.variableName == "page") {
                            result = specificRegex.replace(
                                result,
                                "0"
                            )
                            responseType = "Int"

                        }
                        if (item.variableName == "limit") {
                            result = specificRegex.replace(
                                result,
                                "${limitParam!!}"
                            )
                            responseType = "Int"
                        }
                    }
                }
                // Advances for every match, whether or not the entry was null, to stay aligned
                // with the parsed entries.
                index++
            }
        }
        // With more than one token, the text is a mixture, so it is typed "String". For example,
        // "{{a}} of {{b}}" gives "String", while a lone "{{score}}" keeps the type its last block
        // reported.
        val resultType = if (matches.toList().size > 1) "String" else responseType

        Logger.debug("templatingResult", "$input : $result")

        return Pair(result, resultType)
    }

    /**
     * Overlays the members of the object named stateVariable onto "props", so state values win on
     * name clashes. For example, state {"text":"Hi"} over props {"text":"x","asset":"a"} gives
     * props {"text":"Hi","asset":"a"}.
     */
    fun mergeStateProps(json: JsonObject, stateVariable: String): JsonObject {
        Logger.debug("Entry Data1 $stateVariable", json.toString())

        // When the key is absent, the same instance is returned uncopied; callers must not assume
        // they received a new object.
        if (!json.has(stateVariable)) {
            return json
        }

        // The merge works on a deep copy so the caller's json stays untouched. Both stateVariable
        // and "props" must be JSON objects for getAsJsonObject to succeed.
        val result = json.deepCopy()
        val stateObj = result.getAsJsonObject(stateVariable)
        val props = result.getAsJsonObject("props")

        // Gson's add replaces an existing member of the same name, which is how the state values
        // override the props.
        stateObj.keySet().forEach { key ->
            props.add(key, stateObj[key])
        }

        Logger.debug("Entry Data2 $stateVariable", json.toString())

        return result
    }

    /**
     * Resolves tokens inside selected members of a component's "props" and returns a deep copy
     * with the resolved values; the input json is not modified.
     */
    fun templateProps(
        taskid: String,
        json: JsonObject,
        dataCarousel: Int?,
        users: JSONArray?,
        props: JSONObject?,
        leaderboardUser: JSONObject?,
        customData: HashMap<String, String>
    ): JsonObject {
        val result = json.deepCopy()
        val mainProps = result.getAsJsonObject("props")
        // Only these names are examined, and each is acted on only if props actually contains it.
        val applicableKeys = setOf("target","asset", "text", "visibility","")

        for (key in applicableKeys) {
            if (mainProps.keySet().contains(key)) {
                when(key){
                    "target","rid","text" , "asset"-> {
                        // JsonElement.toString gives the JSON form, so a string prop arrives with
                        // its surrounding quotes and those quotes go through rendering.
                        val str = mainProps[key].toString()
                        Logger.debug("Value of Key", "$key : $str")
                        val (resolved, type) = renderTemplateDetailed(
                            taskid= taskid,
                            input= str,
                            dataCarousel= dataCarousel,
                            users= users,
                            props= props,
                            leaderboardUser= leaderboardUser,
                            customData= customData
                        )
                        Logger.debug("Value of Key templated", "$resolved : $str")
                        // Strips one pair of outer quotes and trims, for use only when the
                        // rendered text cannot be parsed back as JSON.
                        val cleaned: String = if (resolved.startsWith("\"") && resolved.endsWith("\"")) {
                            resolved.substring(1, resolved.length - 1).trim()
                        } else {
                            resolved.trim()
                        }
                        Logger.debug("Cleaned Data", "Cleaned data: '$cleaned'")

                        // A substituted quote or backslash leaves invalid JSON; the cleaned text is
                        // then kept as a string.
                        val element= runCatching { JsonParser.parseString((resolved)) }.getOrElse { JsonPrimitive(cleaned) }
                        // Reparsing lets the result keep JSON typing. For example, "\"Hi {{n}}\""
                        // rendered to "\"Hi Ann\"" parses to the string Hi Ann, while a rendered 5
                        // or true becomes a number or boolean.
                        mainProps.add(key,element)
                    }

                    "visibility" -> {
                        // Visibility goes through the same rendering, then is forced to a JSON
                        // boolean.
                        val str = mainProps[key].toString()
                        val (visibility,type)= renderTemplateDetailed(
                            taskid= taskid,
                            input= str,
                            dataCarousel= dataCarousel,
                            users= users,
                            props= props,
                            leaderboardUser= leaderboardUser,
                            customData= customData
                        )
                        Logger.debug("Visibility1", "$visibility")
                        val cleaned = visibility.trim(*charArrayOf())
                        // "true", "1" and "TRUE" give true, "false", "0" and "FALSE" give false,
                        // and any other text, including an unresolved token, leaves the component
                        // visible.
                        if (cleaned == "true" || visibility == "1" || visibility == "TRUE")
                            mainProps.add(key, JsonPrimitive(true))
                        else if (cleaned == "false" || visibility == "0" || visibility == "FALSE")
                            mainProps.add(key, JsonPrimitive(false))
                        else
                            mainProps.add(key, JsonPrimitive(true))
                    }

                    else -> {
                        println("Unhandled key: $key")
                    }
                }
            }
        }

        return result
    }

    /**
     * Splits a path step on "*" into a key and an optional integer index. For example, "items*2"
     * gives ("items", 2), "items*x" gives ("items", null), and in "a*b*3" only the second segment
     * is read, giving ("a", null).
     */
    fun parseKeyIndex(input: String): Pair<String, Int?> {
        val parts = input.split("*")
        val key = parts[0]
        val index = if (parts.size > 1) parts[1].toIntOrNull() else null
        Logger.debug("Extracted String", "$key $index")
        return Pair(key, index)
    }
    /**
     * Builds one entry per regex match, in match order. A token whose first character is not in
     * allowedSources, and a generic token that splits into two parts, each yields null instead of
     * being dropped.
     */
    fun parseTemplateTokens(input: String): ArrayList<ParsedData?> {
        val results = ArrayList<ParsedData?>()
        val regex = Regex("")
        val matches = regex.findAll(input)

        matches.forEach { match ->
            Logger.debug("here1", "In Loop1")
            val content = match.groupValues[1].trim()
            // Maps the leading character of a token to the dataSource tag that the render methods
            // compare against; there are thirteen accepted characters.
            val allowedSources = mapOf(
                'D' to "",
                'T' to "",
                'E' to "",
                'R' to "",
                'U' to "",
                'A' to "",
                'S' to "",
                'L' to "",
                'C' to "",
                'W' to "",
                'G' to "",
                'X' to "",
                'N' to ""
            )

            val dataSourceChar = content.firstOrNull()
            // A skipped token keeps its place as null, so the items stay in step with the matches.
            val dataSourceValue = allowedSources[dataSourceChar] ?: run {
                results.add(null)
                return@forEach
            }
            // Removes the source character and the character after it, so the remainder starts at
            // the token body.
            val cleanContent = content.drop(2)

            val parsed = when  {
                // For D, L and A tokens, the first part is methodOrIndex and the rest are joined
                // with "." as the name. For example, parts ["2","a","b"] give methodOrIndex "2"
                // and variableName "a.b".
                dataSourceChar == 'D' || dataSourceChar == 'L' || dataSourceChar == 'A' -> {
                    val parts = cleanContent.split(*charArrayOf())
                    if (parts.size >= 2) {
                        ParsedData(
                            dataSource = dataSourceValue,
                            methodOrIndex = parts[0],
                            variableName = parts.drop(1).joinToString("."),
                            regexString = content
                        )
                    } else {
                        // A one-part D, L or A token keeps that part as methodOrIndex, leaving the
                        // variable name empty.
                        ParsedData(
                            dataSource = dataSourceValue,
                            methodOrIndex = parts.getOrNull(0) ?: "",
                            variableName = "",
                            regexString = content
                        )
                    }
                }
                // R tokens split the same way, but a single part becomes the variable name with
                // methodOrIndex null, which routes the render methods to their no-index paths.
                dataSourceChar == 'R' -> {
                    val parts = cleanContent.split(*charArrayOf())
                    if (parts.size >= 2) {
                        ParsedData(
                            dataSource = dataSourceValue,
                            methodOrIndex = parts[0],
                            variableName = parts.drop(1).joinToString("."),
                            regexString = content
                        )
                    } else {
                        ParsedData(
                            dataSource = dataSourceValue,
                            methodOrIndex = null,
                            variableName = parts[0],
                            regexString = content
                        )
                    }
                }
                else-> {
                    Logger.debug("here1","In else ${cleanContent}")
                    // Generic case: split into at most 2 parts
                    val parts = cleanContent.split(*charArrayOf(), limit = 2)
                    when (parts.size) {
                        1 ->{
                            Logger.debug("here1","In else1")
                            ParsedData(
                                dataSource = dataSourceValue,
                                methodOrIndex = null,
                                variableName = parts[0],
                                regexString = content
                            )
                        } // only the variable name
                        else ->{
                            Logger.debug("here1","In else2")
                            // A two-part generic token gives null, which the code after the when
                            // still adds so that positions stay aligned.
                            null

                        } // malformed input, ignore
                    }
                }
            }

            // Adds every parsed result, null or not, keeping one entry per match.
            results.add(parsed)
        }

        return results
    }


}
